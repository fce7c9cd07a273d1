/*
 * Exposes publish-record operations: existence and change checks, paged listing, detail, save,
 * update, refresh from a source, single and batch cancel, the accessible portal tree, and loading
 * published chart or dashboard content. Each public method reads string parameters from the
 * request map, enforces the required ones with requireParam and delegates the work. It calls
 * PublishRecordDomain, or PublishDashboardDomain for dashboard loading only, and wraps the result
 * in ResponseSuccessWrap. Every exception, including validation and JSON decoding errors, is
 * caught and returned through ResponseUtil.output. Both domains are built lazily from the injected
 * context, transaction and executor, so the setters must be called first.
 */
package com.dornemex.abi.newpublish;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.newdashboard.domain.PublishDashboardDomain;
import com.dornemex.abi.newdashboard.model.DashboardModel;
import com.dornemex.abi.newpublish.domain.PublishRecordDomain;
import com.dornemex.abi.newpublish.exception.PublishRecordManagementException;
import com.dornemex.abi.newpublish.model.DataPortalWithRecordTreeVO;
import com.dornemex.abi.newpublish.model.PublishRecordVO;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布记录Service
 */
@SuppressWarnings("all")
public class PublishRecordService implements IUserContextable, IDBAccessable
{
	
	/**
	 * Used only to construct the two domains; no business method reads these fields directly.
	 */
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;
	
	private PublishRecordDomain publishRecordDomain;
	private PublishDashboardDomain publishDashboardDomain;
	
	@Override
	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}
	
	@Override
	public void setTx(ITransactionManagement tx)
	{
		this.tx = tx;
	}
	
	@Override
	public void setDBExecutor(IDBExecutor dbExecutor)
	{
		this.dbExecutor = dbExecutor;
	}
	
	/**
	 * Built once on first use, so setters called afterwards do not reach this instance.
	 */
	private PublishRecordDomain getPublishRecordDomain()
	{
		if (publishRecordDomain == null)
		{
			publishRecordDomain = new PublishRecordDomain(userContext, dbExecutor, tx);
		}
		return publishRecordDomain;
	}
	
	/**
	 * The PublishDashboardDomain constructor takes the transaction before the executor, the
	 * reverse of the newpublish domains, and the argument order here follows that signature.
	 */
	private PublishDashboardDomain getPublishDashboardDomain()
	{
		if (publishDashboardDomain == null)
		{
			publishDashboardDomain = new PublishDashboardDomain(userContext, tx, dbExecutor);
		}
		return publishDashboardDomain;
	}
	

	// ========== 发布记录管理 ==========
	
	/**
	 * 检查资源是否有发布记录
	 * 
	 * 参数：spaceId, sourceId, sourceType
	 */
	public byte[] hasPublishRecord(Map<String, String> params)
	{
		try
		{
			requireParam(params, "spaceId");
			String sourceId = requireParam(params, "sourceId");
			String sourceType = requireParam(params, "sourceType");
			
			boolean exists = getPublishRecordDomain().hasPublishRecord(sourceId, sourceType);
			return ResponseUtil.output(new ResponseSuccessWrap(exists));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 根据资源ID查询关联的发布记录
	 * 
	 * 参数：spaceId, sourceId
	 */
	public byte[] listPublishRecordBySourceId(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			String sourceId = requireParam(params, "sourceId");
			
			// The domain takes sourceId first and spaceId second, the reverse of the order in
			// which they are read here.
			List<PublishRecordVO> list = getPublishRecordDomain().listPublishRecordBySourceId(sourceId, spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(list));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 根据目录和targetType分页查询发布记录
	 * 
	 * 参数：spaceId, targetType, directoryId, targetPage, pageSize, searchText, sortField, sortOrder, type
	 */
	public byte[] loadPublishRecordByDirectoryPagination(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			String targetType = requireParam(params, "targetType");
			// directoryId and the search, sort and type values are optional and are passed as null
			// when absent.
			String directoryId = params.get("directoryId");
			// Missing or non-numeric paging values fall back to page 1 and size 20, so targetPage
			// "abc" becomes 1. Numeric values, including zero or negative ones, pass through
			// unchanged.
			int targetPage = parseIntOrDefault(params.get("targetPage"), 1);
			int pageSize = parseIntOrDefault(params.get("pageSize"), 20);
			String searchText = params.get("searchText");
			String sortField = params.get("sortField");
			String sortOrder = params.get("sortOrder");
			String type = params.get("type");
			
			// The argument order differs from the request listing: search and sort come before
			// targetPage and pageSize, and type comes last.
			Map<String, Object> result = getPublishRecordDomain().loadPublishRecordByDirectoryPagination(spaceId, targetType, directoryId, searchText, sortField,
					sortOrder, targetPage, pageSize, type);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 获取发布记录详情
	 * 
	 * 参数：spaceId, id
	 */
	public byte[] getPublishRecordDetail(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			String id = requireParam(params, "id");
			
			// The domain takes the record id before spaceId.
			PublishRecordVO record = getPublishRecordDomain().getPublishRecordDetail(id, spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(record));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 查询可发布资源列表
	 * 
	 * 参数：spaceId, subjectId
	 */
	public byte[] listPublishableResources(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			String subjectId = requireParam(params, "subjectId");
			
			// subjectId comes before spaceId in the domain call.
			List<ResourceVO> resources = getPublishRecordDomain().listPublishableResources(subjectId, spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(resources));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 保存发布记录
	 * 
	 * 参数：spaceId, model
	 */
	public byte[] savePublishRecord(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			// model is JSON text for a PublishRecordVO. It is not passed through requireParam, so
			// a missing value is not rejected here with a parameter message.
			PublishRecordVO vo = JsonUtil.decodeFromString(params.get("model"), PublishRecordVO.class);
			
			Map<String, String> result = getPublishRecordDomain().savePublishRecord(spaceId, vo);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 校验发布记录名称重复
	 * 
	 * 参数：spaceId, model（包含 targetType, directoryId, name, excludeId）
	 */
	public byte[] checkPublishRecordNameDuplicate(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			PublishRecordVO vo = JsonUtil.decodeFromString(params.get("model"), PublishRecordVO.class);
			
			// A null directoryId is sent to the domain as an empty string rather than null.
			String directoryId = vo.getDirectoryId() != null ? vo.getDirectoryId() : "";
			boolean exists = getPublishRecordDomain().checkPublishRecordNameDuplicate(spaceId, vo.getTargetType(), directoryId, vo.getName(), vo.getExcludeId());
			return ResponseUtil.output(new ResponseSuccessWrap(exists));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 校验发布内容是否变化
	 * 
	 * 参数：spaceId, sourceId, sourceType
	 */
	public byte[] checkPublishContentChanged(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			String sourceId = requireParam(params, "sourceId");
			String sourceType = requireParam(params, "sourceType");
			
			// The domain takes sourceId, sourceType and then spaceId, and the boolean it returns
			// is sent unchanged.
			boolean changed = getPublishRecordDomain().checkPublishContentChanged(sourceId, sourceType, spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(changed));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 更新发布记录
	 * 
	 * 参数：spaceId, model
	 */
	public byte[] updatePublishRecord(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			PublishRecordVO vo = JsonUtil.decodeFromString(params.get("model"), PublishRecordVO.class);
			
			// The response is TRUE once the domain call returns without throwing; any failure goes
			// through the catch instead.
			getPublishRecordDomain().updatePublishRecord(spaceId, vo);
			return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 根据资源更新发布记录
	 * 
	 * 参数：spaceId, sourceId, sourceType, imagePath
	 */
	public byte[] refreshPublishRecordBySource(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			String sourceId = requireParam(params, "sourceId");
			String sourceType = requireParam(params, "sourceType");
			// imagePath is optional and may be null when the key is absent.
			String imagePath = params.get("imagePath");
			
			int updatedCount = getPublishRecordDomain().refreshPublishRecordBySource(sourceId, sourceType, spaceId, imagePath);
			// The count is wrapped in a one-entry map under updatedCount, so a refresh touching 3
			// records yields a map holding updatedCount 3.
			Map<String, Object> result = new HashMap<String, Object>(1);
			result.put("updatedCount", updatedCount);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 取消单个发布
	 * 
	 * 参数：spaceId, id
	 */
	public byte[] cancelPublishRecord(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			String id = requireParam(params, "id");
			
			// A single cancel reuses the batch delete path with a one-element immutable list.
			getPublishRecordDomain().batchDeletePublishRecord(Collections.singletonList(id), spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 批量取消发布
	 * 
	 * 参数：spaceId, ids（逗号分隔）
	 */
	public byte[] batchCancelPublishRecord(Map<String, String> params)
	{
		try
		{
			String spaceId = requireParam(params, "spaceId");
			String idsStr = requireParam(params, "ids");
			
			// ids is split on commas with no trimming. For example, "a,b" gives a and b, "a, b"
			// gives "a" and " b", and String.split drops trailing empty strings, so "a,b," also
			// gives two ids. Copying into an ArrayList hands the domain a resizable list instead
			// of the fixed-size Arrays.asList view.
			List<String> ids = new ArrayList<>(Arrays.asList(idsStr.split(",")));
			getPublishRecordDomain().batchDeletePublishRecord(ids, spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	// ========== 数据门户树（含发布记录） ==========
	
	/**
	 * 获取可访问的数据门户树（含发布记录）
	 */
	public byte[] getAccessibleDataPortalTree(Map<String, String> params)
	{
		try
		{
			// Reads no parameters; the domain builds the tree using the user context it was
			// constructed with.
			DataPortalWithRecordTreeVO tree = getPublishRecordDomain().buildAccessibleDataPortalTree();
			return ResponseUtil.output(new ResponseSuccessWrap(tree));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 获取发布记录的默认表ID
	 * 
	 * 参数：publishRecordId
	 */
	public byte[] getPublishedDefaultTableId(Map<String, String> params)
	{
		try
		{
			String publishRecordId = requireParam(params, "publishRecordId");
			String tableId = getPublishRecordDomain().getPublishedDefaultTableId(publishRecordId);
			return ResponseUtil.output(new ResponseSuccessWrap(tableId));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 加载已发布简单图内容
	 * 
	 * 参数：publishRecordId
	 */
	public byte[] loadPublishedChartContent(Map<String, String> params)
	{
		try
		{
			String publishRecordId = requireParam(params, "publishRecordId");
			// Chart content comes from the record domain as a ModelBook, whereas dashboards are
			// loaded through the dashboard domain below.
			ModelBook modelBook = getPublishRecordDomain().loadPublishedChartContent(publishRecordId);
			return ResponseUtil.output(new ResponseSuccessWrap(modelBook));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 加载已发布仪表盘
	 * 
	 * 参数：publishRecordId
	 */
	public byte[] loadPublishedDashboardModel(Map<String, String> params)
	{
		try
		{
			String publishRecordId = requireParam(params, "publishRecordId");
			// The publish record id goes to the dashboard domain's loadModel, and this is the only
			// method that uses PublishDashboardDomain.
			DashboardModel model = getPublishDashboardDomain().loadModel(publishRecordId);
			return ResponseUtil.output(new ResponseSuccessWrap(model));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 获取发布记录的操作权限
	 * 
	 * 参数：recordId
	 */
	public byte[] getPublishRecordOperPerms(Map<String, String> params)
	{
		try
		{
			String recordId = requireParam(params, "recordId");
			// The map of string keys to integer values is sent out exactly as the domain builds
			// it.
			Map<String, Integer> noOperValueMap = getPublishRecordDomain().queryOperPermsByRecordId(recordId);
			return ResponseUtil.output(new ResponseSuccessWrap(noOperValueMap));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	// ========== 工具方法 ==========
	
	private String requireParam(Map<String, String> params, String key) throws PublishRecordManagementException
	{
		// Any value that StringUtils.isEmpty flags fails with a PublishRecordManagementException
		// whose message names the key.
		String value = params.get(key);
		if (StringUtils.isEmpty(value))
		{
			throw PublishRecordManagementException.paramInvalid("参数不能为空: " + key);
		}
		return value;
	}
	
	/**
	 * Empty input returns the default before parsing, and NumberFormatException is caught and
	 * mapped to the same default. An out-of-range value such as "99999999999" therefore yields the
	 * default instead of throwing.
	 */
	private int parseIntOrDefault(String value, int defaultValue)
	{
		if (StringUtils.isEmpty(value))
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

}
