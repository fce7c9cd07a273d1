/*
 * Serves access-analysis queries and an Excel export, each returning a serialized byte-array
 * response. Each public method reads string entries from the params map and turns them into typed
 * values: epoch-millisecond times shifted by the timeZone entry, integer paging values and
 * JSON-decoded lists. It then hands them to one AccessAnalysisDomain, built on first use, and
 * wraps the result in ResponseSuccessWrap for ResponseUtil. Any exception is serialized through
 * ResponseUtil instead, so callers always get bytes back. The four setters must run before the
 * first domain access, because the domain receives the collaborators only when it is constructed.
 */
package com.dornemex.abi.manage.accessanalysis;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.permission.CheckMethodMenuPermission;
import com.dornemex.abi.common.permission.MenuTypeEnum;
import com.dornemex.abi.manage.accessanalysis.domain.AccessAnalysisDomain;
import com.dornemex.abi.manage.accessanalysis.model.AccessAnalysisPaginationVo;
import com.dornemex.abi.manage.accessanalysis.model.SelectIdType;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AccessAnalysisService implements IDBAccessable,
		IUserContextable, IScheduleEngineable {

	/**
	 * Database executor handed to the domain when it is built; a value set after that reaches only
	 * this field.
	 */
	private IDBExecutor dbExecutor;

	/**
	 * Transaction management passed into the domain at construction.
	 */
	private ITransactionManagement tx;

	/**
	 * Context of the calling user, forwarded to the domain when the domain is first created.
	 */
	private UserContext userContext;

	/**
	 * Schedule engine forwarded to the domain at construction.
	 */
	private IScheduleEngine scheduleEngine;

	/**
	 * Cached domain; stays null until the first call to getAccessAnalysisDomain.
	 */
	private AccessAnalysisDomain accessAnalysisDomain;

	@Override
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	@Override
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	@Override
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public void setScheduleEngine(IScheduleEngine scheduleEngine) {
		this.scheduleEngine = scheduleEngine;
	}

	/**
	 * Builds the domain once from the four collaborators held at that moment and returns the same
	 * instance afterwards, so a later setter call does not change the cached domain.
	 */
	public AccessAnalysisDomain getAccessAnalysisDomain() {
		if (accessAnalysisDomain == null) {
			accessAnalysisDomain = new AccessAnalysisDomain(dbExecutor, tx,
					userContext, scheduleEngine);
		}

		return accessAnalysisDomain;
	}

	/**
	 * Expects userIds as a JSON array of strings, startTime and endTime as epoch milliseconds,
	 * field and order for sorting, and targetPage and pageSize as integers; for example a params
	 * map without pageSize makes Integer.parseInt(null) throw NumberFormatException, which the
	 * catch turns into an error response.
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_ACCESS_ANALYSIS, checkLicence = true)
	public byte[] getNumberOfOperationsByAggUser(Map<String, String> params) {
		// All parsing sits inside the try, so a malformed or absent entry becomes an error
		// response rather than an exception thrown to the caller.
		try {
			String userIds = params.get("userIds");
			List<String> userIdList = JsonUtil.decodeFromStringToList(userIds,
					String.class);
			// Both bounds are converted with the same timeZone entry, so the start and end of the
			// range stay consistent with each other.
			Date startTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("startTime"))));
			Date endTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("endTime"))));
			String field = params.get("field");
			String order = params.get("order");
			Integer targetPage = Integer.parseInt(params.get("targetPage"));
			Integer pageSize = Integer.parseInt(params.get("pageSize"));

			AccessAnalysisPaginationVo accessAnalysisPaginationVo = this
					.getAccessAnalysisDomain().getNumberOfOperationsByAggUser(
							userIdList, startTime, endTime, field, order,
							targetPage, pageSize);

			// The pagination result is wrapped as the success payload; the catch below produces
			// the failure form through the same ResponseUtil.output.
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					accessAnalysisPaginationVo);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Same parameter handling as the aggregated-user query, but takes a single plain userId string
	 * instead of a JSON list.
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_ACCESS_ANALYSIS, checkLicence = true)
	public byte[] getNumberOfOperationsBySingleUserAggPublish(
			Map<String, String> params) {
		try {
			String userId = params.get("userId");
			Date startTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("startTime"))));
			Date endTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("endTime"))));
			String field = params.get("field");
			String order = params.get("order");
			Integer targetPage = Integer.parseInt(params.get("targetPage"));
			Integer pageSize = Integer.parseInt(params.get("pageSize"));

			AccessAnalysisPaginationVo accessAnalysisPaginationVo = this
					.getAccessAnalysisDomain()
					.getNumberOfOperationsBySingleUserAggPublish(userId,
							startTime, endTime, field, order, targetPage,
							pageSize);

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					accessAnalysisPaginationVo);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Narrows the single-user query with an operationType string passed through unchanged; the
	 * time range and paging are parsed the same way as in the other queries.
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_ACCESS_ANALYSIS, checkLicence = true)
	public byte[] getOperationRecordBySingleUserAndOperationType(
			Map<String, String> params) {
		try {
			String userId = params.get("userId");
			String operationType = params.get("operationType");
			Date startTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("startTime"))));
			Date endTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("endTime"))));
			String field = params.get("field");
			String order = params.get("order");
			Integer targetPage = Integer.parseInt(params.get("targetPage"));
			Integer pageSize = Integer.parseInt(params.get("pageSize"));

			AccessAnalysisPaginationVo accessAnalysisPaginationVo = this
					.getAccessAnalysisDomain()
					.getOperationRecordBySingleUserAndOperationType(userId,
							operationType, startTime, endTime, field, order,
							targetPage, pageSize);

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					accessAnalysisPaginationVo);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * selectedValue is decoded as a JSON list of SelectIdType, and userIds as a JSON list of
	 * strings. spaceType and spaceName are passed through as raw strings, and their absence is not
	 * checked here.
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_ACCESS_ANALYSIS, checkLicence = true)
	public byte[] getNumberOfOperationsByAggPublish(Map<String, String> params) {
		try {
			// A missing selectedValue reaches the JSON decoder as null, and whatever that call
			// throws is caught below.
			String selectedValue = params.get("selectedValue");
			List<SelectIdType> selectedValues = JsonUtil
					.decodeFromStringToList(selectedValue, SelectIdType.class);
			Date startTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("startTime"))));
			Date endTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("endTime"))));
			String field = params.get("field");
			String order = params.get("order");
			Integer targetPage = Integer.parseInt(params.get("targetPage"));
			Integer pageSize = Integer.parseInt(params.get("pageSize"));
			String spaceType = params.get("spaceType");
			String spaceName = params.get("spaceName");
			// Decoded straight from the map without an intermediate variable, unlike the userIds
			// handling in the aggregated-user query.
			List<String> userIds = JsonUtil.decodeFromStringToList(
					params.get("userIds"), String.class);
			AccessAnalysisPaginationVo accessAnalysisPaginationVo = this
					.getAccessAnalysisDomain().getNumberOfOperationsByAggPublish(
							selectedValues, startTime, endTime, field, order,
							targetPage, pageSize, spaceType, spaceName, userIds);

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					accessAnalysisPaginationVo);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Identifies a single item by both id and pubPath, and passes both to the domain together with
	 * the shared time and paging values.
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_ACCESS_ANALYSIS, checkLicence = true)
	public byte[] getNumberOfOperationsBySinglePublishAggUser(
			Map<String, String> params) {
		try {
			String id = params.get("id");
			String pubPath = params.get("pubPath");
			Date startTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("startTime"))));
			Date endTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("endTime"))));
			String field = params.get("field");
			String order = params.get("order");
			Integer targetPage = Integer.parseInt(params.get("targetPage"));
			Integer pageSize = Integer.parseInt(params.get("pageSize"));

			AccessAnalysisPaginationVo accessAnalysisPaginationVo = this
					.getAccessAnalysisDomain()
					.getNumberOfOperationsBySinglePublishAggUser(id, pubPath,
							startTime, endTime, field, order, targetPage,
							pageSize);

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					accessAnalysisPaginationVo);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Combines the single-item key (id, pubPath) with an operationType filter; the argument order
	 * passed to the domain is id, pubPath, operationType, then the time range and paging.
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_ACCESS_ANALYSIS, checkLicence = true)
	public byte[] getOperationRecordBySinglePublishAndOperationType(
			Map<String, String> params) {
		try {
			String id = params.get("id");
			String pubPath = params.get("pubPath");
			String operationType = params.get("operationType");
			Date startTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("startTime"))));
			Date endTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("endTime"))));
			String field = params.get("field");
			String order = params.get("order");
			Integer targetPage = Integer.parseInt(params.get("targetPage"));
			Integer pageSize = Integer.parseInt(params.get("pageSize"));

			AccessAnalysisPaginationVo accessAnalysisPaginationVo = this
					.getAccessAnalysisDomain()
					.getOperationRecordBySinglePublishAndOperationType(id,
							pubPath, operationType, startTime, endTime, field,
							order, targetPage, pageSize);

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					accessAnalysisPaginationVo);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Takes the widest filter set: id, pubPath, userId and operationType together with the shared
	 * time range and paging values.
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_ACCESS_ANALYSIS, checkLicence = true)
	public byte[] getOperationRecordByUserAndPublish(Map<String, String> params) {
		try {
			String id = params.get("id");
			String pubPath = params.get("pubPath");
			String userId = params.get("userId");
			String operationType = params.get("operationType");
			Date startTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("startTime"))));
			Date endTime = IntegratedHelper.convertToTimeZoneDate(
					params.get("timeZone"),
					new Date(Long.parseLong(params.get("endTime"))));
			String field = params.get("field");
			String order = params.get("order");
			Integer targetPage = Integer.parseInt(params.get("targetPage"));
			Integer pageSize = Integer.parseInt(params.get("pageSize"));

			AccessAnalysisPaginationVo accessAnalysisPaginationVo = this
					.getAccessAnalysisDomain().getOperationRecordByUserAndPublish(
							id, pubPath, userId, operationType, startTime,
							endTime, field, order, targetPage, pageSize);

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					accessAnalysisPaginationVo);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Unlike the queries, passes the whole params map unparsed to the domain, so any parsing and
	 * validation for the export happens there; the returned string is a download file name.
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_ACCESS_ANALYSIS, checkLicence = true)
	public byte[] exportExcel(Map<String, String> params) {
		try {
			String downLoadFileName = this.getAccessAnalysisDomain()
					.exportExcel(params);

			// The success payload here is just the file name string, not a pagination object.
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					downLoadFileName);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Carries no CheckMethodMenuPermission annotation, unlike every other public query in the
	 * class. It ignores params and wraps whatever the domain's checkPermission returns.
	 */
	public byte[] checkPermission(Map<String, String> params) {
		try {
			return ResponseUtil.output(new ResponseSuccessWrap(this
					.getAccessAnalysisDomain().checkPermission()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
}
