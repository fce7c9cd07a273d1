/*
 * Prepares the data source for a dashboard-referenced component, choosing between stored published
 * data and live preparation. createDataSource reads the published flag from the context. For a
 * published dashboard it loads the publish record by the dashboard's unique id and uses the
 * carried data when the record carries data; otherwise it falls back to live preparation, as it
 * does for unpublished dashboards. Both paths resolve a reference handler from the reference map's
 * type and let it do the work. One publish domain and one handler per reference type are cached
 * for the life of this object.
 */
package com.dornemex.abi.preparedata.handler.dsbref;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IPrepareDataable;
import com.dornemex.abi.dashboard.reference.IPublishPrepareDataable;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.exception.PublishedNotExistPrepareDataException;
import com.dornemex.abi.preparedata.exception.PublishedPrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectModelParseException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.model.PublishPO;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述：数据准备组件与看板的关联句柄
 */
public class DsbRefPrepareDataHandler extends AbstractPrepareDataHandler {

    /**
     * 发布信息逻辑领域对象
     */
    private CommonPublishDomain commonPublishDomain;
    
    /**
     * 数据源类型处理句柄
     */
    private Map<RefTypeEnum, IRefHandler> refHandlerMap;
    
    /**
     * prepare datasource context
     */
    private DsbRefPrepareDataContext dsbRefPrepareDataContext;
    
    /**
     * The context must be a DsbRefPrepareDataContext, otherwise the cast throws
     * ClassCastException. The typed reference is kept so later steps can read the dashboard fields
     * without casting again.
     */
    public DsbRefPrepareDataHandler(IPrepareDataContext extractContext) {
        super(extractContext);
        dsbRefPrepareDataContext = (DsbRefPrepareDataContext)extractContext;
    }

    /**
     * Created on first use from the context's user context, transaction management and database
     * executor, then reused for every later publish lookup in this handler.
     */
    private CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(getPrepareContext().getUserContext(),
                                getPrepareContext().getTransManagement(), getPrepareContext().getDBExecutor());
        }
        return commonPublishDomain;
    }

    private IRefHandler getRefHandler(RefTypeEnum refType) {
        if (refHandlerMap == null) {
            refHandlerMap = new HashMap<RefTypeEnum, IRefHandler>();
        }

        // Keeps one handler per reference type: the first request for a type calls the factory and
        // stores the result, and later requests for the same type return that same instance.
        IRefHandler refHandler = refHandlerMap.get(refType);
        if (refHandler == null) {
            refHandler = RefHandlerFactory.createHandler(refType, getPrepareContext().getDBExecutor(),
                            getPrepareContext().getUserContext(), getPrepareContext().getTransManagement());
            refHandlerMap.put(refType, refHandler);
        }
        return refHandler;
    }

	@Override
	public void createDataSource() throws PrepareDataException {
        boolean isPublished = dsbRefPrepareDataContext.isPublished();
        
        //当前是发布数据，所以直接找发布信息即可
        if(isPublished) {
            String dashboardUniqueId = dsbRefPrepareDataContext.getDashboardUniqueId();
            //从发布表中加载发布信息
            PublishPO publishPO = null;
            // Both lookup failures are wrapped in the same PublishedPrepareDataException, so
            // callers see a single publish error type.
            try {
                publishPO = getCommonPublishDomain().loadPublishInfo(dashboardUniqueId);
            } catch (AbstractIntegratedException e) {
                throw new PublishedPrepareDataException(e);
            } catch (SQLException e) {
                throw new PublishedPrepareDataException(e);
            }
            //加载到的发布信息为空，则异常堆栈退出，不继续准备数据
            if (null == publishPO) {
                throw new PublishedNotExistPrepareDataException();
            }

            if (publishPO.isCarryData()) {
                //如果是携带数据发布，则直接用发布数据
                carryDataDataPrepare(publishPO);
            } else {
                //如果不是携带数据类型，则按照实时发布处理
                prepareDataNow();
            }
        } else {
            //未发布时，直接实时准备数据
            prepareDataNow();
        }
	}
	
	/**
	 * real-time data preparation logic
	 */
	private void prepareDataNow() throws PrepareDataException {
        //获取当前的看板上下文的关联关系
        ReferenceMap referenceMap = dsbRefPrepareDataContext.getReferenceMap();
        dsbRefPrepareDataContext.getProgressModel();
        //获取当前看板上下文的关联类型 如看板
        String refType = referenceMap.getRefType();
        String refToId = referenceMap.getRefToId();
        // The stored type string must match an enum constant name exactly, otherwise valueOf
        // throws IllegalArgumentException, or NullPointerException for a null type.
        RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
        IRefHandler refHandler = getRefHandler(refTypeEnum);
        //获取看板数据生成表句柄    
        if (refHandler instanceof IPrepareDataable) {
            //根据看板的数据生成表句柄获取不同的数据准备句柄 看板
            IPrepareDataable refPrepareDataHandler = (IPrepareDataable) refHandler;
            // The tag, cache-first flag and progress model are passed through from this context,
            // and refToId selects the referenced object whose nested context is built.
            IPrepareDataContext prepareDataContext = refPrepareDataHandler.getDataPrepareContext(dsbRefPrepareDataContext.getTag(), refToId, false, dsbRefPrepareDataContext.isFirstFromCache(), dsbRefPrepareDataContext.getProgressModel());
            
            // The nested context is linked before it runs, so getException on this context can
            // report any error the nested preparation records. If the handler does not implement
            // IPrepareDataable, nothing is prepared and no link is made.
            dsbRefPrepareDataContext.setRelatedPrepareDataContext(prepareDataContext);
            //通过上下文获取看板数据准备句柄
            AbstractPrepareDataHandler prepareDataHandler = refPrepareDataHandler.getDataPrepareHandler(prepareDataContext);
            // Delegates the actual work; any PrepareDataException from the nested handler
            // propagates unchanged.
            prepareDataHandler.createDataSource();
        }
	}

	/**
	 * carry data handling logic
     * @param publishPO publish information
     * @throws PrepareDataException
     */
    private void carryDataDataPrepare(PublishPO publishPO) throws PrepareDataException {
        String tag = dsbRefPrepareDataContext.getTag();
        //获取当前的看板上下文的关联关系
        ReferenceMap referenceMap = dsbRefPrepareDataContext.getReferenceMap();
        //获取当前看板上下文的关联类型
        String refType = referenceMap.getRefType();
        RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
        // Uses the same cached handler lookup as live preparation. Here the handler must implement
        // IPublishPrepareDataable, otherwise this method returns without preparing anything.
        IRefHandler refHandler = getRefHandler(refTypeEnum);
        
        //获取看板数据生成表句柄
        if (refHandler instanceof IPublishPrepareDataable) {
            //根据看板的数据生成表句柄获取不同的数据准备句柄
            IPublishPrepareDataable refPrepareDataHandler = (IPublishPrepareDataable) refHandler;
            try {
                // Builds the data source from the data stored with the publish record. Database,
                // integration and IO failures all become PublishedPrepareDataException, while a
                // model parse failure is kept distinct as SubjectModelParseException.
                refPrepareDataHandler.createPublishedCarryDataDataSource(tag, publishPO, referenceMap);
            } catch (AbstractIntegratedException e) {
                throw new PublishedPrepareDataException(e);
            } catch (SQLException e) {
                throw new PublishedPrepareDataException(e);
            } catch (ModelParseException e) {
                //说明发布表中，发布信息字段内部的信息存在错误，导致解析异常
                throw new SubjectModelParseException(e);
            } catch (IOException e) {
                throw new PublishedPrepareDataException(e);
            }
        }
    }
}
