/*
 * Keeps a fixed registry from data-object classes to database table names, filled once in the
 * static initializer when the class loads. Repositories call getTableName with their DO class to
 * build SQL, and use the public name constants directly when they join other tables. Every
 * constant is registered for exactly one class, so the 25 entries hold 25 distinct names.
 */
package com.dornemex.abi.lightapp.repository.helper;

import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.analysis.DirectoryDO;
import com.dornemex.abi.lightapp.model.analysis.FavoriteDO;
import com.dornemex.abi.lightapp.model.analysis.OrderDO;
import com.dornemex.abi.lightapp.model.analysis.PermissionInfoDO;
import com.dornemex.abi.lightapp.model.config.ConfigDO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterDO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterJDYDO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterKISDO;
import com.dornemex.abi.lightapp.model.datacenter.DirDatacenterRelationDO;
import com.dornemex.abi.lightapp.model.datacenter.UserDatacenterRelationDO;
import com.dornemex.abi.lightapp.model.demo.DemoConfigDO;
import com.dornemex.abi.lightapp.model.demo.DemoRelationDO;
import com.dornemex.abi.lightapp.model.push.PushRecordDO;
import com.dornemex.abi.lightapp.model.share.MessageDO;
import com.dornemex.abi.lightapp.model.share.PraiseDO;
import com.dornemex.abi.lightapp.model.share.ReplyDO;
import com.dornemex.abi.lightapp.model.share.SharingDO;
import com.dornemex.abi.lightapp.model.share.SharingTargetDO;
import com.dornemex.abi.lightapp.model.thirdparty.ThirdPartyConfigDO;
import com.dornemex.abi.lightapp.model.user.UserDO;
import com.dornemex.abi.lightapp.thirdapp.dingding.model.DingDingDO;
import com.dornemex.abi.lightapp.thirdapp.tencent.model.WxqyhDO;
import com.dornemex.abi.lightapp.thirdapp.welink.model.WelinkDO;
import com.dornemex.abi.lightapp.thirdapp.yzj.model.YzjDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DO与table关联工具类
 */
public class TableHelper {
    /**
     * Keyed by the exact Class object, so a subclass of a registered DO finds no entry; it is
     * written only in the static block and only read afterward.
     */
    private static Map<Class<?>, String> TABLE_MAP = new HashMap<>();

    /**
     * These are public so repositories can write joins against tables by name, as UserRepository
     * does with the analysis and permission tables.
     */
    public static final String T_ABI_APP_ANALYSIS = "t_abi_app_analysis";
    public static final String T_ABI_APP_DIRECTORY = "t_abi_app_directory";
    public static final String T_ABI_APP_FAVORITE = "t_abi_app_favorite";
    public static final String T_ABI_APP_PERMPUBLISH= "t_abi_app_permpublish";
    public static final String T_ABI_APP_CONFIG = "t_abi_app_config";
    public static final String T_ABI_APP_DATACENTER = "t_abi_app_datacenter";
    public static final String T_ABI_APP_DATACENTER_JDY = "t_abi_app_datacenter_jdy";
    public static final String T_ABI_APP_DATACENTER_KIS = "t_abi_app_datacenter_kis";
    /**
     * These two relation table names use the short suffix dc_r rather than the full word
     * datacenter.
     */
    public static final String T_ABI_APP_DIR_DATACENTER_RELATION = "t_abi_app_dir_dc_r";
    public static final String T_ABI_APP_USER_DATACENTER_RELATION = "t_abi_app_user_dc_r";
    public static final String T_ABI_APP_DEMO_HIDDEN_CONFIG = "t_abi_app_demo_hidden_config";
    public static final String T_ABI_APP_DEMO_RELATION = "t_abi_app_demo_relation";
    public static final String T_ABI_APP_PUSH_RECORD = "t_abi_app_push_record";
    public static final String T_ABI_APP_MESSAGE = "t_abi_app_message";
    public static final String T_ABI_APP_PRAISE = "t_abi_app_praise";
    public static final String T_ABI_APP_REPLY = "t_abi_app_reply";
    public static final String T_ABI_APP_SHARING = "t_abi_app_sharing";
    public static final String T_ABI_APP_SHARING_TARGET = "t_abi_app_sharing_target";
    public static final String T_ABI_APP_THIRDPARTY_CONFIG = "t_abi_app_thirdparty_config";
    public static final String T_ABI_APP_USER = "t_abi_app_user";

    public static final String T_ABI_APP_DINGDING = "t_abi_app_dingding";
    public static final String T_ABI_APP_WXQYH = "t_abi_app_wxqyh";
    public static final String T_ABI_APP_WELINK = "t_abi_app_welink";
    public static final String T_ABI_APP_YZJ = "t_abi_app_yzj";

    /**
     * Named publish_order, yet registered below for OrderDO.
     */
    public static final String T_ABI_APP_PUBLISH_ORDER = "t_abi_app_publish_order";

    static {
        // Each put binds one DO class to one constant; a class added to the model needs its own
        // line here, or getTableName will throw for it.
        TABLE_MAP.put(AnalysisDO.class,T_ABI_APP_ANALYSIS);
        TABLE_MAP.put(DirectoryDO.class,T_ABI_APP_DIRECTORY);
        TABLE_MAP.put(FavoriteDO.class,T_ABI_APP_FAVORITE);
        TABLE_MAP.put(OrderDO.class,T_ABI_APP_PUBLISH_ORDER);
        // PermissionInfoDO is stored in the permpublish table, which UserRepository joins by union
        // id.
        TABLE_MAP.put(PermissionInfoDO.class,T_ABI_APP_PERMPUBLISH);
        TABLE_MAP.put(ConfigDO.class,T_ABI_APP_CONFIG);
        TABLE_MAP.put(DatacenterDO.class,T_ABI_APP_DATACENTER);
        TABLE_MAP.put(DatacenterJDYDO.class,T_ABI_APP_DATACENTER_JDY);
        TABLE_MAP.put(DatacenterKISDO.class,T_ABI_APP_DATACENTER_KIS);
        TABLE_MAP.put(DirDatacenterRelationDO.class,T_ABI_APP_DIR_DATACENTER_RELATION);
        TABLE_MAP.put(UserDatacenterRelationDO.class,T_ABI_APP_USER_DATACENTER_RELATION);
        // DemoConfigDO maps to the demo_hidden_config table, whose name differs from the class
        // name.
        TABLE_MAP.put(DemoConfigDO.class,T_ABI_APP_DEMO_HIDDEN_CONFIG);
        TABLE_MAP.put(DemoRelationDO.class,T_ABI_APP_DEMO_RELATION);
        TABLE_MAP.put(PushRecordDO.class,T_ABI_APP_PUSH_RECORD);
        TABLE_MAP.put(MessageDO.class,T_ABI_APP_MESSAGE);
        TABLE_MAP.put(PraiseDO.class,T_ABI_APP_PRAISE);
        TABLE_MAP.put(ReplyDO.class,T_ABI_APP_REPLY);
        TABLE_MAP.put(SharingDO.class,T_ABI_APP_SHARING);
        TABLE_MAP.put(SharingTargetDO.class,T_ABI_APP_SHARING_TARGET);
        TABLE_MAP.put(ThirdPartyConfigDO.class,T_ABI_APP_THIRDPARTY_CONFIG);
        TABLE_MAP.put(UserDO.class,T_ABI_APP_USER);
        TABLE_MAP.put(DingDingDO.class,T_ABI_APP_DINGDING);
        TABLE_MAP.put(WxqyhDO.class,T_ABI_APP_WXQYH);
        TABLE_MAP.put(WelinkDO.class,T_ABI_APP_WELINK);
        TABLE_MAP.put(YzjDO.class,T_ABI_APP_YZJ);
    }

    public static String getTableName(Class<?> clazz){
        // HashMap allows a null key, so a null clazz also reaches the not-found branch instead of
        // failing on lookup.
        String tableName = TABLE_MAP.get(clazz);
        if(tableName == null){
            // Unregistered classes fail here with an unchecked exception instead of returning
            // null.
            throw new RuntimeException("not found tableName");
        }
        return tableName;
    }

    public static List<String> getTables(){
        // Returns a new list, so callers can change it without touching the map; its order follows
        // HashMap iteration, not the registration order above, and it has no duplicates.
        return new ArrayList<>(TABLE_MAP.values());
    }

}
