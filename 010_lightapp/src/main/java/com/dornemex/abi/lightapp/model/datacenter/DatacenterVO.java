/*
 * Bundles a display mode, a list of DatacenterBO records, a current DatacenterBO and the visited
 * view type.
 */
package com.dornemex.abi.lightapp.model.datacenter;

import com.alibaba.fastjson.annotation.JSONField;
import com.dornemex.abi.lightapp.model.config.VisitedViewTypeEnum;
import com.dornemex.abi.lightapp.model.config.VisitedViewTypeJsonCoverter;

import java.util.List;

public class DatacenterVO {

    /**
     * No converter is attached, so fastjson handles DisplayMode with its default enum treatment.
     */
    private DisplayMode        displayMode;

    /**
     * This list has no default, unlike PublishInfoVO, so it is null until set.
     */
    private List<DatacenterBO> datacenterBOs;
    /**
     * Held as a separate reference, and nothing here requires it to be an element of
     * datacenterBOs.
     */
    private DatacenterBO       currentDatacenterBO;

    /**
     * The view type is written as its short code through VisitedViewTypeJsonCoverter and read back
     * the same way, with unknown codes becoming null.
     */
    @JSONField(serializeUsing = VisitedViewTypeJsonCoverter.class,deserializeUsing = VisitedViewTypeJsonCoverter.class)
    private VisitedViewTypeEnum visitedViewType;


    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public List<DatacenterBO> getDatacenterBOs() {
        return datacenterBOs;
    }

    public void setDatacenterBOs(List<DatacenterBO> datacenterBOs) {
        this.datacenterBOs = datacenterBOs;
    }

    public DatacenterBO getCurrentDatacenterBO() {
        return currentDatacenterBO;
    }

    public void setCurrentDatacenterBO(DatacenterBO currentDatacenterBO) {
        this.currentDatacenterBO = currentDatacenterBO;
    }

    public VisitedViewTypeEnum getVisitedViewType() {
        return visitedViewType;
    }

    public void setVisitedViewType(VisitedViewTypeEnum visitedViewType) {
        this.visitedViewType = visitedViewType;
    }
}
