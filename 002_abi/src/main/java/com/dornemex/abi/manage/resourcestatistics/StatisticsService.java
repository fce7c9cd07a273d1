/*
 * Serves the resource usage statistics endpoints. Each public query or export method turns its
 * string request map into a ResourceQueryParam with createResourceQueryParam, passes it to a
 * StatisticsDomain, wraps the result in ResponseSuccessWrap and returns the bytes from
 * ResponseUtil.output. The four setters inject the database executor, transaction manager, user
 * context and schedule engine. The domain is built from them on first use, so they must be set
 * before any endpoint runs. Every endpoint returns ResponseUtil.output(e) for any exception
 * instead of throwing it.
 */
package com.dornemex.abi.manage.resourcestatistics;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.permission.CheckMethodMenuPermission;
import com.dornemex.abi.common.permission.MenuTypeEnum;
import com.dornemex.abi.manage.resourcestatistics.domain.StatisticsDomain;
import com.dornemex.abi.manage.resourcestatistics.model.ResourceColumnEnum;
import com.dornemex.abi.manage.resourcestatistics.model.ResourceDetailModel;
import com.dornemex.abi.manage.resourcestatistics.model.ResourceQueryParam;
import com.dornemex.abi.manage.resourcestatistics.model.StatisticsField;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StatisticsService implements IDBAccessable, IUserContextable, IScheduleEngineable {

	private IDBExecutor dbExecutor;
	private ITransactionManagement tx;
	private UserContext userContext;
	/**
	 * Stays null until getStatisticsDomain first runs, then holds the one domain built from the
	 * collaborators set at that moment.
	 */
	private StatisticsDomain statisticsDomain; //用到时才生成
	private IScheduleEngine scheduleEngine;
	
	/**
	 * Uses pageSize 20, targetPage 1 and order DESC when the request omits them. The userIds entry
	 * becomes the space id list. The order and field values go through JsonUtil decoding, while
	 * spaceName, resourceName, type and spaceType are read as raw strings.
	 */
	public static ResourceQueryParam createResourceQueryParam(Map<String, String> params) {
		ResourceQueryParam queryParam = new ResourceQueryParam();
		// A present but non-numeric pageSize or targetPage makes Integer.parseInt throw
		// NumberFormatException, which each endpoint's catch turns into an error response.
		queryParam.setPageSize(Integer.parseInt(params.getOrDefault("pageSize","20")))
				.setTargetPage(Integer.parseInt(params.getOrDefault("targetPage", "1")))
				.setSpaceIds(JsonUtil.decodeFromStringToList(params.get("userIds"),String.class))
				.setOrderField(StatisticsField.getOrDefault(JsonUtil.decodeFromString(params.get("field"),String.class), StatisticsField.SUBJECTNUM))
				.setSpaceName(params.get("spaceName"))
				.setResourceName(params.get("resourceName"))
				.setType(ResourceColumnEnum.getOrDefault(params.get("type"),null))
				.setOrder("DESC");
		// Only a case-insensitive "ASC" changes the order. For example "asc" gives ASC, while
		// "up", null or a missing entry keep DESC.
		String order = JsonUtil.decodeFromString(params.get("order"), String.class);
		if("ASC".equalsIgnoreCase(order)){
			queryParam.setOrder("ASC");
		}
		// Replaces a missing id list with an empty ArrayList, so the dialog endpoints'
		// getSpaceIds().add(...) always has a list to add to.
		if(queryParam.getSpaceIds()==null) {
			queryParam.setSpaceIds(new ArrayList<>());
		}
		// A missing or empty typeList leaves the type list unset. Otherwise each entry is mapped
		// through ResourceColumnEnum.getOrDefault with allType as the fallback, so unresolved
		// entries are not dropped.
		List<String> typeList = JsonUtil.decodeFromStringToList(params.get("typeList"), String.class);
		if (CollectionUtils.isNotEmpty(typeList)) {
			queryParam.setTypeList(typeList.stream().map(t -> ResourceColumnEnum.getOrDefault(t, ResourceColumnEnum.allType)).collect(Collectors.toList()));
		}
		// spaceType is optional and is set only when present. A non-numeric value throws
		// NumberFormatException.
		String spaceType = params.get("spaceType");
		if(spaceType!=null){
			queryParam.setSpaceType(Integer.parseInt(spaceType));
		}
		return queryParam;
	}
	
	@Override
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;		
	}

	@Override
	public void setTx(ITransactionManagement t) {
		this.tx = t;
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
	 * Not synchronized, and the collaborators are captured when the domain is created. A setter
	 * called after the first call does not reach the existing domain.
	 */
	public StatisticsDomain getStatisticsDomain() {
		if (this.statisticsDomain == null) {
			this.statisticsDomain = new StatisticsDomain(dbExecutor, tx, userContext, scheduleEngine);
		}
		return statisticsDomain;
	}

	//资源使用统计：列表数据
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_RESOURCE_STATISTICS, checkLicence = true)
	public byte[] queryResourceStatistics(Map<String, String> params) {
		// Parsing errors from createResourceQueryParam land in this catch too, so a bad request
		// yields an error payload, not an exception.
		try{
			ResourceQueryParam queryParam = createResourceQueryParam(params);
			Map<String, Object> statisticsVOs = this.getStatisticsDomain().queryResourceStatistics(queryParam);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(statisticsVOs);
			return ResponseUtil.output(wrap);
		}catch (Exception e){
			return ResponseUtil.output(e);
		}
	}
	//资源使用情况统计：表格底部数据
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_RESOURCE_STATISTICS, checkLicence = true)
	public byte[] queryResourceStatisticsDetail(Map<String, String> params) {
		try{
			ResourceQueryParam queryParam = createResourceQueryParam(params);
			// Uses the same query parameters as the list endpoint but asks the domain for the
			// table-footer data.
			Map<String, Object> statisticsVOs = this.getStatisticsDomain().queryResourceStatisticsDetail(queryParam);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(statisticsVOs);
			return ResponseUtil.output(wrap);
		}catch (Exception e){
			return ResponseUtil.output(e);
		}
	}
	
	//资产使用统计：导出excel
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_RESOURCE_STATISTICS, checkLicence = true)
	public byte[] exportExcel(Map<String, String> params) {
		try{
			ResourceQueryParam queryParam = createResourceQueryParam(params);
			// The domain receives both the raw params and the parsed query. Only the returned file
			// name is wrapped for the client.
			String filename = this.getStatisticsDomain().exportExcel(params,queryParam);
			return ResponseUtil.output(new ResponseSuccessWrap(filename));
		}catch (Exception e){
			return ResponseUtil.output(e);
		}
	}
	
	//资产使用情况统计：导出底部excel
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_RESOURCE_STATISTICS, checkLicence = true)
	public byte[] exportDetailExcel(Map<String, String> params) {
		try{
			ResourceQueryParam queryParam = createResourceQueryParam(params);
			// Mirrors exportExcel but calls the domain's footer export.
			String filename = this.getStatisticsDomain().exportDetailExcel(params,queryParam);
			return ResponseUtil.output(new ResponseSuccessWrap(filename));
		}catch (Exception e){
			return ResponseUtil.output(e);
		}
	}

	//个人空间使用情况分析：业务主题或仪表板明细dialog数据
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_RESOURCE_STATISTICS, checkLicence = true)
	public byte[] querySubOrDSB(Map<String, String> params) {
		try{
			// total is mandatory here. If it is missing, Integer.parseInt(null) throws
			// NumberFormatException and the caller gets the error response.
			Integer total = Integer.parseInt(params.get("total"));
			ResourceQueryParam resourceQueryParam = createResourceQueryParam(params);
			// Appends spaceId, or the current user's id when spaceId is absent, to any ids from
			// userIds. For example, with neither userIds nor spaceId the list becomes [current
			// user id].
			resourceQueryParam.getSpaceIds().add(params.getOrDefault("spaceId",userContext.getUserId()));
			List<ResourceDetailModel> models = this.getStatisticsDomain().querySubjectOrDSBDetail(resourceQueryParam,total);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(models);
			return ResponseUtil.output(wrap);
		}catch (Exception e){
			return ResponseUtil.output(e);
		}
	}
	
	//个人空间使用情况分析：发布明细dialog数据
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_RESOURCE_STATISTICS, checkLicence = true)
	public byte[] queryPublishDetail(Map<String, String> params) {
		try{
			Integer total = Integer.parseInt(params.get("total"));
			ResourceQueryParam resourceQueryParam = createResourceQueryParam(params);
			// Same space-id rule as querySubOrDSB, so the publish detail defaults to the caller's
			// own space.
			resourceQueryParam.getSpaceIds().add(params.getOrDefault("spaceId",userContext.getUserId()));
			List<ResourceDetailModel> models = this.getStatisticsDomain().queryPublishDetail(resourceQueryParam,total);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(models);
			return ResponseUtil.output(wrap);
		}catch (Exception e){
			return ResponseUtil.output(e);
		}
	}
	
	//个人空间使用情况分析：推送明细dialog数据
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_RESOURCE_STATISTICS, checkLicence = true)
	public byte[] queryPushDetail(Map<String, String> params) {
		try{
			Integer total = Integer.parseInt(params.get("total"));
			ResourceQueryParam resourceQueryParam = createResourceQueryParam(params);
			// Same space-id rule; only the domain call differs.
			resourceQueryParam.getSpaceIds().add(params.getOrDefault("spaceId",userContext.getUserId()));
			List<ResourceDetailModel> models = this.getStatisticsDomain().queryPushDetail(resourceQueryParam,total);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(models);
			return ResponseUtil.output(wrap);
		}catch (Exception e){
			return ResponseUtil.output(e);
		}
	}
	
	//个人空间使用情况分析：模型总数明细dialog数据
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_RESOURCE_STATISTICS, checkLicence = true)
	public byte[] queryTotalModelDetail(Map<String, String> params) {
		try{
			Integer total = Integer.parseInt(params.get("total"));
			ResourceQueryParam resourceQueryParam = createResourceQueryParam(params);
			// Same space-id rule, here for the total-model detail.
			resourceQueryParam.getSpaceIds().add(params.getOrDefault("spaceId",userContext.getUserId()));
			List<ResourceDetailModel> models = this.getStatisticsDomain().queryTotalModelDetail(resourceQueryParam,total);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(models);
			return ResponseUtil.output(wrap);
		}catch (Exception e){
			return ResponseUtil.output(e);
		}
	}
	
	//导出各个dialog表中的数据
	@CheckMethodMenuPermission(type = MenuTypeEnum.QING_RESOURCE_STATISTICS, checkLicence = true)
	public byte[] exportDialogExcel(Map<String, String> params) {
		try{
			Integer total = Integer.parseInt(params.get("total"));
			// The cast is unchecked. The decoded map is passed to the domain as the export's
			// header mapping without any check of its entries.
			Map<String,String> tableHead = (Map<String,String>)JsonUtil.decodeFromString(params.get("tableHead"), Map.class);
			ResourceQueryParam resourceQueryParam = createResourceQueryParam(params);
			// Adds the target space the same way as the dialog query endpoints, so the export
			// covers the same rows the dialog showed.
			resourceQueryParam.getSpaceIds().add(params.getOrDefault("spaceId",userContext.getUserId()));
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(this.getStatisticsDomain().exportDialogExcel(resourceQueryParam,total,tableHead));
			return ResponseUtil.output(wrap);
		}catch (Exception e){
			return ResponseUtil.output(e);
		}
	}
}
