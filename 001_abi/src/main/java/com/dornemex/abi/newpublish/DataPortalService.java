/*
 * Handles data-portal requests for the directory tree and the user's pin-tab list. Each request
 * takes a map of string parameters and returns a byte array. Every public method checks its
 * required keys, calls one of two lazily built domain objects and wraps the result in
 * ResponseSuccessWrap. Any exception, including the parameter checks thrown here, is caught and
 * passed to ResponseUtil.output instead of propagating. The user context, transaction manager and
 * executor must be injected through the setters before the first request, because each domain
 * captures them when it is first built.
 */
package com.dornemex.abi.newpublish;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.newpublish.domain.PinTabDomain;
import com.dornemex.abi.newpublish.domain.PublishPortalDirectoryDomain;
import com.dornemex.abi.newpublish.exception.PublishRecordManagementException;
import com.dornemex.abi.newpublish.model.PinTabVO;
import com.dornemex.abi.newpublish.model.PublishPortalDirectoryTreeVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 数据门户Service
 */
@SuppressWarnings("all")
public class DataPortalService implements IUserContextable, IDBAccessable
{
	
	/**
	 * Injected by the IUserContextable and IDBAccessable setters and handed to each domain when it
	 * is created; no business method reads them directly.
	 */
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;
	
	private PublishPortalDirectoryDomain publishPortalDirectoryDomain;
	private PinTabDomain pinTabDomain;
	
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
	 * Builds the directory domain on the first call and reuses it afterwards, so a setter called
	 * after that point no longer reaches it.
	 */
	private PublishPortalDirectoryDomain getPublishPortalDirectoryDomain()
	{
		if (publishPortalDirectoryDomain == null)
		{
			publishPortalDirectoryDomain = new PublishPortalDirectoryDomain(userContext, dbExecutor, tx);
		}
		return publishPortalDirectoryDomain;
	}
	
	/**
	 * Follows the same build-once rule as the directory domain and receives the same context,
	 * executor and transaction.
	 */
	private PinTabDomain getPinTabDomain()
	{
		if (pinTabDomain == null)
		{
			pinTabDomain = new PinTabDomain(userContext, dbExecutor, tx);
		}
		return pinTabDomain;
	}
	

	// ========== 目录管理 ==========
	
	/**
	 * 获取目录树
	 * 
	 * 参数：spaceId
	 */
	public byte[] getDirectoryTree(Map<String, String> params)
	{
		try
		{
			String spaceId = params.get("spaceId");
			if (StringUtils.isEmpty(spaceId))
			{
				// Validation failures are thrown into the catch below, so they reach the caller as
				// an error response by the same path as domain errors.
				throw PublishRecordManagementException.paramInvalid("空间ID不能为空");
			}
			PublishPortalDirectoryTreeVO tree = getPublishPortalDirectoryDomain().buildDirectoryTree(spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(tree));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 保存目录
	 * 
	 * 参数：spaceId, name, parentId
	 */
	public byte[] saveDirectory(Map<String, String> params)
	{
		try
		{
			String spaceId = params.get("spaceId");
			String name = params.get("name");
			// parentId is optional and is passed on as given, possibly null; only spaceId and name
			// are checked.
			String parentId = params.get("parentId");
			
			if (StringUtils.isEmpty(spaceId))
			{
				throw PublishRecordManagementException.paramInvalid("空间ID不能为空");
			}
			if (StringUtils.isEmpty(name))
			{
				throw PublishRecordManagementException.paramInvalid("目录名称不能为空");
			}
			
			String id = getPublishPortalDirectoryDomain().saveDirectory(spaceId, name, parentId);
			// The response carries the id string the domain returns for the saved directory.
			return ResponseUtil.output(new ResponseSuccessWrap(id));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 更新目录（重命名）
	 * 
	 * 参数：id, name, spaceId
	 */
	public byte[] updateDirectory(Map<String, String> params)
	{
		try
		{
			String id = params.get("id");
			String name = params.get("name");
			String spaceId = params.get("spaceId");
			
			if (StringUtils.isEmpty(id))
			{
				throw PublishRecordManagementException.paramInvalid("目录ID不能为空");
			}
			if (StringUtils.isEmpty(name))
			{
				throw PublishRecordManagementException.paramInvalid("目录名称不能为空");
			}
			if (StringUtils.isEmpty(spaceId))
			{
				throw PublishRecordManagementException.paramInvalid("空间ID不能为空");
			}
			
			// The id, name and spaceId values must all be non-empty. The response carries only
			// TRUE, since no value from the domain call is used.
			getPublishPortalDirectoryDomain().updateDirectory(id, name, spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 删除目录
	 * 
	 * 参数：id, spaceId
	 */
	public byte[] deleteDirectory(Map<String, String> params)
	{
		try
		{
			String id = params.get("id");
			String spaceId = params.get("spaceId");
			
			if (StringUtils.isEmpty(id))
			{
				throw PublishRecordManagementException.paramInvalid("目录ID不能为空");
			}
			if (StringUtils.isEmpty(spaceId))
			{
				throw PublishRecordManagementException.paramInvalid("空间ID不能为空");
			}
			
			// Deletion is scoped by spaceId as well as by id, and both are checked before the
			// domain is reached.
			getPublishPortalDirectoryDomain().deleteDirectory(id, spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	// ========== 我的收藏 ==========
	
	/**
	 * 保存收藏列表
	 * 
	 * 参数：pinTabList（JSON 数组）
	 */
	public byte[] savePinTabList(Map<String, String> params)
	{
		try
		{
			// pinTabList is JSON array text that is decoded into PinTabVO objects; malformed JSON
			// throws and is reported as an error response through the catch.
			String pinTabListJson = params.get("pinTabList");
			if (StringUtils.isEmpty(pinTabListJson))
			{
				throw PublishRecordManagementException.paramInvalid("钉住列表不能为空");
			}
			// An empty JSON array such as [] passes the check above, because only the raw string
			// is tested and not the number of entries.
			@SuppressWarnings("unchecked")
			List<PinTabVO> list = JsonUtil.decodeFromStringToList(pinTabListJson, PinTabVO.class);
			
			getPinTabDomain().savePinTabList(list);
			return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 加载收藏列表
	 */
	public byte[] loadPinTabList(Map<String, String> params)
	{
		try
		{
			// Reads no request parameters; the domain holds the user context used for the load.
			List<PinTabVO> list = getPinTabDomain().loadPinTabList();
			return ResponseUtil.output(new ResponseSuccessWrap(list));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 删除收藏
	 * 
	 * 参数：refId
	 */
	public byte[] deletePinTab(Map<String, String> params)
	{
		try
		{
			String refId = params.get("refId");
			if (StringUtils.isEmpty(refId))
			{
				throw PublishRecordManagementException.paramInvalid("引用ID不能为空");
			}
			// refId is the only parameter read and selects the pinned item to remove.
			getPinTabDomain().deletePinTab(refId);
			return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}

}
