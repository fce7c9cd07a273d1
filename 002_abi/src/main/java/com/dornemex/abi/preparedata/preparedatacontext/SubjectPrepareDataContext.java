/*
 * Extraction context for a subject (theme). It carries the theme and creator ids, a save-mode
 * flag, optional outside entity filters and a custom progress callback. It lazily creates one
 * multi-file progress callback bound to the progress model and reports that callback's exception
 * as the run's error. DataExtractTask reads getException after a run, so an error is seen only if
 * the callback was created during that run.
 */
package com.dornemex.abi.preparedata.preparedatacontext;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.preparedata.handler.subject.ICustomPrepareDataCallBack;
import com.dornemex.abi.preparedata.handler.subject.IMultiFileCallbackFunction;
import com.dornemex.abi.preparedata.handler.subject.MultiFilePrepareDataCallBackImpl;
import com.dornemex.abi.preparedata.model.OutsideEntityFilter;

import java.util.List;

public class SubjectPrepareDataContext extends AbstractPrepareDataContext {
    private String themeId;
    /**
     * Defaults to true; only changed through setSaveMode.
     */
    private boolean isSaveMode = true;
    private String creatorId;
    //进度回调专用
    private IMultiFileCallbackFunction MultiFilePrepareDataCallBackImpl;
    //进度自定义回调专用
    private ICustomPrepareDataCallBack customPrepareDataCallBack;

    private List<OutsideEntityFilter> outsideEntityFilters;

    public String getThemeId() {
        return themeId;
    }

    public void setCustomPrepareDataCallBack(ICustomPrepareDataCallBack customPrepareDataCallBack) {
        this.customPrepareDataCallBack = customPrepareDataCallBack;
    }

    public ICustomPrepareDataCallBack getCustomPrepareDataCallBack() {
        return customPrepareDataCallBack;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public IMultiFileCallbackFunction getSubjectPrepareDataCallBackImpl() {
        // First call also triggers getProgressModel, so tag, time stamp and dealProgresss must
        // already be set.
        if (null == MultiFilePrepareDataCallBackImpl) {
            MultiFilePrepareDataCallBackImpl = new MultiFilePrepareDataCallBackImpl(getProgressModel());
        }
        return MultiFilePrepareDataCallBackImpl;
    }

    public boolean isSaveMode() {
        return isSaveMode;
    }

    public void setSaveMode(boolean isSaveMode) {
        this.isSaveMode = isSaveMode;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public List<OutsideEntityFilter> getOutsideEntityFilters() {
        return outsideEntityFilters;
    }

    public void setOutsideEntityFilters(List<OutsideEntityFilter> outsideEntityFilters) {
        this.outsideEntityFilters = outsideEntityFilters;
    }

    @Override
    public AbstractException getException() {
        // If getSubjectPrepareDataCallBackImpl was never called, the callback is null and no error
        // is reported even when extraction failed elsewhere.
        if (MultiFilePrepareDataCallBackImpl != null) {
            AbstractException exception = MultiFilePrepareDataCallBackImpl.getException();
            if (exception != null) {
                return exception;
            }
        }
        return null;
    }
}
