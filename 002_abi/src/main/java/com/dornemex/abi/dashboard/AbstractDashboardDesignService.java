/*
 * Dashboard design endpoints built on the common base: it implements model loading and saving, and
 * adds chart schema load and save for two scenes, square and longer, plus copying a reference into
 * a cache. A design domain and a publish domain are created lazily from the inherited context,
 * transaction, executor and schedule engine fields, so those must be set before the first call. As
 * in the base, results are wrapped and serialized, while exceptions thrown inside each try become
 * error output.
 */
package com.dornemex.abi.dashboard;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.ModelJsonDecoder;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 仪表盘设计 Service
 *
 */
public abstract class AbstractDashboardDesignService extends AbstractCommonDsbDesignService {

	private static final String PARAM_MODEL = "model";
	protected DashboardDesignDomain dashboardDesignDomain;
	protected CommonPublishDomain commonPublishDomain;

	/**
	 * Built once from the inherited fields; a later setter call does not reach this instance.
	 */
	protected DashboardDesignDomain getDashboardDesignDomain() {
		if (dashboardDesignDomain == null) {
			dashboardDesignDomain = new DashboardDesignDomain(userContext, tx, dbExecutor, scheduleEngine);
		}
		return dashboardDesignDomain;
	}

	/**
	 * Receives no schedule engine, unlike the design domain.
	 */
	protected CommonPublishDomain getCommonPublishDomain() {
		if (commonPublishDomain == null) {
			commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
		}
		return commonPublishDomain;
	}

    /**
     * 获取仪表盘模板.
     * 
     * @param params 请求参数
     *            dsbId 仪表盘Id
     * @return
     */
    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "dsbId")
    public final byte[] loadModel(Map<String, String> params) {
        String dsbId = params.get("dsbId");
        try {
            DashboardModel dashboard = getDashboardDesignDomain().loadModelForDesign(dsbId);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(dashboard);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "dsbId")
    public final byte[] saveModel(Map<String, String> params) {
        String dsbModel = params.get(PARAM_MODEL);
        String dsbId = params.get("dsbId");
        // Decoding runs before the try, so an exception from ModelJsonDecoder.decode leaves the
        // method instead of becoming an error response.
        DashboardModel model = ModelJsonDecoder.decode(dsbModel);

        try {
            // Saves the dashboard together with its references in one domain call and answers TRUE
            // once it returns.
            getDashboardDesignDomain().saveDsbAndReferences(dsbId, model);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

	/**
	 * 获取图表详情
	 * 
	 * @param params
	 *            请求参数
	 *            ref 图表引用信息
	 *            dashboardUniqueId 仪表盘id
	 *            editSchema 是否是编辑流程
	 * @return
	 */
	@CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "dashboardUniqueId")
	public final byte[] squareLoadSchema(Map<String, String> params) {
		String jsonRef = params.get("ref");
		String dsbId = params.get("dashboardUniqueId");
		String editSchema = params.get("editSchema");
		// The ref JSON is decoded outside the try, so a decode exception propagates to the caller.
		ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
		Map<String, Object> result = new HashMap<>();
		try {
			ModelBook modelBook = getDashboardDesignDomain().loadSchema(referenceMap, dsbId, editSchema);
			result.put("model", modelBook);

			// Publish operations are looked up for the reference target. The reply takes the shape
			// {model: book, operation: {operation: ops, scene: square}}.
			Map<String, Integer> publishOperMap = getCommonPublishDomain()
					.loadPublishOperList(referenceMap.getRefToId(), null, true, false);
            Map<String, Object> publishOperMapResult = new HashMap<>(4);
            publishOperMapResult.put("operation", publishOperMap);
            publishOperMapResult.put("scene", "square");
			result.put("operation", publishOperMapResult);

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 保存图表详情
	 * 
	 * @param params
	 *            请求参数
	 *            ref 图表引用信息
	 *            model 图表模型
	 * @return
	 */
	@CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "dashboardUniqueId")
	public final byte[] squareSaveSchema(Map<String, String> params) {
		String jsonRef = params.get("ref");
		String jsonModelBook = params.get("model");
		ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
		// Fully qualified because the simple name ModelJsonDecoder is already imported from the
		// dashboard model package. This one yields a ModelBook rather than a DashboardModel.
		ModelBook modelBook = com.dornemex.abi.core.model.ModelJsonDecoder.decode(jsonModelBook);
		try {
			getDashboardDesignDomain().saveSchema(referenceMap, modelBook);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 获取图表详情
	 * 
	 * @param params
	 *            请求参数
	 *            ref 图表引用信息
	 *            dashboardUniqueId 仪表盘id
	 *            editSchema 是否是编辑流程
	 * @return
	 */
	@CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "dashboardUniqueId")
	public final byte[] longerLoadSchema(Map<String, String> params) {
		String jsonRef = params.get("ref");
		String dsbId = params.get("dashboardUniqueId");
		String editSchema = params.get("editSchema");
		ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
		Map<String, Object> result = new HashMap<>();
		try {
			ModelBook modelBook = getDashboardDesignDomain().loadSchema(referenceMap, dsbId, editSchema);
			result.put("model", modelBook);
			Map<String, Object> publishOperMapResult = new HashMap<>(4);
            publishOperMapResult.put("operation", getCommonPublishDomain()
                    .loadPublishOperList(referenceMap.getRefToId(), null, true, false));
            // Same reply shape as squareLoadSchema, except that scene is longer.
            publishOperMapResult.put("scene", "longer");
            result.put("operation", publishOperMapResult);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 保存图表详情
	 * 
	 * @param params
	 *            请求参数
	 *            ref 图表引用信息
	 *            model 图表模型
	 * @return
	 */
	@CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "dashboardUniqueId")
	public final byte[] longerSaveSchema(Map<String, String> params) {
		String jsonRef = params.get("ref");
		String jsonModelBook = params.get("model");
		ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
		ModelBook modelBook = com.dornemex.abi.core.model.ModelJsonDecoder.decode(jsonModelBook);
		try {
			// Identical to squareSaveSchema; both scenes save through the same domain call.
			getDashboardDesignDomain().saveSchema(referenceMap, modelBook);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 获取拷贝可添加的引用组件信息
	 */
	public byte[] getCopyReferenceMap(Map<String, String> params) {
		String refTypeStr = params.get("refType");
		// Converted before the try, so an exception from fromPersistance is not turned into an
		// error response.
		RefTypeEnum refType = RefTypeEnum.fromPersistance(refTypeStr);
		try {
			Map<String, Object> result = getDsbDesignDomain().getReferenceMap(params, refType);
			// The cast requires a ReferenceMap under ref; any other type throws
			// ClassCastException, which is returned as an error. The reference map is fetched
			// first because the copy step needs it.
			ReferenceMap refMap = (ReferenceMap) result.get("ref");
			getDashboardDesignDomain().copyOuterRefAndSchemaToCache(refMap, params);
			// The copy call returns nothing used here; the client receives the reference map
			// result.
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

}
