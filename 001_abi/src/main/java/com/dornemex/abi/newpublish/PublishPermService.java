/*
 * Answers whether an operation on a publish record is allowed. isOperationAllowed requires
 * recordId, operType and operCode, turns operCode into an OperPermCodeEnum, asks a lazily built
 * PublishPermDomain whether the operation is disabled, and returns the negation wrapped in
 * ResponseSuccessWrap. Any failure, from a missing parameter to a non-numeric code, is caught and
 * returned as an error response by ResponseUtil.output.
 */
package com.dornemex.abi.newpublish;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.newpublish.domain.PublishPermDomain;
import com.dornemex.abi.newpublish.exception.PublishRecordManagementException;
import com.dornemex.abi.newpublish.model.OperPermCodeEnum;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Map;

/**
 * 发布权限Service
 */
@SuppressWarnings("all")
public class PublishPermService implements IUserContextable, IDBAccessable
{
	
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;
	
	private PublishPermDomain publishPermDomain;
	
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
	 * Built on first use with the injected context, executor and transaction, so the setters must
	 * run before the first request.
	 */
	private PublishPermDomain getPublishPermDomain()
	{
		if (publishPermDomain == null)
		{
			publishPermDomain = new PublishPermDomain(userContext, dbExecutor, tx);
		}
		return publishPermDomain;
	}
	

	// ========== 权限检查 ==========
	
	/**
	 * 检查操作权限是否允许
	 * 
	 * 参数：recordId, operType, operCode
	 */
	public byte[] isOperationAllowed(Map<String, String> params)
	{
		try
		{
			String recordId = requireParam(params, "recordId");
			String operType = requireParam(params, "operType");
			String operCodeStr = requireParam(params, "operCode");
			
			// A non-numeric operCode such as "x" makes Integer.parseInt throw
			// NumberFormatException, which the catch below handles. A number that ofCode cannot
			// map yields null and the explicit error that follows.
			OperPermCodeEnum operCode = OperPermCodeEnum.ofCode(Integer.parseInt(operCodeStr));
			if (operCode == null)
			{
				throw PublishRecordManagementException.paramInvalid("无效的操作代码: " + operCodeStr);
			}
			
			boolean disabled = getPublishPermDomain().isOperationDisabled(recordId, operType, operCode);
			// The domain reports whether the operation is disabled, so the response inverts it:
			// disabled false gives true, meaning allowed.
			return ResponseUtil.output(new ResponseSuccessWrap(!disabled));
		}
		catch (Exception e)
		{
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * Rejects any value that StringUtils.isEmpty flags and names the failing key in the message.
	 */
	private String requireParam(Map<String, String> params, String key) throws PublishRecordManagementException
	{
		String value = params.get(key);
		if (StringUtils.isEmpty(value))
		{
			throw PublishRecordManagementException.paramInvalid("参数不能为空: " + key);
		}
		return value;
	}

}
