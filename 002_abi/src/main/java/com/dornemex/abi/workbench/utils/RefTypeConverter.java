/*
 * Converts between reference type codes. intoRefHandlerType groups each RefTypeEnum constant into
 * the handler family that serves it (qing, dashboard, rpt or metric). getRefType chooses the
 * RefTypeEnum for a shared card from where it is published and what kind of object it comes from.
 */
package com.dornemex.abi.workbench.utils;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.workbench.exception.UnsupportedRefHandlerTypeException;
import com.dornemex.abi.workbench.model.RefHandlerType;
import com.dornemex.abi.workbench.model.RefTypeEnum;

public class RefTypeConverter {
    /**
     * A null refType fails with NullPointerException when the switch runs. Constants not listed
     * here raise UnsupportedRefHandlerTypeException.
     */
    public static RefHandlerType intoRefHandlerType(RefTypeEnum refType) throws AbstractException {
        switch (refType) {
            case subject:
            case card:
            case qingcenter_qing:
            case appmenu_qing:
                return RefHandlerType.qing;
            case card_dsb:
            case qingcenter_dsb:
            case appmenu_dsb:
                return RefHandlerType.dashboard;
            case qingcenter_rpt:
            case appmenu_rpt:
                return RefHandlerType.rpt;
            case metric_library:
                return RefHandlerType.metric;
            default:
                throw new UnsupportedRefHandlerTypeException();
        }
    }

    /**
     * 
     * @param publishTargetType
     *            分享卡片保存的目标位置
     * @param publishSourceType
     *            分享卡片的源对象类型
     * @return 分享引用需要的类型
     */
    public static RefTypeEnum getRefType(int publishTargetType, String publishSourceType) {
        // Example: target 1 with "extreport" gives qingcenter_rpt, while target 5 with "report"
        // gives card, because target 5 only separates dashboards. An unlisted target such as 3
        // always gives card. A null source type matches no test and falls to the qing or card
        // variant of its target.
        switch (publishTargetType) {
            case 0:
                if ("report".equals(publishSourceType) || "extreport".equals(publishSourceType)) {
                    return RefTypeEnum.appmenu_rpt;
                }
                else if ("dashboard".equals(publishSourceType)) {
                    return RefTypeEnum.appmenu_dsb;
                }
                return RefTypeEnum.appmenu_qing;
            case 1:
                if ("report".equals(publishSourceType) || "extreport".equals(publishSourceType)) {
                    return RefTypeEnum.qingcenter_rpt;
                }
                else if ("dashboard".equals(publishSourceType)) {
                    return RefTypeEnum.qingcenter_dsb;
                }
                return RefTypeEnum.qingcenter_qing;
            case 5:
                if("dashboard".equals(publishSourceType)){
                    return RefTypeEnum.card_dsb;
                }
                return RefTypeEnum.card;
            default:
                return RefTypeEnum.card;
        }
    }
}
