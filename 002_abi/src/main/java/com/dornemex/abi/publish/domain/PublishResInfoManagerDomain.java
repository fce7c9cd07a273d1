/*
 * Builds the SQL that lists files and scheduled-task runs coming from publishing, card thumbnails,
 * timed pushes and email publishing, and fills in display fields of file records from the
 * concatenated info column those queries return. Each query builder appends SQL strings to a
 * caller's list and appends bind values to a parallel flat list, in exactly the order of the
 * placeholders. The file queries join a derived table of file rows to publish, group and center
 * tables, and pack the joined values into one slash-joined FROMPATH column. handleConcatInfo later
 * splits that column back by position, so the segment order in the SELECTs and the indices in the
 * parsing methods must change together. DAOs are created lazily and share the constructor's
 * database executor, and findScheduleExecuteListByUserId merges run records from three sources.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.publishmenu.IPublishMenuStrategy;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.email.dao.EmailConfigDao;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.resource.domain.IResInfoManagerDomain;
import com.dornemex.abi.resource.exception.ResourceManagementException;
import com.dornemex.abi.resource.model.QueryResourceVo;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 发布服务资源服务域对象
 *
 */
public class PublishResInfoManagerDomain implements IResInfoManagerDomain {
    
    /**
     * 数据库操作对象
     */
    private IDBExecutor dbExecutor;
    
    /**
     * 用户上下文
     */
    private UserContext userContext;
    
    /**
     * Transaction handle. In the shown code it is used only when it is passed on to the publish
     * menu strategy while type "0" published files are resolved.
     */
    private ITransactionManagement tx;
    
    /**
     * Created on first use by getEmailConfigDao. Stays null until then.
     */
    private EmailConfigDao emailConfigDao;
    
    /**
     * Created on first use by getLappDao, with the same executor this domain was built with.
     */
    private LappDao lappDao;
    
    private PublishInfoDao publishInfoDao;
    
    
    /**
     * 构造方法
     * @param dbExecutor
     */
    public PublishResInfoManagerDomain(UserContext userContext,
            IDBExecutor dbExecutor, ITransactionManagement tx) {
        // No DAO is built here. Each getter creates its DAO on first call from these stored
        // references, so they must be set before any query method runs.
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
        this.tx = tx;
    }
    
    /**
     * Lazy getter. The first call builds the DAO from the user context and executor, and later
     * calls return the same instance. It is protected, so a subclass can override it to supply a
     * different DAO.
     */
    protected EmailConfigDao getEmailConfigDao(){
        if (this.emailConfigDao == null) {
            this.emailConfigDao = new EmailConfigDao(this.userContext,
                    this.dbExecutor);
        }
        
        return this.emailConfigDao;
    }
    
    /**
     * Lazy getter for the DAO that findScheduleExecuteListByUserId uses for push execution
     * records.
     */
    private LappDao getLappDao(){
        if(this.lappDao == null){
            this.lappDao = new LappDao(this.dbExecutor);
        }
        
        return this.lappDao;
    }
    private PublishInfoDao getPublishInfoDao(){
        if(this.publishInfoDao == null){
            this.publishInfoDao = new PublishInfoDao(this.dbExecutor);
        }
        
        return this.publishInfoDao;
    }
    
    /**
     * Appends up to two queries to sqlList and their bind values to searchTextList. One query
     * covers PUBLISHED and CARDTHUMBNAIL files, the other TIMINGPUSH files, and a null fromType
     * selects both. Both lists are shared, so values for the second query follow those of the
     * first. Example: spaceId "s1", searchText "rep", fromType null gives two SQL strings and the
     * values ["s1", "%REP%", "s1", "%REP%"].
     */
    @Override
    public void buildFileUsageQuerySQL(String spaceId, ResourceFromType fromType, String searchText, List<String> sqlList,
            List<String> searchTextList) {
        
        /** 发布及卡片缩略图来源的文件（PUBLISHED、CARDTHUMBNAIL） */
        StringBuilder sqlBuilderOfPublish = new StringBuilder();
        // A null fromType means all sources, so this query is built for null as well as for its
        // own two types. TIMINGPUSH alone skips it.
        if (fromType == null || fromType == ResourceFromType.PUBLISHED || fromType == ResourceFromType.CARDTHUMBNAIL) {
            // FROMPATH packs nine '/'-separated segments in a fixed order: publish id, name, path,
            // type, group name, then four center names. ISNULL replaces a missing joined value
            // with an empty one, so each segment keeps its position, and
            // processPublishedFileResourceInfo reads the segments by exactly these positions.
            sqlBuilderOfPublish.append("SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ")
                               .append(" TO_CHAR(ISNULL(P.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FNAME,'')) ")
                               .append("|| TO_CHAR('/') || TO_CHAR(ISNULL(P.FPATH,'')) ")
            								.append("|| TO_CHAR('/') || TO_CHAR(ISNULL(P.FTYPE,'')) || TO_CHAR('/') ")
            								.append(" || TO_CHAR(ISNULL(PG.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(C1.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(C2.FNAME,''))")
            								.append(" || TO_CHAR('/') || TO_CHAR(ISNULL(C3.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(C4.FNAME,'')) AS FROMPATH ");
    		// The file rows are filtered first inside a derived table aliased FR, so the left
    		// joins run only on the rows that match. This derived table is left open here and
    		// closed by the end fragment.
    		sqlBuilderOfPublish.append(" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR ")
								   .append("WHERE FR.FSPACEID = ? ");
            
            // This is the first placeholder of the query, so the space id must be the first value
            // appended for it.
            searchTextList.add(spaceId);
            
            // The name filter is placed inside the derived table, before the closing fragment, so
            // its placeholder comes after the space id and before the type placeholder.
            if (StringUtils.isNotBlank(searchText)) {
                sqlBuilderOfPublish.append(" AND (UPPER(FR.FDISPLAYNAME) LIKE ?)");
                // Matching is case-insensitive because both sides are upper-cased, and the text
                // may occur anywhere in the name. For example, "rep" binds as "%REP%".
                searchTextList.add("%" + searchText.toUpperCase() + "%");
            }
            
            /* 追加SQL结尾处，此部分SQL两种条件查询都有，所以单独处理 */
            StringBuilder sqlBuilderOfPublishEnd = new StringBuilder();
            // With no type given, both source types are written as literals, so no value is
            // appended to the list for this part.
            if(fromType == null) {
                sqlBuilderOfPublishEnd
                .append(" AND (FR.FFROMTYPE='PUBLISHED' OR FR.FFROMTYPE='CARDTHUMBNAIL')) FR ");
            }else{
                sqlBuilderOfPublishEnd
                .append(" AND FR.FFROMTYPE= ?) FR ");
                // The single type placeholder is bound to the persisted form of the enum and comes
                // last among this query's values.
                searchTextList.add(fromType.toPersistance());
            }
        
            // The joins are LEFT, so a file whose publish record, group or center relation no
            // longer exists still appears, with empty FROMPATH segments. handleConcatInfo relies
            // on those empty segments to set sourceExist to false.
            sqlBuilderOfPublishEnd
            .append(" LEFT JOIN T_ABI_PUBLISH P ON FR.FFROMID=P.FID ")
            .append(" LEFT JOIN T_ABI_PUBLISH_GROUP PG ON P.FPATH=PG.FID ")
            .append(" LEFT JOIN T_ABI_CENTER_RELATION CR ON CR.FID=P.FPATH ")
            .append(" LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID ")
            .append(" LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID ")
            .append(" LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID ")
            .append(" LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID ");
            
            // The end fragment is appended only after every inner filter, because it holds the ")
            // FR" that closes the derived table.
            sqlBuilderOfPublish.append(sqlBuilderOfPublishEnd);
            sqlList.add(sqlBuilderOfPublish.toString());
        }
        
            
        /** 定时推送来源的文件（TIMINGPUSH） */
        StringBuilder sqlBuilderOfTimingPush = new StringBuilder();
        // The timing-push query is built when fromType is null or TIMINGPUSH. PUBLISHED or
        // CARDTHUMBNAIL alone skips it.
        if(fromType == null || fromType == ResourceFromType.TIMINGPUSH){
            // This FROMPATH has seven segments: publish id, name, path, type, push config id, push
            // target and email config id. The fixed order matches the indices in
            // processTimingPushFileResourceInfo.
            sqlBuilderOfTimingPush.append("SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ")
            .append(" TO_CHAR(ISNULL(P.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FNAME,'')) || TO_CHAR('/') || ")
            .append("TO_CHAR(ISNULL(P.FPATH,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FTYPE,'')) || TO_CHAR('/') || ")
            .append("TO_CHAR(ISNULL(PCI.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(PCI.FPUSHTARGET,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(PEC.FID,'')) AS FROMPATH ");
            sqlBuilderOfTimingPush.append(" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR ")
								  .append("WHERE FR.FSPACEID = ? ");
            // The space id is appended again because this is a separate SQL string with its own
            // placeholder, even when both queries are built.
            searchTextList.add(spaceId);
        
            StringBuilder sqlBuilderOfTimingPushEnd = new StringBuilder();
            // The type is a literal here, so the query needs no type value. P.FPATH is joined both
            // to push configs and to email configs, and which one matched is decided later from
            // the publish type.
            sqlBuilderOfTimingPushEnd.append(" AND FR.FFROMTYPE='TIMINGPUSH') FR ")
                        .append(" LEFT JOIN T_ABI_PUBLISH P ON FR.FFROMID=P.FID ")
                        .append(" LEFT JOIN T_ABI_PUSH_CONFIG_INFO PCI ON P.FPATH=PCI.FID ")
                        .append(" LEFT JOIN T_ABI_PUB_EMAIL_CONF PEC ON P.FPATH=PEC.FID ");
            
            // The LIKE clause must go in before the end fragment because that fragment closes the
            // derived table. Both branches therefore append the end fragment last.
            if (StringUtils.isNotBlank(searchText)) {
                sqlBuilderOfTimingPush.append(" AND (UPPER(FR.FDISPLAYNAME) LIKE ?)");
                searchTextList.add("%" + searchText.toUpperCase() + "%");
                
                sqlBuilderOfTimingPush.append(sqlBuilderOfTimingPushEnd);
            }else{
                sqlBuilderOfTimingPush.append(sqlBuilderOfTimingPushEnd);
            }
            
            // If both queries are built, this one is always added after the publish query,
            // matching the order of their values in searchTextList.
            sqlList.add(sqlBuilderOfTimingPush.toString());
        }
    }
    /**
     * Works like buildFileUsageQuerySQL, but matches any of several spaces. Each query gets an IN
     * list sized to spaceIds, and all ids are appended in list order where the single space id
     * would go. Example: spaceIds [a, b], no search text, fromType TIMINGPUSH gives one query with
     * the values [a, b].
     */
    @Override
    public void buildFileUsageQuerySQLByIds(List<String> spaceIds, ResourceFromType fromType, String searchText, List<String> sqlList,
            List<String> searchTextList) {
        
        /** 发布及卡片缩略图来源的文件（PUBLISHED、CARDTHUMBNAIL） */
        StringBuilder sqlBuilderOfPublish = new StringBuilder();
        if (fromType == null || fromType == ResourceFromType.PUBLISHED || fromType == ResourceFromType.CARDTHUMBNAIL) {
            sqlBuilderOfPublish.append("SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ")
                               .append(" TO_CHAR(ISNULL(P.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FNAME,'')) ")
                               .append("|| TO_CHAR('/') || TO_CHAR(ISNULL(P.FPATH,'')) ")
                                        .append("|| TO_CHAR('/') || TO_CHAR(ISNULL(P.FTYPE,'')) || TO_CHAR('/') ")
                                        .append(" || TO_CHAR(ISNULL(PG.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(C1.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(C2.FNAME,''))")
                                        .append(" || TO_CHAR('/') || TO_CHAR(ISNULL(C3.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(C4.FNAME,'')) AS FROMPATH ");
            // appendInCondition must produce exactly one placeholder per id, because the next step
            // binds one value for each element of spaceIds.
            sqlBuilderOfPublish.append(" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR ")
                                   .append("WHERE FR.FSPACEID IN ").append(SqlUtil.appendInCondition("", spaceIds.size()));
            
            // The ids are appended in list order, ahead of the search and type values, matching
            // the placeholder order of the IN list.
            searchTextList.addAll(spaceIds);
            
            if (StringUtils.isNotBlank(searchText)) {
                sqlBuilderOfPublish.append(" AND (UPPER(FR.FDISPLAYNAME) LIKE ?)");
                searchTextList.add("%" + searchText.toUpperCase() + "%");
            }
            
            /* 追加SQL结尾处，此部分SQL两种条件查询都有，所以单独处理 */
            StringBuilder sqlBuilderOfPublishEnd = new StringBuilder();
            if(fromType == null) {
                sqlBuilderOfPublishEnd
                .append(" AND (FR.FFROMTYPE='PUBLISHED' OR FR.FFROMTYPE='CARDTHUMBNAIL')) FR ");
            }else{
                sqlBuilderOfPublishEnd
                .append(" AND FR.FFROMTYPE= ?) FR ");
                searchTextList.add(fromType.toPersistance());
            }
        
            sqlBuilderOfPublishEnd
            .append(" LEFT JOIN T_ABI_PUBLISH P ON FR.FFROMID=P.FID ")
            .append(" LEFT JOIN T_ABI_PUBLISH_GROUP PG ON P.FPATH=PG.FID ")
            .append(" LEFT JOIN T_ABI_CENTER_RELATION CR ON CR.FID=P.FPATH ")
            .append(" LEFT JOIN T_ABI_CENTER C1 ON CR.FCENTERID = C1.FID ")
            .append(" LEFT JOIN T_ABI_CENTER C2 ON CR.FCENTERID1 = C2.FID ")
            .append(" LEFT JOIN T_ABI_CENTER C3 ON CR.FCENTERID2 = C3.FID ")
            .append(" LEFT JOIN T_ABI_CENTER C4 ON CR.FCENTERID3 = C4.FID ");
            
            sqlBuilderOfPublish.append(sqlBuilderOfPublishEnd);
            sqlList.add(sqlBuilderOfPublish.toString());
        }
        
            
        /** 定时推送来源的文件（TIMINGPUSH） */
        StringBuilder sqlBuilderOfTimingPush = new StringBuilder();
        if(fromType == null || fromType == ResourceFromType.TIMINGPUSH){
            sqlBuilderOfTimingPush.append("SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ")
            .append(" TO_CHAR(ISNULL(P.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FNAME,'')) || TO_CHAR('/') || ")
            .append("TO_CHAR(ISNULL(P.FPATH,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FTYPE,'')) || TO_CHAR('/') || ")
            .append("TO_CHAR(ISNULL(PCI.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(PCI.FPUSHTARGET,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(PEC.FID,'')) AS FROMPATH ");
            sqlBuilderOfTimingPush.append(" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR ")
                                  .append("WHERE FR.FSPACEID IN ").append(SqlUtil.appendInCondition("", spaceIds.size()));
            // The ids are bound a second time for the timing-push query because it has its own IN
            // list.
            searchTextList.addAll(spaceIds);
        
            StringBuilder sqlBuilderOfTimingPushEnd = new StringBuilder();
            sqlBuilderOfTimingPushEnd.append(" AND FR.FFROMTYPE='TIMINGPUSH') FR ")
                        .append(" LEFT JOIN T_ABI_PUBLISH P ON FR.FFROMID=P.FID ")
                        .append(" LEFT JOIN T_ABI_PUSH_CONFIG_INFO PCI ON P.FPATH=PCI.FID ")
                        .append(" LEFT JOIN T_ABI_PUB_EMAIL_CONF PEC ON P.FPATH=PEC.FID ");
            
            if (StringUtils.isNotBlank(searchText)) {
                sqlBuilderOfTimingPush.append(" AND (UPPER(FR.FDISPLAYNAME) LIKE ?)");
                searchTextList.add("%" + searchText.toUpperCase() + "%");
                
                sqlBuilderOfTimingPush.append(sqlBuilderOfTimingPushEnd);
            }else{
                sqlBuilderOfTimingPush.append(sqlBuilderOfTimingPushEnd);
            }
            
            sqlList.add(sqlBuilderOfTimingPush.toString());
        }
    }
    
    /**
     * Appends three queries for run records of one space, one each for thumbnail updates, email
     * publishing and pushes, told apart by FMETHODNAME. Each query takes three values: space id,
     * range start and range end. Calling it once adds 3 SQL strings and 9 values.
     */
    @Override
    public void buildScheduleRecordQuerySQL(String spaceId, List<String> sqlList, List<Object> paramList){
        
        // 只加载当天的执行记录 
        Date date = new Date();
        // Both bounds are computed from a single captured instant, so all three queries use the
        // same range. The range is inclusive on both ends through >= and <=.
        Date dateMin = DateUtils.getTimeMin(date); 
        Date dateMax = DateUtils.getTimeMax(date); 
        
        // 加载缩略信息--T_ABI_PUBLISH_GROUP
        String sqlLappThumbnailList = 
                "SELECT " +	
                    " SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                    "SE.FENDTIME, SE.FMETHODNAME, " +
                    " TO_CHAR('LAPPTHUMBNAIL') || TO_CHAR('/') || TO_CHAR(ISNULL(P.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FNAME,'')) || TO_CHAR('/') || " +
                    "TO_CHAR(ISNULL(P.FPATH,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FTYPE,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(PG.FNAME,'')) AS SCHEDULEOPERATION " +
                " FROM " +
                     "(SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                    "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE " +
                     "WHERE SE.FSPACEID = ? " +
                    " AND SE.FMETHODNAME='updateLappThumbnail' AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE " +
                " LEFT JOIN T_ABI_PUBLISH P ON SE.FSOURCEID=P.FID " +
                " LEFT JOIN T_ABI_PUBLISH_GROUP PG ON P.FPATH=PG.FID ";
        // The SCHEDULEOPERATION column starts with a fixed tag, here LAPPTHUMBNAIL, followed by
        // '/' and the joined publish fields, which identifies the kind of run in the result.
        sqlList.add(sqlLappThumbnailList);
        // The values follow the placeholders in order: space id, then the start and end of the
        // execution time range.
        paramList.add(spaceId);
        paramList.add(dateMin);
        paramList.add(dateMax);
        
        // 加载邮件发布--T_ABI_PUB_EMAIL_CONF
        String sqlEmailPublish = 
                "SELECT " + 
                    " SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                    "SE.FENDTIME, SE.FMETHODNAME, " +
                    " TO_CHAR('EMAIL') || TO_CHAR('/') || TO_CHAR(ISNULL(PEC.FID,'')) AS SCHEDULEOPERATION " +
                " FROM " + 
                    "(SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                    "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE " +
                     "WHERE SE.FSPACEID= ? " +
                    " AND SE.FMETHODNAME='emailPublishExecute' AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE " +
                " LEFT JOIN T_ABI_PUB_EMAIL_CONF PEC ON SE.FSOURCEID=PEC.FID ";
        // The email query tags its rows EMAIL and carries only the email config id. A missing
        // config gives an empty segment through the left join.
        sqlList.add(sqlEmailPublish);
        paramList.add(spaceId);
        paramList.add(dateMin);
        paramList.add(dateMax);
        
        
        // 加载定时推送--T_ABI_PUSH_CONFIG_INFO
        String sqlPush = 
                "SELECT " + 
                    " SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                    "SE.FENDTIME, SE.FMETHODNAME, " +
                    " TO_CHAR('PUSH') || TO_CHAR('/') || TO_CHAR(ISNULL(PCI.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(PCI.FPUSHTARGET,'')) AS SCHEDULEOPERATION " +
                " FROM " +
			        "(SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
			         "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE " +
			          "WHERE SE.FSPACEID= ? " +
			         " AND SE.FMETHODNAME='pushExecute' AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE " +
                " LEFT JOIN T_ABI_PUSH_CONFIG_INFO PCI ON SE.FSOURCEID=PCI.FID ";
        // The push query tags its rows PUSH and carries the config id and push target. Its three
        // values are appended last, after those of the email query.
        sqlList.add(sqlPush);
        paramList.add(spaceId);
        paramList.add(dateMin);
        paramList.add(dateMax);
    }
    
    /**
     * Build the queries for the task execution records of the scheduling center.
     */
    @Override
    public void processAllScheduleExecuteListQuerySQL(List<String> sqlList, List<Object> paramList, String spaceId, String searchText,
            Integer currentStatus, Integer currentScheduleType, Long startDateTimeStamp, Long endDateTimeStamp){
        
        // 加载缩略信息--T_ABI_PUBLISH_GROUP
        StringBuilder sqlBuilderOfLappThumbnailList = new StringBuilder();
        // Each of the three queries is assembled in two parts. The head holds the SELECT and the
        // open inner WHERE, and type, status and keyword filters are added to it. The End builder
        // holds the time-range placeholders, the closing ") SE" and the joins, and is appended
        // last so every inner filter stays inside the derived table.
        sqlBuilderOfLappThumbnailList.append(
                "SELECT " +
                     "SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                        "SE.FENDTIME, SE.FMETHODNAME, " +
                     "TO_CHAR('LAPPTHUMBNAIL') || TO_CHAR('/') || TO_CHAR(ISNULL(P.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FNAME,'')) || " +
                     "TO_CHAR('/') || TO_CHAR(ISNULL(P.FPATH,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FTYPE,'')) || " +
                     "TO_CHAR('/') || TO_CHAR(ISNULL(PG.FNAME,'')) AS SCHEDULEOPERATION")
                .append(" FROM (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                                        "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE WHERE SE.FSPACEID= ?");
        // The method name picks which run records feed this query. The thumbnail, email and push
        // queries differ only by this literal and by their join and tag.
        sqlBuilderOfLappThumbnailList.append(" AND SE.FMETHODNAME='updateLappThumbnail' ");
        
        StringBuilder sqlBuilderOfLappThumbnailListEnd = new StringBuilder();
        // The time-range placeholders sit after any keyword placeholder. This is why sqlListAdd
        // appends the search value before the two dates.
        sqlBuilderOfLappThumbnailListEnd.append(" AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE ")
                               .append("LEFT JOIN T_ABI_PUBLISH P ON SE.FSOURCEID=P.FID ")
                               .append("LEFT JOIN T_ABI_PUBLISH_GROUP PG ON P.FPATH=PG.FID ");
        
        // 加载邮件发布--T_ABI_PUB_EMAIL_CONF
        StringBuilder sqlBuilderOfEmailPush = new StringBuilder();
        sqlBuilderOfEmailPush.append(
                "SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                            "SE.FENDTIME, SE.FMETHODNAME, " + 
                     "TO_CHAR('EMAIL') || TO_CHAR('/') || TO_CHAR(ISNULL(PEC.FID,'')) AS SCHEDULEOPERATION")
                  .append(" FROM (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                                        "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE WHERE SE.FSPACEID= ?");
        sqlBuilderOfEmailPush.append(" AND SE.FMETHODNAME='emailPublishExecute' ");
        
        StringBuilder sqlBuilderOfEmailPushEnd = new StringBuilder();
        sqlBuilderOfEmailPushEnd.append(" AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE ")
                         .append("LEFT JOIN T_ABI_PUB_EMAIL_CONF PEC ON SE.FSOURCEID=PEC.FID ");
        
        // 加载定时推送--T_ABI_PUSH_CONFIG_INFO
        StringBuilder sqlBuilderOfLappPush = new StringBuilder();
        sqlBuilderOfLappPush.append(
                 "SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                            "SE.FENDTIME, SE.FMETHODNAME, " +
                 "TO_CHAR('PUSH') || TO_CHAR('/') || TO_CHAR(ISNULL(PCI.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(PCI.FPUSHTARGET,'')) " +
                "AS SCHEDULEOPERATION")
                .append(" FROM (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                                        "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE WHERE FSPACEID= ?");
        sqlBuilderOfLappPush.append(" AND SE.FMETHODNAME='pushExecute' ");
        
        StringBuilder sqlBuilderOfLappPushEnd = new StringBuilder();
        sqlBuilderOfLappPushEnd.append(" AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE ")
                         .append("LEFT JOIN T_ABI_PUSH_CONFIG_INFO PCI ON SE.FSOURCEID=PCI.FID ");
        
        //增加推送类型过滤
        if(QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PCH.isType(currentScheduleType)){
            // The push-target condition is placed after the left join, on PCI, so push runs
            // without a matching config row are dropped when PCH, PEWC or PDD is chosen. PCH maps
            // to '0', PEWC to '1' and PDD to '3'.
            sqlBuilderOfLappPushEnd.append(" WHERE PCI.FPUSHTARGET='0' ");
             
        }else if(QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PEWC.isType(currentScheduleType)){
            sqlBuilderOfLappPushEnd.append(" WHERE PCI.FPUSHTARGET='1' ");
            
        }else if(QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PDD.isType(currentScheduleType)){
            sqlBuilderOfLappPushEnd.append(" WHERE PCI.FPUSHTARGET='3' ");
        }
        
        //增加查询状态过滤
        if(QueryResourceVo.QueryStatus.EXECUTESTATE_SUCCESS.isStatus(currentStatus)){
            // The same state condition goes into all three heads, because a status filter applies
            // to every run kind. A status matching none of the branches, including null, adds no
            // state condition.
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE = 1 ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE = 1 ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE = 1 ");
            
        }else if(QueryResourceVo.QueryStatus.EXECUTESTATE_DEFEAT.isStatus(currentStatus)){
            // The DEFEAT status is expressed as an exclusion: any state other than 0, 1, 5 and 6
            // counts, which are the values the success, progress, unmatched and part-error
            // branches select.
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE NOT IN (0, 1, 5, 6) ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE NOT IN (0, 1, 5, 6) ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE NOT IN (0, 1, 5, 6) ");
            
        }else if(QueryResourceVo.QueryStatus.EXECUTESTATE_PROGRESS.isStatus(currentStatus)){
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE = 0 ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE = 0 ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE = 0 ");
            
        }else if(QueryResourceVo.QueryStatus.EXECUTESTATE_UNMATCHED.isStatus(currentStatus)){
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE = 5 ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE = 5 ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE = 5 ");
        } else if(QueryResourceVo.QueryStatus.EXECUTESTATE_PART_ERROR.isStatus(currentStatus)){
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE = 6 ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE = 6 ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE = 6 ");
        }
        
        //关键字查询过滤
        if(StringUtils.isNotBlank(searchText)){
            // The keyword is matched against the schedule name and source name joined together. A
            // term can therefore match across the boundary between the two names, not only inside
            // one of them.
            sqlBuilderOfLappThumbnailList.append(" AND (UPPER(SE.FSCHEDULENAME || SE.FSOURCENAME) LIKE ").append("?)");
            sqlBuilderOfEmailPush.append(" AND (UPPER(SE.FSCHEDULENAME || SE.FSOURCENAME) LIKE ").append("?)");
            sqlBuilderOfLappPush.append(" AND (UPPER(SE.FSCHEDULENAME || SE.FSOURCENAME) LIKE ").append("?)");
        }
        
        // Only now is each End fragment attached. Appending it earlier would put the filters above
        // outside the derived table.
        sqlBuilderOfLappThumbnailList.append(sqlBuilderOfLappThumbnailListEnd);
        sqlBuilderOfEmailPush.append(sqlBuilderOfEmailPushEnd);
        sqlBuilderOfLappPush.append(sqlBuilderOfLappPushEnd);
        
        // The Long timestamps are unboxed here, so both must be non-null, or a
        // NullPointerException is thrown before any query is added.
        Date dateMin = new Date(startDateTimeStamp);
        Date dateMax = new Date(endDateTimeStamp);
        
        // T_ABI_PUBLISH_GROUP
        if (currentScheduleType == null 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ALL.isType(currentScheduleType) 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_LT.isType(currentScheduleType)){ // 加载缩略信息
            
            // A null or ALL type adds all three queries. LT adds only this one, PE only the email
            // query, and PCH, PEWC or PDD only the push query. A type matching none of these adds
            // no query.
            sqlListAdd(sqlList, paramList, spaceId, searchText, sqlBuilderOfLappThumbnailList, dateMin, dateMax);
        }
        // T_ABI_PUB_EMAIL_CONF
        if (currentScheduleType == null 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ALL.isType(currentScheduleType) 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PE.isType(currentScheduleType)){ // 加载邮件发布
            
             // The email query gets the same bind layout as the others: space id, optional
             // keyword, start, end.
             sqlListAdd(sqlList, paramList, spaceId, searchText, sqlBuilderOfEmailPush, dateMin, dateMax);
        }
        // T_ABI_PUSH_CONFIG_INFO
        if (currentScheduleType == null 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ALL.isType(currentScheduleType)
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PCH.isType(currentScheduleType)
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PEWC.isType(currentScheduleType)
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PDD.isType(currentScheduleType)){
            
            // The push query is added last. When all three are included, its values are therefore
            // the last group in paramList.
            sqlListAdd(sqlList, paramList, spaceId, searchText, sqlBuilderOfLappPush, dateMin, dateMax);
        }
    }
    
    /**
     * Build the queries for the task execution records of the scheduling center by space ids.
     */
    @Override
    public void processAllScheduleExecuteListQuerySQLByIds(List<String> sqlList, List<Object> paramList, List<String> spaceIds, String searchText,
            Integer currentStatus, Integer currentScheduleType, Long startDateTimeStamp, Long endDateTimeStamp){
        // 过滤统计分析定时快照
        StringBuilder sqlBuilderOfRpt = new StringBuilder();
        sqlBuilderOfRpt.append(
                "SELECT " +
                     "SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                        "SE.FENDTIME, SE.FMETHODNAME, " +
                     "TO_CHAR('LAPPTHUMBNAIL') || TO_CHAR('/') || TO_CHAR(ISNULL(P.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FNAME,'')) || " +
                     "TO_CHAR('/') || TO_CHAR(ISNULL(P.FPATH,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FTYPE,'')) || " +
                     "TO_CHAR('/') || TO_CHAR(ISNULL(PG.FNAME,'')) AS SCHEDULEOPERATION")
                .append(" FROM (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                                        "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE WHERE SE.FSPACEID IN ").append(SqlUtil.appendInCondition("", spaceIds.size()));
       
        // 过滤发布缩略信息
        StringBuilder sqlBuilderOfLappThumbnailList = new StringBuilder();
        // Same structure as the single-space version. Here the space filter is an IN list, and the
        // keyword later matches only FSCHEDULENAME rather than schedule name and source name
        // joined.
        sqlBuilderOfLappThumbnailList.append(
                "SELECT " +
                     "SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                        "SE.FENDTIME, SE.FMETHODNAME, " +
                     "TO_CHAR('LAPPTHUMBNAIL') || TO_CHAR('/') || TO_CHAR(ISNULL(P.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FNAME,'')) || " +
                     "TO_CHAR('/') || TO_CHAR(ISNULL(P.FPATH,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(P.FTYPE,'')) || " +
                     "TO_CHAR('/') || TO_CHAR(ISNULL(PG.FNAME,'')) AS SCHEDULEOPERATION")
                .append(" FROM (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                                        "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE WHERE SE.FSPACEID IN ").append(SqlUtil.appendInCondition("", spaceIds.size()));
        // This method-name literal must stay in the head builder, before the status and keyword
        // conditions that are appended after it.
        sqlBuilderOfLappThumbnailList.append(" AND SE.FMETHODNAME='updateLappThumbnail' ");
        
        StringBuilder sqlBuilderOfLappThumbnailListEnd = new StringBuilder();
        sqlBuilderOfLappThumbnailListEnd.append(" AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE ")
                               .append("LEFT JOIN T_ABI_PUBLISH P ON SE.FSOURCEID=P.FID ")
                               .append("LEFT JOIN T_ABI_PUBLISH_GROUP PG ON P.FPATH=PG.FID ");
        
        // 过滤邮件分享
        StringBuilder sqlBuilderOfEmailPush = new StringBuilder();
        sqlBuilderOfEmailPush.append(
                "SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                            "SE.FENDTIME, SE.FMETHODNAME, " + 
                     "TO_CHAR('EMAIL') || TO_CHAR('/') || TO_CHAR(ISNULL(PEC.FID,'')) AS SCHEDULEOPERATION")
                  .append(" FROM (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                                        "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE WHERE SE.FSPACEID IN ").append(SqlUtil.appendInCondition("", spaceIds.size()));
        sqlBuilderOfEmailPush.append(" AND SE.FMETHODNAME='emailPublishExecute' ");
        
        StringBuilder sqlBuilderOfEmailPushEnd = new StringBuilder();
        sqlBuilderOfEmailPushEnd.append(" AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE ")
                         .append("LEFT JOIN T_ABI_PUB_EMAIL_CONF PEC ON SE.FSOURCEID=PEC.FID ");
        
        // 过滤推送
        StringBuilder sqlBuilderOfLappPush = new StringBuilder();
        sqlBuilderOfLappPush.append(
                 "SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                            "SE.FENDTIME, SE.FMETHODNAME, " +
                 "TO_CHAR('PUSH') || TO_CHAR('/') || TO_CHAR(ISNULL(PCI.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(PCI.FPUSHTARGET,'')) " +
                "AS SCHEDULEOPERATION")
                .append(" FROM (SELECT SE.FID, SE.FSPACEID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, " +
                                        "SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE WHERE FSPACEID IN ").append(SqlUtil.appendInCondition("", spaceIds.size()));
        sqlBuilderOfLappPush.append(" AND SE.FMETHODNAME='pushExecute' ");
        
        StringBuilder sqlBuilderOfLappPushEnd = new StringBuilder();
        sqlBuilderOfLappPushEnd.append(" AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE ")
                         .append("LEFT JOIN T_ABI_PUSH_CONFIG_INFO PCI ON SE.FSOURCEID=PCI.FID ");
        
        //增加推送类型过滤
        if(QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PCH.isType(currentScheduleType)){
            // Push-type filtering is the same as in the single-space version: a condition on
            // PCI.FPUSHTARGET after the left join.
            sqlBuilderOfLappPushEnd.append(" WHERE PCI.FPUSHTARGET='0' ");
             
        }else if(QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PEWC.isType(currentScheduleType)){
            sqlBuilderOfLappPushEnd.append(" WHERE PCI.FPUSHTARGET='1' ");
            
        }else if(QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PDD.isType(currentScheduleType)){ 
            sqlBuilderOfLappPushEnd.append(" WHERE PCI.FPUSHTARGET='3' ");
        }else if(QueryResourceVo.QueryScheduleType.SCHEDULETYPE_RPT.isType(currentScheduleType)){
            sqlBuilderOfRpt.append(" AND SE.FMETHODNAME='rptSnapSchedule' ");
        }else if(QueryResourceVo.QueryScheduleType.SCHEDULETYPE_RPT_PUB.isType(currentScheduleType)){
            sqlBuilderOfRpt.append(" AND SE.FMETHODNAME='rptPublishSnapSchedule' ");
        }else{
        	sqlBuilderOfRpt.append(" AND SE.FMETHODNAME IN ('rptPublishSnapSchedule','rptSnapSchedule') "); // 统计发布定时+统计分析定时
        }
        
        //增加查询状态过滤
        if(QueryResourceVo.QueryStatus.EXECUTESTATE_SUCCESS.isStatus(currentStatus)){
        	sqlBuilderOfRpt.append(" AND SE.FEXECUTESTATE = 1 ");
            // Each status adds the same state condition to the thumbnail, email and push queries.
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE = 1 ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE = 1 ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE = 1 ");
            
        }else if(QueryResourceVo.QueryStatus.EXECUTESTATE_DEFEAT.isStatus(currentStatus)){
        	sqlBuilderOfRpt.append(" AND SE.FEXECUTESTATE NOT IN (0, 1, 5, 6, 11, 12) ");
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE NOT IN (0, 1, 5, 6) ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE NOT IN (0, 1, 5, 6) ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE NOT IN (0, 1, 5, 6) ");
            
        }else if(QueryResourceVo.QueryStatus.EXECUTESTATE_PROGRESS.isStatus(currentStatus)){
        	sqlBuilderOfRpt.append(" AND (SE.FEXECUTESTATE = 0 OR SE.FEXECUTESTATE = 12)");
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE = 0 ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE = 0 ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE = 0 ");
            
        }else if(QueryResourceVo.QueryStatus.EXECUTESTATE_UNMATCHED.isStatus(currentStatus)){
        	sqlBuilderOfRpt.append(" AND SE.FEXECUTESTATE = 5 ");
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE = 5 ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE = 5 ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE = 5 ");
        } else if(QueryResourceVo.QueryStatus.EXECUTESTATE_PART_ERROR.isStatus(currentStatus)){
        	sqlBuilderOfRpt.append(" AND SE.FEXECUTESTATE = 6 ");
            sqlBuilderOfLappThumbnailList.append(" AND SE.FEXECUTESTATE = 6 ");
            sqlBuilderOfEmailPush.append(" AND SE.FEXECUTESTATE = 6 ");
            sqlBuilderOfLappPush.append(" AND SE.FEXECUTESTATE = 6 ");
        } else if(QueryResourceVo.QueryStatus.RPT_TERMINATION.isStatus(currentStatus)){ // 统计分析定时快照已终止
        	sqlBuilderOfRpt.append(" AND SE.FEXECUTESTATE = 11 ");
        }
        
        //关键字查询过滤
        if(StringUtils.isNotBlank(searchText)){
        	sqlBuilderOfRpt.append(" AND (UPPER(SE.FSCHEDULENAME) LIKE ").append("?)");
            // Only the schedule name is upper-cased and compared here. sqlListAddByIds upper-cases
            // the search text, so the comparison does not depend on case.
            sqlBuilderOfLappThumbnailList.append(" AND (UPPER(SE.FSCHEDULENAME) LIKE ").append("?)");
            sqlBuilderOfEmailPush.append(" AND (UPPER(SE.FSCHEDULENAME) LIKE ").append("?)");
            sqlBuilderOfLappPush.append(" AND (UPPER(SE.FSCHEDULENAME) LIKE ").append("?)");
        }
        
        sqlBuilderOfRpt.append(sqlBuilderOfLappThumbnailListEnd);
        // The End fragments are appended after all filters so that they close each derived table
        // and add their joins.
        sqlBuilderOfLappThumbnailList.append(sqlBuilderOfLappThumbnailListEnd);
        sqlBuilderOfEmailPush.append(sqlBuilderOfEmailPushEnd);
        sqlBuilderOfLappPush.append(sqlBuilderOfLappPushEnd);

        // The timestamps must be non-null because they are unboxed to build the Date bounds.
        Date dateMin = new Date(startDateTimeStamp);
        Date dateMax = new Date(endDateTimeStamp);
        
        // T_ABI_PUBLISH_GROUP
        if (currentScheduleType == null 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ALL.isType(currentScheduleType) 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_LT.isType(currentScheduleType)){ // 加载缩略信息
            
            // Queries are included by the same type rules as in
            // processAllScheduleExecuteListQuerySQL, and each gets its values through
            // sqlListAddByIds.
            sqlListAddByIds(sqlList, paramList, spaceIds, searchText, sqlBuilderOfLappThumbnailList, dateMin, dateMax);
        }
        // T_ABI_PUB_EMAIL_CONF
        if (currentScheduleType == null 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ALL.isType(currentScheduleType) 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PE.isType(currentScheduleType)){ // 加载邮件发布
            
             sqlListAddByIds(sqlList, paramList, spaceIds, searchText, sqlBuilderOfEmailPush, dateMin, dateMax);
        }
        // T_ABI_PUSH_CONFIG_INFO
        if (currentScheduleType == null 
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_ALL.isType(currentScheduleType)
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PCH.isType(currentScheduleType)
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PEWC.isType(currentScheduleType)
                || QueryResourceVo.QueryScheduleType.SCHEDULETYPE_PDD.isType(currentScheduleType)){
            
            sqlListAddByIds(sqlList, paramList, spaceIds, searchText, sqlBuilderOfLappPush, dateMin, dateMax);
        }
    }
    
    /**
     * 执行列表添加
     * @param sqlList
     * @param sqlArgList
     * @param spaceId
     * @param scheduleName
     * @param sqlBuilderList
     * @param dateMin
     * @param dateMax
     */
    private void sqlListAdd(List<String> sqlList, List<Object> sqlArgList, String spaceId, String scheduleName,
            StringBuilder sqlBuilderList, Date dateMin, Date dateMax) {
        
        // Appends one query and its values in placeholder order: space id, then the keyword as
        // "%TEXT%" only if it is not blank, then start and end. The blank check must match the
        // caller's check that added the LIKE clause, or the values shift by one.
        sqlList.add(sqlBuilderList.toString());
        sqlArgList.add(spaceId);
        // Example: scheduleName "daily" gives the values [spaceId, "%DAILY%", dateMin, dateMax]. A
        // blank name gives three values.
        if (StringUtils.isNotBlank(scheduleName)) {
            sqlArgList.add("%" + scheduleName.toUpperCase() + "%");
        }
        sqlArgList.add(dateMin);
        sqlArgList.add(dateMax);
    }
    
    /**
     * Same as sqlListAdd, but every space id is appended first, in list order, to fill the IN
     * list.
     */
    private void sqlListAddByIds(List<String> sqlList, List<Object> sqlArgList, List<String> spaceIds, String scheduleName,
            StringBuilder sqlBuilderList, Date dateMin, Date dateMax) {
        
        sqlList.add(sqlBuilderList.toString());
        // With spaceIds [a, b] and keyword "x", the values added are [a, b, "%X%", dateMin,
        // dateMax].
        sqlArgList.addAll(spaceIds);
        if (StringUtils.isNotBlank(scheduleName)) {
            sqlArgList.add("%" + scheduleName.toUpperCase() + "%");
        }
        sqlArgList.add(dateMin);
        sqlArgList.add(dateMax);
    }
    
    @Override
    public void handleConcatInfo(FileResourceVO fileResourceVO) {
        // Dispatches on the enum name stored as the record's source type. PUBLISHED and
        // CARDTHUMBNAIL share one parser and TIMINGPUSH has its own. Any other type, or null,
        // leaves the record unchanged.
        String type = fileResourceVO.getFromType();
        
        /* 发布及卡片缩略图 */
        if(ResourceFromType.PUBLISHED.name().equals(type) || ResourceFromType.CARDTHUMBNAIL.name().equals(type)){
            // Fills path, name, target type, source-exists flag and a path display name from the
            // nine-segment info.
            processPublishedFileResourceInfo(fileResourceVO);
            
        /* 定时推送 */
        }else if(ResourceFromType.TIMINGPUSH.name().equals(type)){
            // Fills path, name, a push target type and the source-exists flag from the
            // seven-segment info.
            processTimingPushFileResourceInfo(fileResourceVO);
        }
    }

    /**
     * 处理发布来源的文件信息
     * @param resourceFile
     */
    @SuppressWarnings("unchecked")
    private void processPublishedFileResourceInfo(FileResourceVO resourceFile){
        // The indices follow the order of the FROMPATH segments in the publish file query: publish
        // id, name, path, type, group name, then the four center names.
        String concatInfo = resourceFile.getConcatInfo();
        int publishIdIndex = 0;
        int publishNameIndex = 1;
        int publishPathIndex = 2;
        int publishTypeIndex = 3;
        int publishGroupNameIndex = 4;
        
        int centerName1Index = 5;
        int centerName2Index = 6;
        int centerName3Index = 7;
        int centerName4Index = 8;
        
        // The parts are read by index with no length check, so the info string must hold all nine
        // segments, empty ones included.
        String[] infos = StringUtils.splitConcatInfos(concatInfo);
        
        // A blank publish id, meaning the left join found no publish row, sets sourceExist to
        // false. Path, name and type are copied from the segments even when they are empty.
        resourceFile.setFromPath(infos[publishPathIndex]);
        resourceFile.setFromName(infos[publishNameIndex]);
        resourceFile.setFromTargetType(infos[publishTypeIndex]);
        // 原发布记录是否存在
        resourceFile.setSourceExist(StringUtils.isNotBlank(infos[publishIdIndex]));
        
        // For publish type "1", the display path joins the center names from the first down to the
        // deepest one that is not blank. It is left empty when the publish path segment is blank.
        if("1".equals(infos[publishTypeIndex])){
        	StringBuilder pathFullName = new StringBuilder();
			if (StringUtils.isNotBlank(infos[publishPathIndex])) {
				// The deepest level is checked first, and all names above it are joined even if
				// some are blank. Example: centers "A", "B", "", "" give "A/B", while "A", "", "",
				// "D" give "A///D".
				if (StringUtils.isNotBlank(infos[centerName4Index])) {
					pathFullName.append(infos[centerName1Index]).append("/").append(infos[centerName2Index]).append("/")
							.append(infos[centerName3Index]).append("/").append(infos[centerName4Index]);
				} else if (StringUtils.isNotBlank(infos[centerName3Index])) {
					pathFullName.append(infos[centerName1Index]).append("/").append(infos[centerName2Index]).append("/")
							.append(infos[centerName3Index]);
				} else if (StringUtils.isNotBlank(infos[centerName2Index])) {
					pathFullName.append(infos[centerName1Index]).append("/").append(infos[centerName2Index]);
				} else if (StringUtils.isNotBlank(infos[centerName1Index])) {
					pathFullName.append(infos[centerName1Index]);
				}
			}
			// For type "1" the display name is always set, and it becomes an empty string when no
			// center name was found.
			resourceFile.setFromPathName(pathFullName.toString());
        }else if("5".equals(infos[publishTypeIndex])){
            // For type "5", the group name joined through P.FPATH is used directly as the display
            // path.
            resourceFile.setFromPathName(infos[publishGroupNameIndex]);
        }else if("0".equals(infos[publishTypeIndex])){
            // For type "0", the menu path comes from an optionally registered strategy. When no
            // strategy is registered, the path display name is simply not set.
            IPublishMenuStrategy publishMenuStrategy = CustomStrategyRegistrar.getStrategy(IPublishMenuStrategy.class);
            if(null != publishMenuStrategy){
                try{
                    // A one-element list is passed because the strategy works on a list. It gets
                    // this domain's context, transaction and executor, along with the file owner's
                    // user id.
                    publishMenuStrategy.buildMenuPath(Collections.singletonList(resourceFile), resourceFile.getUserId(), this.userContext, this.tx, this.dbExecutor);
                }catch(Exception e){
                    // Any failure from the strategy is logged and not rethrown, so one file's menu
                    // path problem does not stop handleConcatInfo.
                    LogUtil.error("Failed to build menuPath.", e);
                }
            }
        }
        
    }
    
    /**
     * 处理定时推送来源的文件信息
     * @param resourceFile
     */
    private void processTimingPushFileResourceInfo(FileResourceVO resourceFile){
        // The indices follow the seven segments of the timing-push FROMPATH: publish id, name,
        // path, type, push config id, push target, email config id.
        String concatInfo = resourceFile.getConcatInfo();
        String PUSH_TARGET_TYPE_EMAIL = "-1";
        int publishIdIndex = 0;
        int publishNameIndex = 1;
        int publishPathIndex = 2;
        int publishTypeIndex = 3; 
        int configIdIndex = 4; //定时推送配置id
        int pushTargetIndex = 5; //定时推送类型
        int emailIdIndex = 6; //邮件推送配置id
        
        // All seven positions are read with no length check, so the info string must keep its
        // empty segments.
        String[] infos = StringUtils.splitConcatInfos(concatInfo);
        
        resourceFile.setFromPath(infos[publishPathIndex]);
        resourceFile.setFromName(infos[publishNameIndex]);
        resourceFile.setFromTargetType(infos[publishTypeIndex]);
        // 若 resourceFile.getFromTargetType() = 2，来源记录：定时推送，则区分定时推送类型和邮件推送类型，并判断配置记录是否存在
        if("2".equals(resourceFile.getFromTargetType())){
            // For publish type "2", the row was joined to a push config, so its push target
            // segment replaces the publish type as the target type.
            String pushType = infos[pushTargetIndex];
            
            resourceFile.setFromTargetType(pushType);
            // Such a record counts as existing only if both the publish row and the push config
            // row were found.
            resourceFile.setSourceExist(StringUtils.isNotBlank(infos[publishIdIndex]) && StringUtils.isNotBlank(infos[configIdIndex]));
        }else{ // 邮件推送类型固定为-1
            // Every publish type other than "2" is treated as an email push and gets the fixed
            // target type "-1". It exists only if both the publish row and the email config were
            // found.
            resourceFile.setFromTargetType(PUSH_TARGET_TYPE_EMAIL);
            resourceFile.setSourceExist(StringUtils.isNotBlank(infos[publishIdIndex]) && StringUtils.isNotBlank(infos[emailIdIndex]));
        }
    }
    
    /**
     * 为非发布来源的卡片缩略图补充推送配置信息
     * @param list 缩略图文件列表
     */
    private void buildLappPushCustomThumbnailPath(List<FileResourceVO> list) throws AbstractIntegratedException, SQLException {
        List<String> configIds = new ArrayList<>();
        // 只处理不是发布过来的卡片缩略图
        for(FileResourceVO fileResourceVO : list){
            if(ResourceFromType.CARDTHUMBNAIL.toPersistance().equals(fileResourceVO.getFromType()) 
                    && !PublishUtil.isPublish(fileResourceVO.getFromId())){
                configIds.add(fileResourceVO.getFromId());
            }
        }
        
        if(configIds.isEmpty()){
            return;
        }
        
        Map<String, LappSchedulePushConfigModel> pushConfigMap =  getLappDao().loadPushConfigByIds(userContext.getUserId(), configIds);
        if(pushConfigMap.isEmpty()){
            return;
        }
        
        for(FileResourceVO fileResourceVO : list){
            LappSchedulePushConfigModel pushConfigModel = pushConfigMap.get(fileResourceVO.getFromId());
            if(pushConfigModel != null){
                fileResourceVO.setFromTargetType(String.valueOf(pushConfigModel.getPushTargetType()));
                fileResourceVO.setFromPath(pushConfigModel.getId());
                fileResourceVO.setSourceExist(true);
            }
        }
    }
    
    /**
     * Collects run records in the given date range for the current user from three sources:
     * thumbnail runs through the replaceable getter, email runs from the email config DAO, and
     * push runs from the LAPP DAO. They are concatenated in that order, and a null result from any
     * source is skipped.
     */
    @Override
    public List<ScheduleExecuteVO> findScheduleExecuteListByUserId(Date dateMin, Date dateMax) throws AbstractIntegratedException,
            ResourceManagementException {
        try {
            // The getter is taken from the static factory on every call, so an implementation
            // registered later applies to later calls on every instance.
            IGetLappScheduleInfo lappScheduleInfoGetter = LappScheduleInfoGetterFactory.getImpl();
            
            // All three lookups use the user id from this domain's context, not a passed-in value.
            List<ScheduleExecuteVO> updateLappThumbnailList = lappScheduleInfoGetter.getThumbnailScheduleInfo(this.dbExecutor, this.userContext.getUserId(), dateMin, dateMax);
            List<ScheduleExecuteVO> emailPublishExecuteList = this.getEmailConfigDao().findScheduleExecuteListByUserId(this.userContext.getUserId(),
                    dateMin,
                    dateMax);
            List<ScheduleExecuteVO> pushExecuteList = this.getLappDao().findScheduleExecuteListByUserId(this.userContext.getUserId(),
                    dateMin,
                    dateMax);
            
            // A fresh list is returned and the source lists are only copied in, so changing the
            // result does not touch what the DAOs returned. With no records anywhere, an empty
            // list is returned.
            List<ScheduleExecuteVO> list = new ArrayList<ScheduleExecuteVO>();
            if(updateLappThumbnailList != null){
                list.addAll(updateLappThumbnailList);
            }
            
            if(emailPublishExecuteList != null){
                list.addAll(emailPublishExecuteList);
            }
            if(pushExecuteList != null){
                list.addAll(pushExecuteList);
            }
            
            return list;
        }catch(SQLException e){
            // Only SQLException is wrapped as ResourceManagementException.
            // AbstractIntegratedException from the DAOs is passed to the caller as thrown.
            throw new ResourceManagementException(e);
        }
    }
    
    /**
     * IGetLappScheduleInfo 工厂 
     */
    public static class LappScheduleInfoGetterFactory{
        /**
         * Holds one shared implementation for all instances, and starts with the default getter
         * that reads from the publish DAO.
         */
        private static IGetLappScheduleInfo _impl = new LappScheduleInfoGetter();
        
        public static IGetLappScheduleInfo getImpl(){
            return _impl;
        }
        
        /**
         * Replaces the shared implementation for every later call of
         * findScheduleExecuteListByUserId in any instance.
         */
        public static void registImpl(IGetLappScheduleInfo impl){
            _impl = impl;
        }
    }
    
    /**
     * 获取大屏相关定时执行记录的默认实现
     */
    static class LappScheduleInfoGetter implements IGetLappScheduleInfo{
        /**
         * Default thumbnail lookup. It builds a new publish DAO on each call from the executor
         * passed in, instead of using a cached one.
         */
        public List<ScheduleExecuteVO> getThumbnailScheduleInfo(IDBExecutor dbExecuter, String userId, Date dateMin, 
                Date dateMax) throws AbstractIntegratedException, SQLException{
            
            // The user id and the date range are passed through to the DAO unchanged.
            return (new PublishInfoDao(dbExecuter)).findScheduleExecuteListByUserId( userId, dateMin, dateMax);
        }
    }

    /**
     * 获取大屏相关的定时执行记录的接口，实现可通过工厂替换
     */
    public static interface IGetLappScheduleInfo{
        /**
         * A replaceable lookup receives the executor, the user id and the date range. It may
         * return null, which the caller skips, and may throw SQLException, which the caller wraps.
         */
        public List<ScheduleExecuteVO> getThumbnailScheduleInfo(IDBExecutor dbExecuter, String userId, Date dateMin, 
                Date dateMax) throws AbstractIntegratedException, SQLException;
    }
    
}
