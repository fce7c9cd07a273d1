/*
 * Prepares published data by publish record id. It loads the record, works out which source
 * produced it, asks the factory for the handler registered for that source, and passes the record
 * and edit-scene flag on to that handler. The publish domain is created once in the constructor
 * from the context's user, transaction and database services.
 */
package com.dornemex.abi.preparedata.handler.publish;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.exception.PublishedNotExistPrepareDataException;
import com.dornemex.abi.preparedata.exception.PublishedPrepareDataException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;

import java.sql.SQLException;

/**
 * 描述：发布数据准备句柄
 * <p>
 * 1、首先根据publishid加载一条发布记录，如果数据为空，则<code>PublishedNotExistPrepareDataException</code>异常堆栈退出
 * <p>
 * 2、从发布记录中确定当前即将准备的发布数据的数据来源类型,如果该类型没有对应的准备句柄
 * 则<code>PublishedPrepareDataException</code>异常堆栈退出
 * <p>
 * 3、根据确定的数据来源类型，创建具体的发布数据准备句柄，调用该句柄的<code>createPublishDataSource</code>方法 从而获取准备数据状态
 * <p>
 * 注意：通过工厂模式创建该准备方法对象
 * <p>
 */
public class PublishedPrepareDataHandler extends AbstractPrepareDataHandler {

    private CommonPublishDomain commonPublishDomain;

    public PublishedPrepareDataHandler(IPrepareDataContext extractContext) {

        super(extractContext);
        this.commonPublishDomain = new CommonPublishDomain(extractContext.getUserContext(), extractContext.getTransManagement(), extractContext.getDBExecutor());
    }

    @Override
    public void createDataSource() throws PrepareDataException {

        // The context must be a PublishPrepareDataContext, otherwise the cast throws
        // ClassCastException. Its publish id and edit flag drive the whole preparation.
        PublishPrepareDataContext prepareContext = (PublishPrepareDataContext) getPrepareContext();
        createDataSource(prepareContext.getPublishId(), prepareContext.isEditScene());
    }

    /**
     * 根据publishId，创建数据准备源
     * 
     * @param publishId 发布记录主键
     * @param isEditScene 是否是编辑场景
     * 
     * @throws PrepareDataException
     */
    private void createDataSource(String publishId, boolean isEditScene) throws PrepareDataException {

        PublishSourceEnum publishSourceEnum = null;
        PublishPO publishPO = null;
        try {
            publishPO = commonPublishDomain.loadPublishInfo(publishId);
            if (null == publishPO) {
                throw new PublishedNotExistPrepareDataException();
            }
            // The source type is derived from the loaded record, so it is only requested after the
            // null check has passed.
            publishSourceEnum = commonPublishDomain.confirmSourceTypeByPublishInfo(publishPO);
        } catch (SQLException e) {
            throw new PublishedPrepareDataException(e);
        } catch (AbstractIntegratedException e) {
            throw new PublishedPrepareDataException(e);
        }

        // The handler is built with this handler's own prepare context, so the source-specific
        // handler receives the same context object with its publish id, edit flag and services.
        IPublishDataPrepareHandler publishDataPrepareHandler = PublishPrepareDataHandleFactory.newPublishedDataPrepareHandler(publishSourceEnum,getPrepareContext());

        // A null handler means no class is registered for this source type.
        if (null == publishDataPrepareHandler) {
            throw new PublishedPrepareDataException("unsupported publishSource type");
        }

        publishDataPrepareHandler.createPublishDataSource(publishPO, isEditScene);
    }

}
