/*
 * Handles code-library requests: each public handler reads string parameters from a map, decodes
 * any JSON ones, delegates to a CodeLibDomain and serializes the result into a byte-array
 * response. Every handler catches any exception and returns it as response bytes through
 * ResponseUtil.output instead of throwing. The user context, DB executor and transaction manager
 * arrive through setters and should all be set before the first handler runs, because the domain
 * is built from them once and then reused. Most handlers carry a code-library menu permission
 * check with licence checking, while the two permission probes, loadCodeInfo and loadAllCategory
 * carry none.
 */
package com.dornemex.abi.codelibrary.service;

import com.dornemex.abi.codelibrary.domain.CodeLibDomain;
import com.dornemex.abi.codelibrary.imexport.model.CodePackageMeta;
import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.codelibrary.model.ImportCodeVO;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.permission.CheckMethodMenuPermission;
import com.dornemex.abi.common.permission.MenuTypeEnum;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.List;
import java.util.Map;

public class CodeLibService implements IDBAccessable, IUserContextable {

	protected UserContext userContext;

	protected IDBExecutor dbExecutor;

	protected ITransactionManagement tx;

	/**
	 * Cached domain, null until the first getCodeLibDomain call, then shared by every handler on
	 * this instance.
	 */
	protected CodeLibDomain codeLibDomain;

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
	 * Creates the domain lazily from the current userContext, dbExecutor and tx. A setter called
	 * after this point changes only the field here, not the domain already built.
	 */
	protected CodeLibDomain getCodeLibDomain() {
		if (codeLibDomain == null) {
			codeLibDomain = new CodeLibDomain(userContext, dbExecutor, tx);
		}
		return codeLibDomain;
	}

	/**
	 * Reports whether the current user holds code-library permission as a boolean success payload.
	 * The params map is not read.
	 */
	public byte[] checkCodeLibPermission(Map<String, String> params) {
		try {
			boolean result = IntegratedHelper.checkCodeLibPermission(userContext);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		} catch (Exception e) {
			// Failures still produce response bytes, so callers must inspect the payload rather
			// than expect an exception.
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Same shape as checkCodeLibPermission, but asks about chart-development permission.
	 */
	public byte[] checkChartDevPermission(Map<String, String> params) {
		try {
			boolean result = IntegratedHelper.checkChartDevPermission(userContext);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] saveCodeInfo(Map<String, String> params) {
		try {
			// The "codeInfo" parameter must hold a JSON object matching CodeVO; the id the domain
			// assigns is returned to the caller.
			CodeVO codeVO = JsonUtil.decodeFromString(params.get("codeInfo"), CodeVO.class);
			String codeId = getCodeLibDomain().saveCodeInfo(codeVO);
			return ResponseUtil.output(new ResponseSuccessWrap(codeId));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] deleteCodeInfo(Map<String, String> params) {
		try {
			String codeId = params.get("codeId");
			getCodeLibDomain().deleteCodeInfo(codeId);
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] batchDeleteCodeInfo(Map<String, String> params) {
		try {
			// "codeIds" is a JSON array of id strings, for example ["a","b"], decoded to a
			// two-element list.
			List<String> codeIdList = JsonUtil.decodeFromStringToList(params.get("codeIds"), String.class);
			getCodeLibDomain().batchDeleteCodeInfos(codeIdList);
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] updateCodeInfo(Map<String, String> params) {
		try {
			CodeVO codeVO = JsonUtil.decodeFromString(params.get("codeInfo"), CodeVO.class);
			// Only id, display name, description and path from the decoded object reach the
			// domain; other CodeVO fields in the JSON are ignored here.
			getCodeLibDomain().updateCodeInfo(codeVO.getId(), codeVO.getDisplayName(), codeVO.getDescription(), codeVO.getPath());
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Unlike the write handlers, this read carries no menu permission annotation.
	 */
	public byte[] loadCodeInfo(Map<String, String> params) {
		try {
			List<String> codeIdList = JsonUtil.decodeFromStringToList(params.get("codeIds"), String.class);
			List<CodeVO> codes = getCodeLibDomain().queryCodeByIds(codeIdList);
			return ResponseUtil.output(new ResponseSuccessWrap(codes));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] saveCategory(Map<String, String> params) {
		try {
			CodeCategoryVO categoryVO = JsonUtil.decodeFromString(params.get("category"), CodeCategoryVO.class);
			// The domain returns the id of the saved category, which is sent back as the payload.
			String codeId = getCodeLibDomain().saveCategory(categoryVO);
			return ResponseUtil.output(new ResponseSuccessWrap(codeId));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] deleteCategory(Map<String, String> params) {
		try {
			String categoryId = params.get("categoryId");
			getCodeLibDomain().deleteCategory(categoryId);
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] updateCategory(Map<String, String> params) {
		try {
			CodeCategoryVO categoryVO = JsonUtil.decodeFromString(params.get("category"), CodeCategoryVO.class);
			// Only the category id and name are passed on, so this update changes nothing else on
			// the category.
			getCodeLibDomain().updateCategory(categoryVO.getId(), categoryVO.getName());
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] updateCategoryOrders(Map<String, String> params) {
		try {
			// "categories" is a JSON array of CodeCategoryVO objects whose order values the domain
			// applies as a batch.
			List<CodeCategoryVO> categories = JsonUtil.decodeFromStringToList(params.get("categories"), CodeCategoryVO.class);
			getCodeLibDomain().updateCategoryOrders(categories);
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	public byte[] loadAllCategory(Map<String, String> params) {
		try {
			// Boolean.parseBoolean yields true only for "true" in any case; a missing parameter or
			// "yes" gives false.
			boolean carryCodeInfo = Boolean.parseBoolean(params.get("carryCodeInfo"));
			String sortField = params.get("sortField");
			String sortOrder = params.get("sortOrder");
			// A null or empty sortField falls back to "displayName", while sortOrder is passed on
			// unchanged, possibly null.
			sortField = StringUtils.isNotEmpty(sortField) ? sortField : "displayName";
			List<CodeCategoryVO> allCategories = getCodeLibDomain().loadAllCategory(carryCodeInfo, sortField, sortOrder);
			return ResponseUtil.output(new ResponseSuccessWrap(allCategories));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] loadAllCode(Map<String, String> params) {
		try {
			String categoryId = params.get("categoryId");
			// categoryId is passed as received, so a missing parameter reaches the domain as null.
			List<CodeVO> codeVOList = getCodeLibDomain().loadAllCode(categoryId);
			return ResponseUtil.output(new ResponseSuccessWrap(codeVOList));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] getPackageMeta(Map<String, String> params) {
		try {
			String filename = params.get("filename");
			CodePackageMeta packageMeta = getCodeLibDomain().getPackageMeta(filename);
			// The package metadata for the named file is flattened with toVOList before
			// serialization.
			return ResponseUtil.output(new ResponseSuccessWrap(packageMeta.toVOList()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] importCode(Map<String, String> params) {
		try {
			String filename = params.get("filename");
			// "importCodes" is a JSON array of ImportCodeVO entries naming which codes from the
			// file to import.
			List<ImportCodeVO> importCodes = JsonUtil.decodeFromStringToList(params.get("importCodes"), ImportCodeVO.class);
			// The domain returns the ids of codes that conflict, and that list is the payload.
			List<String> conflictingCodeIds = getCodeLibDomain().importCode(filename, importCodes);
			return ResponseUtil.output(new ResponseSuccessWrap(conflictingCodeIds));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] exportCode(Map<String, String> params) {
		try {
			List<String> codeIdList = JsonUtil.decodeFromStringToList(params.get("codeIds"), String.class);
			// The domain writes the export and returns its filename, which becomes the payload.
			String filename = getCodeLibDomain().exportCode(codeIdList);
			return ResponseUtil.output(new ResponseSuccessWrap(filename));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] getCodesRefCount(Map<String, String> params) {
		try {
			List<String> codeIdList = JsonUtil.decodeFromStringToList(params.get("codeIds"), String.class);
			// The result maps each requested code id to an integer count from the domain.
			Map<String, Integer> result = getCodeLibDomain().getCodesRefCount(codeIdList);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.CODE_LIBRARY, checkLicence = true)
	public byte[] queryCodeFullPath(Map<String, String> params) {
		try {
			String displayName = params.get("displayName");

			// The full path is found in two steps: first the code is looked up by display name,
			// then its id is used for the path query.
			CodeVO codeVO = getCodeLibDomain().queryCodeByName(displayName);
			// An unknown display name is not an error; it yields a success payload holding an
			// empty string.
			if (codeVO == null) {
				return ResponseUtil.output(new ResponseSuccessWrap(""));
			}

			String fullPath = getCodeLibDomain().queryCodeFullPath(codeVO.getId());
			return ResponseUtil.output(new ResponseSuccessWrap(fullPath));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
}
