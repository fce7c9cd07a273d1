/*
 * Exposes business lock operations as request methods that take string parameters and return
 * serialized responses. Each method validates its inputs, calls a BizLockDomain and wraps the
 * result, turning any exception, including its own validation errors, into error bytes instead of
 * throwing. The domain is built on first use from the user context, transaction and executor
 * passed to the interface setters, so those setters must run before any request method.
 */
package com.dornemex.abi.lock;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.lock.domain.BizLockDomain;
import com.dornemex.abi.lock.model.BizLockTypeEnum;
import com.dornemex.abi.lock.model.BizLockVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 后端业务锁服务（对外接口）
 */
public class BizLockService implements IUserContextable, IDBAccessable {

	private UserContext userContext;

	private ITransactionManagement tx;

	private IDBExecutor dbExecutor;

	/**
	 * Filled by getDomain on first use and kept afterwards, holding the collaborators set at that
	 * moment, so later setter calls do not reach an existing domain.
	 */
	private BizLockDomain domain;

	@Override
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	@Override
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	private BizLockDomain getDomain() {
		if (this.domain == null) {
			this.domain = new BizLockDomain(this.userContext, this.dbExecutor, this.tx);
		}

		return this.domain;
	}

	/**
	 * 配置化取锁
	 */
	public byte[] acquireLock(Map<String, String> params) {
		try {
			String bizId = params.get("bizId");
			String bizType = params.get("bizType");

			if (StringUtils.isEmpty(bizId)) {
				throw new IllegalArgumentException("bizId不能为空");
			}
			// A null result from fromCode is the rejection test, so a missing or unknown bizType
			// code fails here.
			if (BizLockTypeEnum.fromCode(bizType) == null) {
				throw new IllegalArgumentException("bizType非法");
			}

			// Boolean.parseBoolean yields true only for "true" in any case; a missing flag, "yes"
			// or "1" all give false.
			boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));

			// Single-lock calls pass bizId before bizType, while the batch calls and getLockInfo
			// put bizType first, so check the argument order when changing domain calls.
			BizLockVO lockInfo = getDomain().acquireLock(bizId, bizType, isExplicitLock);

			return ResponseUtil.output(new ResponseSuccessWrap(lockInfo));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 配置化释放锁
	 */
	public byte[] releaseLock(Map<String, String> params) {
		try {
			String bizId = params.get("bizId");
			String bizType = params.get("bizType");

			if (StringUtils.isEmpty(bizId)) {
				throw new IllegalArgumentException("bizId不能为空");
			}
			if (BizLockTypeEnum.fromCode(bizType) == null) {
				throw new IllegalArgumentException("bizType非法");
			}

			boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));

			getDomain().releaseLock(bizId, bizType, isExplicitLock);

			// Success returns a wrapped true and no lock details.
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 配置化批量释放锁
	 */
	public byte[] batchReleaseLock(Map<String, String> params) {
		try {
			String bizType = params.get("bizType");
			// bizIds arrives as a JSON array string decoded to a list, and it is checked before
			// bizType, the reverse of the single-id methods, so when both are invalid the error
			// names bizIds.
			List<String> bizIds = JsonUtil.decodeFromStringToList(params.get("bizIds"), String.class);

			if (CollectionUtils.isEmpty(bizIds)) {
				throw new IllegalArgumentException("bizIds不能为空");
			}

			if (BizLockTypeEnum.fromCode(bizType) == null) {
				throw new IllegalArgumentException("bizType非法");
			}

			boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));

			getDomain().batchReleaseLock(bizType, bizIds, isExplicitLock);

			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 获取锁基本信息
	 */
	public byte[] getLockInfo(Map<String, String> params) {
		try {
			String bizId = params.get("bizId");
			String bizType = params.get("bizType");

			if (StringUtils.isEmpty(bizId)) {
				throw new IllegalArgumentException("bizId不能为空");
			}
			if (BizLockTypeEnum.fromCode(bizType) == null) {
				throw new IllegalArgumentException("bizType非法");
			}

			// Here bizType comes before bizId, unlike the acquire and release calls.
			BizLockVO lockInfo = getDomain().getLockInfo(bizType, bizId);

			return ResponseUtil.output(new ResponseSuccessWrap(lockInfo));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 锁续租
	 */
	public byte[] renewLock(Map<String, String> params) {
		try {
			String bizType = params.get("bizType");

			// Unlike the acquire and release methods, renewal takes no isExplicitLock flag and
			// renews every listed id in one domain call.
			List<String> bizIds = JsonUtil.decodeFromStringToList(params.get("bizIds"), String.class);
			if (CollectionUtils.isEmpty(bizIds)) {
				throw new IllegalArgumentException("bizIds不能为空");
			}
			
			if (BizLockTypeEnum.fromCode(bizType) == null) {
				throw new IllegalArgumentException("bizType非法");
			}
			
			getDomain().batchRenewLock(bizType, bizIds);
			
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 强制逐出并释放锁
	 */
	public byte[] forceReleaseLock(Map<String, String> params) {
		try {
			String bizId = params.get("bizId");
			String bizType = params.get("bizType");

			if (StringUtils.isEmpty(bizId)) {
				throw new IllegalArgumentException("bizId不能为空");
			}
			if (BizLockTypeEnum.fromCode(bizType) == null) {
				throw new IllegalArgumentException("bizType非法");
			}

			// Forced release passes no isExplicitLock flag, only the id and the type.
			getDomain().forceReleaseLock(bizId, bizType);

			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
}
