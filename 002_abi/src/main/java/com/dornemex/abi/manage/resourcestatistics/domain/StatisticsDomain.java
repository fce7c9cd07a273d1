/*
 * Serves resource statistics: paged summary rows, paged detail rows with optional in-memory
 * filtering by name and type, per-kind detail queries for a dialog, and Excel exports of each.
 * Every query goes through one StatisticsDao, created on first use from the executor, transaction,
 * user context and schedule engine given to the constructor. The three exporters share one flow:
 * build the workbook, check there are rows, split them into sheets of 300000 rows written in
 * chunks of 50000, then finish. In that flow the exporter is closed with whatever exception
 * occurred, and runtime failures during writing reach the caller as IOException.
 */
package com.dornemex.abi.manage.resourcestatistics.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.manage.resourcestatistics.dao.StatisticsDao;
import com.dornemex.abi.manage.resourcestatistics.model.ResourceColumnEnum;
import com.dornemex.abi.manage.resourcestatistics.model.ResourceDetailModel;
import com.dornemex.abi.manage.resourcestatistics.model.ResourceQueryParam;
import com.dornemex.abi.manage.resourcestatistics.model.StatisticsField;
import com.dornemex.abi.manage.resourcestatistics.model.StatisticsVO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.ExcelExportUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;

public class StatisticsDomain {

    private UserContext userContext;
    private IDBExecutor dbExecutor;
    /**
     * Not set by the constructor; it stays null until getStatisticsDao runs, so other code should
     * go through that getter.
     */
    private StatisticsDao statisticsDao;
    private ITransactionManagement tx;
    private IScheduleEngine scheduleEngine;

    public StatisticsDomain(IDBExecutor dbExecutor,
                            ITransactionManagement tx,
                            UserContext userContext,
                            IScheduleEngine scheduleEngine) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * Creates the DAO on the first call and returns that same instance afterwards, so every query
     * in this object shares one DAO.
     */
    public StatisticsDao getStatisticsDao() {
        if (statisticsDao == null) {
            statisticsDao = new StatisticsDao(dbExecutor, tx, userContext, scheduleEngine);
        }
        return statisticsDao;
    }

    /**
     * Counts the matching rows first so PaginationUtil can correct the requested page and size.
     * Rows are fetched only when the total is positive; otherwise "statisticsVo" holds an empty
     * list.
     */
    public Map<String, Object> queryResourceStatistics(ResourceQueryParam queryParam) throws
            AbstractIntegratedException, SQLException {


        List<StatisticsVO> statisticsVOS = new ArrayList<>(10);
        Integer resourceCount = getStatisticsDao().countSpaceByIds(queryParam);

        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(resourceCount,
                queryParam.getTargetPage(), queryParam.getPageSize());
        if (requestData.getTotalRow() > 0) {
            // Uses the corrected page and size, not the raw parameters; page 3 with size 20 gives
            // offset 40.
            Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
            statisticsVOS = getStatisticsDao().querySpaceResourcesByIds(queryParam, offset,
                    requestData.getPageSize());
        }

        Map<String, Object> dataMap = new HashMap<>();
        // The reported page and size are the corrected values, which can differ from what the
        // caller sent.
        dataMap.put("totalRow", requestData.getTotalRow());
        dataMap.put("currentPage", requestData.getTargetPage());
        dataMap.put("pageSize", requestData.getPageSize());
        dataMap.put("statisticsVo", statisticsVOS);

        return dataMap;
    }

    /**
     * Has two paths: with no name and no type filter, counting and paging happen in the DAO;
     * otherwise all rows are loaded, filtered here, and paged with a stream.
     */
    public Map<String, Object> queryResourceStatisticsDetail(ResourceQueryParam queryParam) throws
            AbstractIntegratedException, SQLException {


        List<ResourceDetailModel> resourceDetail = null;
        int resourceCount = 0;
        int offset = 0;
        if (queryParam.getTargetPage() != null && queryParam.getPageSize() != null) {
            // A page below 1 is clamped to offset 0, and a missing page or size also leaves offset
            // 0; page 3 with size 10 gives offset 20.
            offset = Math.max(queryParam.getTargetPage() - 1, 0) * queryParam.getPageSize();
        }
        // 如果有名字或者类型的存在，则需要进行筛选(先全部查询结果，再内存内筛选)
        if (!StringUtils.isNotEmpty(queryParam.getResourceName()) && queryParam.getType() == null) {
            // This path runs only when the name is empty and the type is null; the page size is
            // passed to the DAO as is, including null.
            resourceCount = getStatisticsDao().countAllTypeDetail(queryParam);
            // When the offset is at or past the count, resourceDetail stays null, so
            // "statisticsVoDetail" is null rather than an empty list.
            if (offset >= 0 && offset < resourceCount) {
                resourceDetail = getStatisticsDao().queryAllTypeDetail(queryParam, offset,
                        queryParam.getPageSize());
            }
        } else {
            // Null offset and limit load every row; iterator.remove then drops non-matching rows
            // in place, so the DAO's list must allow removal.
            List<ResourceDetailModel> allResourceDetail = getStatisticsDao().queryAllTypeDetail(
                    queryParam, null, null);
            Iterator<ResourceDetailModel> iterator = allResourceDetail.iterator();
            while (iterator.hasNext()) {
                ResourceDetailModel detail = iterator.next();
                if (!isModelTypeEqualOrNameLike(detail, queryParam.getResourceName(),
                        queryParam.getType())) {
                    iterator.remove();
                }
            }
            // The count is taken after filtering, so totalRow is the number of matching rows.
            resourceCount = allResourceDetail.size();
            resourceDetail = allResourceDetail;
            // With 45 matches, page 5 and size 10, the offset is 40, so the stream skips 40 rows
            // and keeps 5. A null page size, as set by exportDetailExcel, returns the whole
            // filtered list.
            if (offset >= 0 && offset < resourceCount && queryParam.getPageSize() != null) {
                resourceDetail = allResourceDetail.stream().skip(offset)
                        .limit(queryParam.getPageSize()).collect(Collectors.toList());
            }
        }


        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("totalRow", resourceCount);
        // Unlike queryResourceStatistics, the raw page and size are echoed back without
        // correction.
        dataMap.put("currentPage", queryParam.getTargetPage());
        dataMap.put("pageSize", queryParam.getPageSize());
        dataMap.put("statisticsVoDetail", resourceDetail);

        return dataMap;
    }

    /**
     * params must carry "tableHead" as a JSON list of headers and "headKeyMap" as a JSON map from
     * header to field key.
     */
    public String exportExcel(Map<String, String> params, ResourceQueryParam queryParam)
            throws AbstractIntegratedException, SQLException, IOException {

        final List<String> tableHeads = JsonUtil.decodeFromStringToList(params.get("tableHead"),
                String.class);
        Map<String, String> headAndFieldMapping = JsonUtil.decodeFromString(params.get("headKeyMap"),
                Map.class);
        ExcelExportUtil excelExportUtil = new ExcelExportUtil(tableHeads, headAndFieldMapping);
        try {
            // The finally below is not yet in effect here, so a failure to build the file closes
            // the exporter with the error before rethrowing it.
            excelExportUtil.buildExcelFile();
        } catch (IOException e) {
            excelExportUtil.close(e);
            throw e;
        }
        // Counts with the same query as the summary list. A null or non-positive count throws
        // before the write loop, outside the try, so this exception is not wrapped into
        // IOException.
        Integer total = getStatisticsDao().countSpaceByIds(queryParam);
        if (total == null || total <= 0) {
            throw new RuntimeException(Messages.getMLS("dataEmpty", "没有数据可供导出",
                    Messages.ProjectName.ABI_THEME));
        }
        //sheet总数
        int sheetNum =
                total % 300000 == 0
                        ? total / 300000
                        : total / 300000 + 1;
        //每个sheet需要写的次数
        int writeNumPerSheet = 6;
        //最后一个sheet写的总数
        int writeNumLastSheet =
                total - (sheetNum - 1) * 300000;
        //如果最后一个sheet是写满的，则要判断最后一个sheet是多少次写满，如果没有写满,则需要多写一次
        int writeNumPerLastSheet = writeNumLastSheet % 50000 == 0
                ? writeNumLastSheet / 50000
                : writeNumLastSheet / 50000 + 1;
        // For example, a total of 650000 gives 3 sheets; the last sheet holds 50000 rows, so it
        // needs one write, and the first two need 6 writes each. A total of 120001 gives 1 sheet
        // with 3 writes: [0,50000), [50000,100000) and [100000,120001).
        Exception e = null;
        try {
            for (int i = 0; i < sheetNum; i++) {
                Sheet sheet = excelExportUtil.buildExcelSheet();
                //如果是最后一个sheet，则需要进行特殊处理
                int writeNum = i == sheetNum - 1 ? writeNumPerLastSheet : writeNumPerSheet;
                // The end bound for the last chunk of this sheet: the grand total on the last
                // sheet, and the sheet boundary on the others.
                int endEndNum =
                        i == sheetNum - 1 ? total : (i + 1) * 300000;
                for (int j = 0; j < writeNum; j++) {
                    // Row positions are absolute across the whole export; for sheet 1 and chunk 2,
                    // startNum is 400000 and endNum is 450000.
                    int startNum = i * 300000
                            + j * 50000;
                    int endNum = j == writeNum - 1
                            ? endEndNum
                            : i * 300000
                            + (j + 1) * 50000;
                    // Each chunk comes back with its own totals row appended, so every 50000-row
                    // block in the file ends with a sum of that block only.
                    List<Map<String, String>> objectMaps = getObjectMaps(params, queryParam, startNum,
                            endNum);
                    //如果查不到指定范围内的数据，则跳出当前循环
                    if (objectMaps == null) {
                        break;
                    }
                    excelExportUtil.insertExportData(objectMaps, sheet);
                }
            }
            return excelExportUtil.finish();
        } catch (IOException ex) {
            e = ex;
            throw ex;
        } catch (RuntimeException ex) {
            e = ex;
            //为上层统一包裹为IOException
            throw new IOException(ex);
        } finally {
            // On success e is still null. SQLException is not caught by either catch, so it also
            // reaches close with e null and propagates unwrapped.
            excelExportUtil.close(e);
        }
    }

    /**
     * Loads the whole detail set into memory through queryResourceStatisticsDetail and slices it
     * into sheets here, instead of querying the DAO chunk by chunk.
     */
    public String exportDetailExcel(Map<String, String> params, ResourceQueryParam queryParam)
            throws AbstractIntegratedException, SQLException, IOException {

        final List<String> tableHeads = JsonUtil.decodeFromStringToList(params.get("tableHead"),
                String.class);
        Map<String, String> headAndFieldMapping = JsonUtil.decodeFromString(params.get("headKeyMap"),
                Map.class);
        //设置查询参数，使详细数据完整输出
        queryParam.setPageSize(null).setTargetPage(null);
        // The page and size on queryParam were just cleared, so offset is 0 and the filtered path
        // returns every matching row; the change stays on the caller's object.
        ExcelExportUtil excelExportUtil = new ExcelExportUtil(tableHeads, headAndFieldMapping);
        try {
            excelExportUtil.buildExcelFile();
        } catch (IOException e) {
            excelExportUtil.close(e);
            throw e;
        }
        // totalRow is stored as an autoboxed int by queryResourceStatisticsDetail, so the unboxing
        // cast below gets a value.
        Map<String, Object> detailDataMap = queryResourceStatisticsDetail(queryParam);
        int total = (Integer) detailDataMap.get("totalRow");
        List<ResourceDetailModel> dataList = (List<ResourceDetailModel>) detailDataMap
                .get("statisticsVoDetail");
        // Checked after the workbook is built and outside the try, so this exception is not
        // wrapped into IOException.
        if (total <= 0) {
            throw new RuntimeException(Messages.getMLS("dataEmpty", "没有数据可供导出",
                    Messages.ProjectName.ABI_THEME));
        }
        //总sheet数
        int sheetNum = (total + 300000 - 1) / 300000;
        //每个sheet需要写的次数
        int writeNumPerSheet = 6;
        Exception e = null;
        try {
            // index runs across all sheets and chunks. Each sheet gets 6 chunks of up to 50000
            // rows. With 70000 rows there is 1 sheet, whose chunks hold 50000 and 20000 rows
            // followed by four empty lists, and each empty list is still passed to
            // insertExportData.
            int index = 0;
            for (int i = 0; i < sheetNum; i++) {
                Sheet sheet = excelExportUtil.buildExcelSheet();
                for (int j = 0; j < writeNumPerSheet; j++) {
                    List<Map<String, String>> objectMaps = new ArrayList<>(
                            50000);
                    int k = 0;
                    while ((k < 50000) && (index < total)) {
                        // Reads dataList by position up to total, so the list must hold at least
                        // total entries. No totals row is added in this export.
                        objectMaps.add(dataList.get(index).toMap());
                        k++;
                        index++;
                    }
                    excelExportUtil.insertExportData(objectMaps, sheet);
                }
            }
            return excelExportUtil.finish();
        } catch (IOException ex) {
            e = ex;
            throw ex;
        } catch (RuntimeException ex) {
            e = ex;
            //为上层统一包裹为IOException
            throw new IOException(ex);
        } finally {
            excelExportUtil.close(e);
        }
    }

    /**
     * Fetches rows with offset startNum and limit endNum - startNum, turns each into a map, and
     * appends one localized "合计" row with the column sums of this chunk only.
     */
    public List<Map<String, String>> getObjectMaps(Map<String, String> params,
                                                   ResourceQueryParam queryParam, int startNum, int endNum)
            throws AbstractIntegratedException, SQLException {
        String param = JsonUtil.decodeFromString(params.get("field"),
                String.class);
        StatisticsField
                .getOrDefault(param, StatisticsField.SUBJECTNUM);
        List<StatisticsVO> arrStatisticsVO = getStatisticsDao().querySpaceResourcesByIds(queryParam,
                startNum, endNum - startNum);

        List<Map<String, String>> dataList = new ArrayList<>(2);
        // The five slots match the keys written below, in order: subjectNum, dsbNum, publishNum,
        // pushConfigNum and total. Two rows with subjectNum 3 and 4 give "7".
        int[] totalNum = new int[5];
        for (StatisticsVO statisticsVO : arrStatisticsVO) {
            totalNum[0] += statisticsVO.getSubjectNum();
            totalNum[1] += statisticsVO.getDsbNum();
            totalNum[2] += statisticsVO.getPublishNum();
            totalNum[3] += statisticsVO.getPushConfigNum();
            totalNum[4] += statisticsVO.getTotal();

            dataList.add(statisticsVO.toMap());
        }
        //excel 末尾添加合计报表
        Map<String, String> totalMap = new HashMap<>(5);
        // Only the label column and the five count columns are set on the totals row; other header
        // keys have no value there.
        totalMap.put("userAndName", Messages.getMLS("total", "合计", Messages.ProjectName.ABI_THEME));
        totalMap.put("subjectNum", String.valueOf(totalNum[0]));
        totalMap.put("dsbNum", String.valueOf(totalNum[1]));
        totalMap.put("publishNum", String.valueOf(totalNum[2]));
        totalMap.put("pushConfigNum", String.valueOf(totalNum[3]));
        totalMap.put("total", String.valueOf(totalNum[4]));

        dataList.add(totalMap);
        return dataList;

    }

    /**
     * 检查逻辑租户是否有资源统计权限
     *
     * @return 如果有权限返回true，没有权限返回false
     */
    public boolean checkPermission() {
        // Only IntegratedRuntimeException is turned into false; any other exception from the
        // helper reaches the caller.
        boolean hasPerm = false;
        try {
            //检查时抛出异常，视为没有权限
            hasPerm = IntegratedHelper.checkResourceStatisticsPermission(userContext);
        } catch (IntegratedRuntimeException e) {
            hasPerm = false;
        }
        return hasPerm;
    }

    /**
     * 查询弹窗主题和dsb的详细信息
     */
    public List<ResourceDetailModel> querySubjectOrDSBDetail(ResourceQueryParam queryParam,
                                                             Integer total) throws AbstractIntegratedException, SQLException {

        //获取正确的页面
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(total,
                queryParam.getTargetPage(), queryParam.getPageSize());

        // The offset comes from the page corrected against the caller's total, but the limit is
        // the raw page size from queryParam; the total is not recounted here.
        return getStatisticsDao().querySubjectOrDSBDetail(queryParam, requestData.getOffSet(),
                queryParam.getPageSize());
    }

    /**
     * 查询弹窗publish的详细信息
     */
    public List<ResourceDetailModel> queryPublishDetail(ResourceQueryParam queryParam,
                                                        Integer total) throws AbstractIntegratedException, SQLException {

        //获取正确的页面
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(total,
                queryParam.getTargetPage(), queryParam.getPageSize());

        // Same paging as querySubjectOrDSBDetail, but uses the publish detail query.
        return getStatisticsDao().queryPublishDetail(queryParam, requestData.getOffSet(),
                queryParam.getPageSize());
    }

    /**
     * 查询弹窗push的详细信息
     */
    public List<ResourceDetailModel> queryPushDetail(ResourceQueryParam queryParam, Integer total)
            throws AbstractIntegratedException, SQLException {

        //获取正确的页面
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(total,
                queryParam.getTargetPage(), queryParam.getPageSize());

        // Same paging as querySubjectOrDSBDetail, but uses the push detail query.
        return getStatisticsDao().queryPushDetail(queryParam, requestData.getOffSet(),
                queryParam.getPageSize());
    }

    /**
     * 查询弹窗所有模型的详细信息
     */
    public List<ResourceDetailModel> queryTotalModelDetail(ResourceQueryParam queryParam,
                                                           Integer total) throws AbstractIntegratedException, SQLException {


        //获取正确的页面
        PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(total,
                queryParam.getTargetPage(), queryParam.getPageSize());

        // Same paging as querySubjectOrDSBDetail, but covers all resource kinds.
        return getStatisticsDao().queryAllTypeDetail(queryParam, requestData.getOffSet(),
                queryParam.getPageSize());
    }

    /**
     * 导出资源弹窗的excel
     */
    public String exportDialogExcel(ResourceQueryParam queryParam, Integer total,
                                    Map<String, String> tableHeadMap) throws IOException, AbstractIntegratedException, SQLException {
        // total is given by the caller and unboxed, so it must be non-null. The check runs before
        // any workbook is created.
        if (total <= 0) {
            throw new RuntimeException(Messages.getMLS("noDataToExport", "没有数据可供导出",
                    Messages.ProjectName.ABI_THEME)); // {没有数据可供导出}
        }
        // Column order follows the key iteration order of tableHeadMap, and the same map serves as
        // the header-to-field mapping.
        ExcelExportUtil excelExportUtil = new ExcelExportUtil(new ArrayList<>(tableHeadMap.keySet()),
                tableHeadMap);
        try {
            excelExportUtil.buildExcelFile();
        } catch (IOException e) {
            excelExportUtil.close(e);
            throw e;
        }
        //sheet总数
        int sheetNum =
                total % 300000 == 0
                        ? total / 300000
                        : total / 300000 + 1;
        //每个sheet需要写的次数
        int writeNumPerSheet = 6;
        //最后一个sheet写的总数
        int writeNumLastSheet =
                total - (sheetNum - 1) * 300000;
        //如果最后一个sheet是写满的，则要判断最后一个sheet是多少次写满，如果没有写满,则需要多写一次
        int writeNumPerLastSheet = writeNumLastSheet % 50000 == 0
                ? writeNumLastSheet / 50000
                : writeNumLastSheet / 50000 + 1;
        Exception e = null;
        try {
            // Splits rows into sheets and chunks the same way as exportExcel, but each chunk comes
            // from getDialogObjectMaps and has no totals row.
            for (int i = 0; i < sheetNum; i++) {
                Sheet sheet = excelExportUtil.buildExcelSheet();
                //如果是最后一个sheet，则需要进行特殊处理
                int writeNum = i == sheetNum - 1 ? writeNumPerLastSheet : writeNumPerSheet;
                int endEndNum =
                        i == sheetNum - 1 ? total : (i + 1) * 300000;
                for (int j = 0; j < writeNum; j++) {
                    int startNum = i * 300000
                            + j * 50000;
                    int endNum = j == writeNum - 1
                            ? endEndNum
                            : i * 300000
                            + (j + 1) * 50000;
                    // startNum and the chunk's row count, endNum - startNum, go to the DAO
                    // query chosen by queryParam's type.
                    List<Map<String, String>> objectMaps = getDialogObjectMaps(queryParam, startNum,
                            endNum);
                    //如果查不到指定范围内的数据，则跳出当前循环
                    if (objectMaps == null) {
                        break;
                    }
                    excelExportUtil.insertExportData(objectMaps, sheet);
                }
            }
            return excelExportUtil.finish();
        } catch (IOException ex) {
            e = ex;
            throw ex;
        } catch (RuntimeException ex) {
            e = ex;
            //为上层统一包裹为IOException
            throw new IOException(ex);
        } finally {
            excelExportUtil.close(e);
        }

    }

    /**
     * 分页获得弹窗数据map
     */
    private List<Map<String, String>> getDialogObjectMaps(ResourceQueryParam queryParam,
                                                          Integer startNum, Integer endNum) throws
            AbstractIntegratedException, SQLException {

        // Chooses the DAO query by queryParam's type, and subject and dsb share one query. A null
        // or unlisted type leaves the list empty, so that chunk writes no rows.
        List<ResourceDetailModel> modelList = new ArrayList<>();
        //按照详情类型，查询资源详情
        if (queryParam.getType() == ResourceColumnEnum.subject
                || queryParam.getType() == ResourceColumnEnum.dsb) {
            // The limit is the chunk's row count; a chunk from 100000 to 120001 asks for 20001
            // rows.
            modelList = getStatisticsDao().querySubjectOrDSBDetail(queryParam, startNum, endNum - startNum);
        } else if (queryParam.getType() == ResourceColumnEnum.publish) {
            modelList = getStatisticsDao().queryPublishDetail(queryParam, startNum, endNum - startNum);
        } else if (queryParam.getType() == ResourceColumnEnum.pushConfig) {
            modelList = getStatisticsDao().queryPushDetail(queryParam, startNum, endNum - startNum);
        } else if (queryParam.getType() == ResourceColumnEnum.allType) {
            modelList = getStatisticsDao().queryAllTypeDetail(queryParam, startNum, endNum - startNum);
        }


        List<Map<String, String>> modelMapList = new ArrayList<>(modelList.size());
        for (ResourceDetailModel model : modelList) {
            modelMapList.add(model.toMap());
        }
        return modelMapList;
    }

    /**
     * 判断当前资源类型模型的type是否等于传进来的条件，或者判断名字里是否包含传进来的条件
     */
    public boolean isModelTypeEqualOrNameLike(ResourceDetailModel model, String name,
                                              ResourceColumnEnum type) {
        // A null model never matches.
        if (model == null) {
            return false;
        }
        if (name != null) {
            // The name check is a case-sensitive substring test. An empty name matches every model
            // whose name is not null, but rejects models with a null name.
            if (model.getName() == null || !model.getName().contains(name)) {
                return false;
            }
        }
        if (type != null) {
            // The type matches when the model's type string equals the enum constant's name. When
            // both name and type are given, both checks must pass.
            if (model.getType() == null || !model.getType().equals(type.name())) {
                return false;
            }
        }
        // With both filters null, any non-null model matches.
        return true;
    }
}
