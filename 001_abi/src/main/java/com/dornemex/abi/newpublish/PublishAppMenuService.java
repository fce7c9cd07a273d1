/*
 * Serves the application-menu tree for a space. getAppMenuTree requires a non-empty spaceId, asks
 * a lazily built PublishAppMenuDomain for the tree and wraps it in ResponseSuccessWrap. Any
 * exception, including the missing-parameter one, is turned into an error response by
 * ResponseUtil.output rather than thrown. The context, transaction and executor setters must run
 * before the first call, because the domain receives them only when it is created.
 */
package com.dornemex.abi.newpublish;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.newpublish.domain.PublishAppMenuDomain;
import com.dornemex.abi.newpublish.exception.PublishRecordManagementException;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Map;

/**
 * 应用菜单Service
 */
@SuppressWarnings("all")
public class PublishAppMenuService implements IUserContextable, IDBAccessable
{
	
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;
	
	private PublishAppMenuDomain publishAppMenuDomain;
	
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
	 * Creates the domain once and keeps it, so later setter calls do not change the instance
	 * already built.
	 */
	private PublishAppMenuDomain getPublishAppMenuDomain()
	{
		if (publishAppMenuDomain == null)
		{
			publishAppMenuDomain = new PublishAppMenuDomain(userContext, dbExecutor, tx);
		}
		return publishAppMenuDomain;
	}
	

	// ========== 应用菜单 ==========
	
	/**
	 * 获取应用目录树
	 * 
	 * 参数：spaceId
	 */
	public byte[] getAppMenuTree(Map<String, String> params)
	{
		try
		{
			String spaceId = params.get("spaceId");
			if (StringUtils.isEmpty(spaceId))
			{
				throw PublishRecordManagementException.paramInvalid("空间ID不能为空");
			}
			// The tree is held as Object, so whatever shape the domain returns is passed through
			// unchanged.
			Object tree = getPublishAppMenuDomain().buildAppMenuTree(spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(tree));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}

}
