package com.dornemex.abi.common.strategy.linkage;

import com.dornemex.abi.common.strategy.ICustomStrategy;

import java.util.List;
import java.util.Set;

/**
 * 联查到宿主业务单据：保存被联查的外键成员（返回存储标识），取消时删除，并给出业务元数据的显示名称
 */
public interface ILinkageStrategy extends ICustomStrategy {

    /**
     * 保存联查的外键成员
     *
     * @return 存储标识
     */
    String storeLinkageForeignKeys(Set<Object> members, String foreignKeyMetaFieldFullName, String bizUiId, String tag);

    /**
     * 保存明细数据联查的外键成员
     *
     * @return 存储标识
     */
    String storeLinkageForeignKeysForDetailData(Set<Object> members, String metaFieldFullName, String bizUiId, String tag);

    /**
     * 删除存储标识下的外键成员
     */
    void deleteLinkageForeignKeys(String foreignKeyMembersCachedId);

    /**
     * 业务元数据uiId对应的显示名称
     */
    List<String> getDisplayNameByBizUiId(List<String> bizUiIds, String tag);
}
