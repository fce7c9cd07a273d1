/*
 * Handles data preparation for a Box model, either by reusing a cached BoxDataSource or by running
 * a BoxDataExtractor. The constructor copies the user context, callback, progress model, share
 * tag, box and owner ID from the prepare context. createDataSource checks the session cache when
 * first-from-cache is set and otherwise builds an extractor from these values and calls extract().
 */
package com.dornemex.abi.preparedata.handler.box;

import com.dornemex.abi.common.cache.BoxDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.subject.IMultiFileCallbackFunction;
import com.dornemex.abi.preparedata.preparedatacontext.BoxPrepareDataContext;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;

/**
 * Box模型的取数处理器
 *
 *
 */
public class BoxPrepareDataHandler extends AbstractPrepareDataHandler {

    private UserContext userContext;

    private IMultiFileCallbackFunction callBackFunction;
    private ProgressModel progressModel;

    private String shareTag;

    /**
     * 查询取数使用的Box模型定义
     */
    private Box box;

    private String ownerId;

    public BoxPrepareDataHandler(IPrepareDataContext extractContext) {
        super(extractContext);

        // The cast fails for any prepare context that is not a BoxPrepareDataContext.
        BoxPrepareDataContext prepareDataContext = (BoxPrepareDataContext) this.getPrepareContext();
        this.userContext = prepareDataContext.getUserContext();
        this.callBackFunction = prepareDataContext.getPrepareDataCallBackImpl();
        this.progressModel = prepareDataContext.getProgressModel();
        this.shareTag = prepareDataContext.getShareTag();
        this.box = prepareDataContext.getBox();
        this.ownerId = prepareDataContext.getOwnerId();
    }

    @Override
    public void createDataSource() throws PrepareDataException {
        // 检查从内存缓存Datasource
        boolean isFirstFromCache = this.getPrepareContext().isFirstFromCache();
        // The cache lookup key comes from the progress model's tag. The extractor below is given
        // the context's own tag.
        String tag = progressModel.getTag();
        if (isFirstFromCache) {
            String cacheKey = BoxDataSource.getCacheKey(tag);
            BoxDataSource datasourceCache = SessionUtil.getCache(cacheKey, BoxDataSource.class);
            if (datasourceCache != null) {
                // On a cache hit, success is reported through finishAll(null) and no extraction
                // runs.
                this.callBackFunction.finishAll(null);
                return;
            }
        }
        BoxDataExtractor extractor = new BoxDataExtractor(this.userContext, this.progressModel, getPrepareContext().getTag(), this.shareTag,
                this.box, this.ownerId);
        extractor.setCallBackFunction(this.callBackFunction);
        // Passes on whether a schedule started this run. Each entity task created by the extractor
        // receives this flag.
        extractor.setStartBySchedule(this.prepareContext.isStartBySchedule());
        extractor.extract();
    }


}
