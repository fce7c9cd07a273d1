/*
 * Database management for this deployment: the OpenAPI check always throws
 * UnSupportDataSourceException, and permission is asked of IntegratedHelper with the inherited
 * userContext.
 */
package com.dornemex.abi.dbmanage;

import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.util.IntegratedHelper;

import java.util.Map;

/**
 * 数据库管理服务：权限由集成平台判断，本产品不带开放接口数据源
 */
public class DBManageService extends AbstractDBManageService {

	@Override
	protected byte[] openAPIInitialCheck(Map<String, String> map) throws UnSupportDataSourceException {
		throw new UnSupportDataSourceException("openapi");
	}

	@Override
	protected boolean checkDBManagePermImpl(Map<String, String> params) {
		return IntegratedHelper.checkDBManagePermission(userContext);
	}

	@Override
	protected boolean isCosmicK3CloudFormalProduct() {
		// Always false, so behaviour that depends on this flag in the base class never applies.
		return false;
	}
}
