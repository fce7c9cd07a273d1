/*
 * Answers linkage requests with byte-array responses: each public method returns
 * ResponseUtil.output of either a success wrap or the exception caught in its try block. Building
 * the context from a source table model needs the user context, DB executor and transaction
 * injected through the setters. When that route is not taken, loadLinkageContext reads a data
 * source cached in the user session under a tag. The other two methods delegate to the registered
 * ILinkageStrategy and skip the call when none is registered.
 */
package com.dornemex.abi.linkage;

import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.cache.LinkageContext;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.linkage.ILinkageStrategy;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.subject.domain.SubjectRuntimeDomain;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 跳转、钻取、下钻的服务
 *
 */
public class LinkageService implements IUserContextable, IDBAccessable {
	/**
	 * Held as a string and resolved with Class.forName on each call, so this class compiles and
	 * loads without the table domain class.
	 */
	static final private String SOURCE_TABLE_DOMAIN_CLASS = "com.dornemex.abi.table.domain.SourceTableDomain";

	/**
	 * Set through the IUserContextable and IDBAccessable setters; if any of the three is still
	 * null, the source-table route returns an empty context.
	 */
	private UserContext userContext;
	private IDBExecutor dbExecutor;
	private ITransactionManagement tx;

	@Override
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;

	}

	@Override
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	@Override
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;

	}

	/**
	 * 返回联查上下文：传入主体ID和数据表ID时从数据表模型加载，否则从当前用户会话缓存的数据集中获取
	 * 
	 * @param params 参数集，key对应值
	 * <p>key=subjectId，与key=tableId同时传入时，从数据表模型加载
	 * <p>key=tableId，与key=subjectId同时传入时，从数据表模型加载
	 * <p>key=tag，用于在会话缓存中查找数据集
	 * 
	 * @return 响应消息，消息体为 LinkageContext
	 */
	public final byte[] loadLinkageContext(Map<String, String> params) {
		try {
			String subjectId = params.get("subjectId");
			String tableId = params.get("tableId");
			// Both IDs must be non-empty to take the model route; with only one of them, the
			// request falls through to the session lookup and that ID is ignored.
			if (StringUtils.isNotEmpty(subjectId) && StringUtils.isNotEmpty(tableId)) {
				LinkageContext fromExplicit = loadLinkageContextFromSourceTableModel(subjectId, tableId);
				ResponseSuccessWrap successWrap = new ResponseSuccessWrap(fromExplicit);
				return ResponseUtil.output(successWrap);
			}
			String tag = params.get("tag");
			// A null or missing tag still reaches getCacheKey; when nothing is cached under the
			// resulting key, the response carries an empty LinkageContext rather than an error.
			IUserSession qingSession = SessionUtil.getUserSessionImpl();
			LinkageContext linkageContext = new LinkageContext();
			AbstractDataSource dataSource = qingSession.getCache(AbstractDataSource.getCacheKey(tag),
					AbstractDataSource.class);
			if (dataSource != null) {
				linkageContext = dataSource.getLinkageContext();
			}
			ResponseSuccessWrap successWrap = new ResponseSuccessWrap(linkageContext);
			return ResponseUtil.output(successWrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Every failure returns a new empty LinkageContext instead of throwing. A missing domain class
	 * is logged at info level and any other exception at error level, with both IDs.
	 */
	private LinkageContext loadLinkageContextFromSourceTableModel(String subjectId, String tableId) {
		if (userContext == null || dbExecutor == null || tx == null) {
			return new LinkageContext();
		}
		try {
			// 数据表领域类可能不在类路径中，故通过反射加载
			Class<?> domainClass = Class.forName(SOURCE_TABLE_DOMAIN_CLASS);
			// The domain class must offer a public constructor taking (IDBExecutor,
			// ITransactionManagement, UserContext) in that order. SubjectRuntimeDomain below takes
			// the same three objects in a different order.
			Constructor<?> ctor = domainClass
					.getConstructor(IDBExecutor.class, ITransactionManagement.class, UserContext.class);
			Object domain = ctor.newInstance(dbExecutor, tx, userContext);
			Method loadModel = domainClass.getMethod("loadSourceTableModel", String.class, String.class);
			Object boxObj = loadModel.invoke(domain, subjectId, tableId);
			// instanceof is false for null, so a model that loads as null also yields an empty
			// context.
			if (!(boxObj instanceof SourceTableBox)) {
				return new LinkageContext();
			}
			SourceTableBox tableBox = (SourceTableBox) boxObj;
			// The list holds at most the table's one source; a table without a source passes an
			// empty list along with its entities.
			List<AbstractSource> sources = new ArrayList<AbstractSource>(1);
			if (tableBox.getSource() != null) {
				sources.add(tableBox.getSource());
			}
			SubjectRuntimeDomain subjectRuntimeDomain = new SubjectRuntimeDomain(userContext, tx, dbExecutor);
			return subjectRuntimeDomain.getLinkageContext(sources,tableBox.getEntities());
		} catch (ClassNotFoundException ex) {
			LogUtil.info("loadLinkageContext: " + SOURCE_TABLE_DOMAIN_CLASS
					+ " not on classpath, skip source-table fallback.");
			return new LinkageContext();
		} catch (Exception ex) {
			LogUtil.error("loadLinkageContext from source table model failed, subjectId=" + subjectId + ", tableId="
					+ tableId, ex);
			return new LinkageContext();
		}
	}

	/**
	 * 清除联查关联信息，取消跳转联查后，删除后台存储的数据
	 *
	 * @param params 参数集，key对应值
	 * 	key=foreignKeyMembersCachedId
	 * @return 响应消息，成功时消息体为Boolean类型的true
	 *
	 */
	public final byte[] cancleJumpToLinkTarget(Map<String,String> params) {
	    // Read before the try block. Without this key the delete is skipped, but the response
	    // still reports true.
	    String foreignKeyMembersCachedId = params.get("foreignKeyMembersCachedId");
		try {
	    	if (null != foreignKeyMembersCachedId) {
	    		ILinkageStrategy linkageStoreService = CustomStrategyRegistrar
						.getStrategy(ILinkageStrategy.class);

				if (null != linkageStoreService) {
					linkageStoreService.deleteLinkageForeignKeys(foreignKeyMembersCachedId);
				}
	    	}

			return ResponseUtil.output(new ResponseSuccessWrap(Boolean.valueOf(true)));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 根据业务元数据uiId列表，返回对应名称
	 * @return List<String> 业务元数据显示名称
	 * 
	 */
	public final byte[] lookupBizMeta(Map<String, String> params) {
    	// arrBizUiId should hold a JSON array of IDs. It is decoded before the try block, so only
    	// failures after decoding become error responses.
    	List<String> linkageBizUiIds = (List<String>) JsonUtil.decodeFromString(params.get("arrBizUiId"), List.class);
		String tag = params.get("tag");
		
		try {
			// With no ILinkageStrategy registered, this empty list is returned; otherwise the
			// strategy's result, looked up with the tag, replaces it.
			List<String> linkageBizUiNames = new ArrayList<String>(10);
			ILinkageStrategy linkageStoreService = CustomStrategyRegistrar
					.getStrategy(ILinkageStrategy.class);

			if (null != linkageStoreService) {
				linkageBizUiNames = linkageStoreService.getDisplayNameByBizUiId(linkageBizUiIds, tag);
			}
			
			return ResponseUtil.output(new ResponseSuccessWrap(linkageBizUiNames));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
}
