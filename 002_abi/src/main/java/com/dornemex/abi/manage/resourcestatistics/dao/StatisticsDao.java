/*
 * Builds paged resource statistics for an admin view: counts of themes, publish records and push
 * configurations per user or per collaboration space, plus detail lists of the resources in one
 * space or in several. Each query method formats page size, offset, a sort column and a checked
 * direction into an SQL template, binds ids and space filters as parameters, and maps rows inside
 * an anonymous ResultHandler. After the query, owner display names are filled in with one batch
 * user lookup and a label chosen by space type. Publish rows get path text from a per-type publish
 * target domain cached on the instance. Light-app rows are then corrected from one remote call
 * whose credentials are resolved lazily and kept in instance fields, so an instance carries state
 * between calls.
 */
package com.dornemex.abi.manage.resourcestatistics.dao;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.manage.resourcestatistics.model.ResourceColumnEnum;
import com.dornemex.abi.manage.resourcestatistics.model.ResourceDetailModel;
import com.dornemex.abi.manage.resourcestatistics.model.ResourceQueryParam;
import com.dornemex.abi.manage.resourcestatistics.model.StatisticsVO;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishLappConfigVO;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.PublishTargetDomainFactory;
import com.dornemex.abi.publish.target.lapp.LappSyncDomain;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.push.email.model.EmailNameRule;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps the executor, transaction manager, user context and schedule engine passed at
 * construction. Everything else (sync domain, light-app credentials, publish target domains) is
 * created on first need and reused for the life of the instance.
 */
public class StatisticsDao {
        private IDBExecutor dbExecutor;
        private UserContext userContext;
        /**
         * Switches the empty-id user queries to preset mode: the listing then binds a single space
         * as the excluded id and the count binds an empty string, so the preset user's rows are no
         * longer filtered out.
         */
        private boolean bPreset = false;
        /**
         * Created on first use by getLappSyncDomain and used only to read the synced datacenter
         * UUID.
         */
        private LappSyncDomain lappSyncDomain;
        /**
         * Overwritten with the registered strategy on every getLappStrategyImpl call rather than
         * reused.
         */
        private ILappStrategy lappStrategy;
        private IScheduleEngine scheduleEngine;
        private ITransactionManagement tx;
        /**
         * First light-app config found with a non-blank user id; once set, getPublishLappConfigVO
         * no longer asks the strategy.
         */
        private PublishLappConfigVO initPublishLappConfigVO;
        /**
         * Filled by the same strategy call as the config; its user id, when present, takes
         * priority over the config's in getAnalysisByPublishIds.
         */
        private LappUserContext lappUserContext;
        /**
         * Publish target domains keyed by publish type. A null from the factory is stored too, but
         * get cannot tell it from a miss, so the factory is asked again next time.
         */
        private Map<Integer, AbstractPublishTargetDomain> publishTargetDomainMap;
        /**
         * Compared as a string against the FTYPE column; matching publish rows are gathered for
         * fixLightappPath.
         */
        private String LIGHT_APP_TYPE = "2";


    /**
     * Only stores collaborators; no query or remote lookup happens until a method needs it.
     */
    public StatisticsDao(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext, IScheduleEngine scheduleEngine) {
        this.tx = tx;
        this.scheduleEngine = scheduleEngine;
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    /**
     * Built from the same user context, transaction manager and executor as this object, once per
     * instance.
     */
    private LappSyncDomain getLappSyncDomain() {
        if (lappSyncDomain == null) {
            lappSyncDomain = new LappSyncDomain(userContext, tx, dbExecutor);
        }
        return lappSyncDomain;
    }


    /**
     * Returns one page of per-user counts: themes of type '0' (SUBJECTNUM) and '1' (DSBNUM),
     * publish records, and push plus email configs, with TOTAL as their sum. userIds must be
     * non-null; an empty list means every user found in the four source tables. field must pass
     * checkSortField and order checkSortOrder, or an SQLException is thrown before any query runs.
     */
    public List<StatisticsVO> queryResourcesByUserId(List<String> userIds, Integer offset, Integer pageSize, String field, String order) throws AbstractIntegratedException, SQLException {
        // Bound as the single parameter when no ids are given, so that user is left out of the
        // listing.
        String presetUserId = IntegratedHelper.getPresetUserId();

        String sql;
        if (userIds.size()==0){
            if(bPreset){
                // In preset mode the bound value becomes one space, so the filter only repeats the
                // blank-id exclusion and the preset user stays in the list.
                presetUserId = " ";
                // FUI is the distinct set of user ids from themes, publish creators, push configs
                // and email configs; each count is left-joined, so a user with no rows of a kind
                // gets 0 through ISNULL. The publish count keeps rows that are not extreport and
                // not type 6 or 2, plus type-2 rows whose path is lightapp, since AND binds before
                // OR. #1 is the user filter; the four %s slots are filled by String.format below.
                sql = "SELECT    TOP %s,%s \tFUI.FUSERID , \tISNULL(QT.FSUBJECT, 0) AS SUBJECTNUM  , \tISNULL(QT.FDSB, 0) AS DSBNUM  , \tISNULL(QP.FPUBLISH, 0) AS PUBLISHNUM  , \tISNULL(FFS.FSUM, 0) AS PUSHCONFIGNUM  ,    (ISNULL(QT.FSUBJECT, 0) + ISNULL(QT.FDSB, 0) + ISNULL(QP.FPUBLISH, 0) + ISNULL(FFS.FSUM, 0)) as TOTAL FROM (SELECT FUSERID FROM (SELECT FUSERID FROM T_ABI_THEME  UNION SELECT FCREATORID FROM T_ABI_PUBLISH  UNION SELECT FUSERID FROM T_ABI_PUSH_CONFIG_INFO  UNION SELECT FUSERID FROM T_ABI_PUB_EMAIL_CONF ) FAUI WHERE #1 ) FUI LEFT JOIN (SELECT \tFUSERID , \tCOUNT(CASE WHEN FTYPE='0' THEN 1 ELSE NULL END) AS FSUBJECT , \tCOUNT(CASE WHEN FTYPE='1' THEN 1 ELSE NULL END) AS FDSB FROM T_ABI_THEME \tGROUP BY FUSERID) QT ON QT.FUSERID = FUI.FUSERID  LEFT JOIN \t (SELECT FCREATORID AS FUSERID , \tCOUNT(FID) AS FPUBLISH FROM \tT_ABI_PUBLISH  WHERE FSOURCE != 'extreport'    AND FTYPE != '6' AND FTYPE != '2' OR (FTYPE = '2' AND FPATH = 'lightapp')\tGROUP BY FCREATORID) QP ON \tQP.FUSERID  = FUI.FUSERID LEFT JOIN  (SELECT FUSERID ,    SUM(SUM1) AS FSUM FROM (SELECT FUSERID , \tCOUNT(FID) AS SUM1 FROM T_ABI_PUSH_CONFIG_INFO \tGROUP BY FUSERID UNION ALL SELECT FUSERID ,    COUNT(FID) AS SUM1 FROM \tT_ABI_PUB_EMAIL_CONF    GROUP BY FUSERID) FPC    GROUP BY FUSERID) FFS ON    FFS.FUSERID = FUI.FUSERID ORDER BY %s %s "
                        .replace("#1", " FUSERID IS NOT NULL AND FUSERID != ? ");
            }else{
                // Excludes blank and NULL ids and the preset user id bound to the one placeholder.
                sql = "SELECT    TOP %s,%s \tFUI.FUSERID , \tISNULL(QT.FSUBJECT, 0) AS SUBJECTNUM  , \tISNULL(QT.FDSB, 0) AS DSBNUM  , \tISNULL(QP.FPUBLISH, 0) AS PUBLISHNUM  , \tISNULL(FFS.FSUM, 0) AS PUSHCONFIGNUM  ,    (ISNULL(QT.FSUBJECT, 0) + ISNULL(QT.FDSB, 0) + ISNULL(QP.FPUBLISH, 0) + ISNULL(FFS.FSUM, 0)) as TOTAL FROM (SELECT FUSERID FROM (SELECT FUSERID FROM T_ABI_THEME  UNION SELECT FCREATORID FROM T_ABI_PUBLISH  UNION SELECT FUSERID FROM T_ABI_PUSH_CONFIG_INFO  UNION SELECT FUSERID FROM T_ABI_PUB_EMAIL_CONF ) FAUI WHERE #1 ) FUI LEFT JOIN (SELECT \tFUSERID , \tCOUNT(CASE WHEN FTYPE='0' THEN 1 ELSE NULL END) AS FSUBJECT , \tCOUNT(CASE WHEN FTYPE='1' THEN 1 ELSE NULL END) AS FDSB FROM T_ABI_THEME \tGROUP BY FUSERID) QT ON QT.FUSERID = FUI.FUSERID  LEFT JOIN \t (SELECT FCREATORID AS FUSERID , \tCOUNT(FID) AS FPUBLISH FROM \tT_ABI_PUBLISH  WHERE FSOURCE != 'extreport'    AND FTYPE != '6' AND FTYPE != '2' OR (FTYPE = '2' AND FPATH = 'lightapp')\tGROUP BY FCREATORID) QP ON \tQP.FUSERID  = FUI.FUSERID LEFT JOIN  (SELECT FUSERID ,    SUM(SUM1) AS FSUM FROM (SELECT FUSERID , \tCOUNT(FID) AS SUM1 FROM T_ABI_PUSH_CONFIG_INFO \tGROUP BY FUSERID UNION ALL SELECT FUSERID ,    COUNT(FID) AS SUM1 FROM \tT_ABI_PUB_EMAIL_CONF    GROUP BY FUSERID) FPC    GROUP BY FUSERID) FFS ON    FFS.FUSERID = FUI.FUSERID ORDER BY %s %s "
                        .replace("#1", " FUSERID != ' ' AND FUSERID IS NOT NULL AND FUSERID != ? ");

            }
        }else{
            // Sized with the id count; the ids are bound in list order below.
            InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(userIds.size());
            sql = "SELECT    TOP %s,%s \tFUI.FUSERID , \tISNULL(QT.FSUBJECT, 0) AS SUBJECTNUM  , \tISNULL(QT.FDSB, 0) AS DSBNUM  , \tISNULL(QP.FPUBLISH, 0) AS PUBLISHNUM  , \tISNULL(FFS.FSUM, 0) AS PUSHCONFIGNUM  ,    (ISNULL(QT.FSUBJECT, 0) + ISNULL(QT.FDSB, 0) + ISNULL(QP.FPUBLISH, 0) + ISNULL(FFS.FSUM, 0)) as TOTAL FROM (SELECT FUSERID FROM (SELECT FUSERID FROM T_ABI_THEME  UNION SELECT FCREATORID FROM T_ABI_PUBLISH  UNION SELECT FUSERID FROM T_ABI_PUSH_CONFIG_INFO  UNION SELECT FUSERID FROM T_ABI_PUB_EMAIL_CONF ) FAUI WHERE #1 ) FUI LEFT JOIN (SELECT \tFUSERID , \tCOUNT(CASE WHEN FTYPE='0' THEN 1 ELSE NULL END) AS FSUBJECT , \tCOUNT(CASE WHEN FTYPE='1' THEN 1 ELSE NULL END) AS FDSB FROM T_ABI_THEME \tGROUP BY FUSERID) QT ON QT.FUSERID = FUI.FUSERID  LEFT JOIN \t (SELECT FCREATORID AS FUSERID , \tCOUNT(FID) AS FPUBLISH FROM \tT_ABI_PUBLISH  WHERE FSOURCE != 'extreport'    AND FTYPE != '6' AND FTYPE != '2' OR (FTYPE = '2' AND FPATH = 'lightapp')\tGROUP BY FCREATORID) QP ON \tQP.FUSERID  = FUI.FUSERID LEFT JOIN  (SELECT FUSERID ,    SUM(SUM1) AS FSUM FROM (SELECT FUSERID , \tCOUNT(FID) AS SUM1 FROM T_ABI_PUSH_CONFIG_INFO \tGROUP BY FUSERID UNION ALL SELECT FUSERID ,    COUNT(FID) AS SUM1 FROM \tT_ABI_PUB_EMAIL_CONF    GROUP BY FUSERID) FPC    GROUP BY FUSERID) FFS ON    FFS.FUSERID = FUI.FUSERID ORDER BY %s %s "
                    .replace("#1", inSqlConditionBuilder.build("FUSERID"));
        }

        // Fills the slots in order: pageSize and offset into TOP, then column and direction into
        // ORDER BY. The sort values go into the SQL text, not parameters, hence the checks; field
        // TOTAL with order desc passes, while TOTAL;-- throws.
        sql = String.format(sql, pageSize, offset, checkSortField(field), checkSortOrder(order));

        // The parameter array has to match the filter chosen above: all ids for the IN condition,
        // otherwise the one excluded id.
        List<StatisticsVO> statisticsVOS = dbExecutor.query(sql, userIds.size() > 0 ? userIds.toArray() : new Object[]{presetUserId},
                new ResultHandler<List<StatisticsVO>>() {
                    @Override
                    public List<StatisticsVO> handle(ResultSet rs) throws
                            SQLException {
                        // One StatisticsVO per row; the counts are read as ints, and ISNULL in the
                        // SQL keeps them from being NULL.
                        List<StatisticsVO> statisticsVOS = new ArrayList<>(10);
                        while (rs.next()) {
                            StatisticsVO statisticsVO = new StatisticsVO();
                            statisticsVO.setUserId(rs.getString("FUSERID"));
                            statisticsVO.setSubjectNum(rs.getInt("SUBJECTNUM"));
                            statisticsVO.setDsbNum(rs.getInt("DSBNUM"));
                            statisticsVO.setPublishNum(rs.getInt("PUBLISHNUM"));
                            statisticsVO.setPushConfigNum(rs.getInt("PUSHCONFIGNUM"));
                            statisticsVO.setTotal(rs.getInt("TOTAL"));

                            statisticsVOS.add(statisticsVO);
                        }
                        return statisticsVOS;
                    }
                });
        // Each FUSERID must parse as a long; a non-numeric id throws NumberFormatException here,
        // whereas fixedUserAndName logs and skips such ids.
        List<Long> userList = new ArrayList<>(10);
        for (StatisticsVO statisticsVO : statisticsVOS) {
            userList.add(Long.valueOf(statisticsVO.getUserId()));
        }

        // One batch lookup for the whole page; the result is keyed by the id string, not the Long.
        Map<String, Map<String, Object>> userAndNameMap = IntegratedHelper.getUserAndName(userList);
        for (int i = 0; i < statisticsVOS.size(); i++) {
            String userId = statisticsVOS.get(i).getUserId();
            Map<String, Object> userAndName = userAndNameMap.get(userId);
            // Users missing from the lookup keep no display name.
            if (userAndName != null) {
                // Combines the two fields, e.g. name A and username a01 give A(a01).
                statisticsVOS.get(i).setUserAndName(userAndName.get("name") + "(" + userAndName.get("username") + ")");
            }
        }

        return statisticsVOS;
    }

    /**
     * Returns one page of per-space counts for collaboration spaces that match the id, type and
     * name filters in queryParam. The sort column is the order field enum's name, so only the
     * direction needs checking.
     */
    public List<StatisticsVO> querySpaceResourcesByIds(ResourceQueryParam queryParam, Integer offset, Integer pageSize) throws AbstractIntegratedException, SQLException {
        // Room for every space id plus the type and name parameters.
        List<Object> paramList = new ArrayList<>(queryParam.getSpaceIds().size() + 2);
        // C_SPACE selects the filtered spaces; WHERE 1 = 1 lets the generated fragments, which
        // each start with AND, attach without a special first case. Theme counts go through each
        // space's theme groups, and publish and push counts are grouped by FSPACEID with the same
        // publish filter as the per-user query. Five %s slots: pageSize, offset, space condition,
        // order field, direction.
        String sql = "SELECT    TOP %s,%s    C_SPACE.FCREATORID, \tC_SPACE.FSPACEID, \tC_SPACE.FNAME, \tC_SPACE.FSPACETYPE, \tISNULL(QT.FSUBJECT, 0) AS SUBJECTNUM  , \tISNULL(QT.FDSB, 0) AS DSBNUM  , \tISNULL(QP.FPUBLISH, 0) AS PUBLISHNUM  , \tISNULL(FFS.FSUM, 0) AS PUSHCONFIGNUM  ,    (ISNULL(QT.FSUBJECT, 0) + ISNULL(QT.FDSB, 0) + ISNULL(QP.FPUBLISH, 0) + ISNULL(FFS.FSUM, 0)) as TOTAL FROM (SELECT FID AS FSPACEID, FCREATORID, FNAME, FSPACETYPE FROM T_ABI_COLLABORATION_SPACE WHERE 1 = 1 %s) C_SPACE LEFT JOIN (SELECT FSPACEID, COUNT(CASE WHEN FTYPE='0' THEN 1 ELSE NULL END) AS FSUBJECT, COUNT(CASE WHEN FTYPE='1' THEN 1 ELSE NULL END) AS FDSB FROM T_ABI_THEME_GROUP THEME_GROUP LEFT JOIN T_ABI_THEME THEME ON THEME_GROUP.FID = THEME.FTHEMEGROUPID GROUP BY THEME_GROUP.FSPACEID) QT ON QT.FSPACEID = C_SPACE.FSPACEID LEFT JOIN \t(SELECT FSPACEID, COUNT(FID) AS FPUBLISH FROM T_ABI_PUBLISH WHERE FSOURCE != 'extreport' AND FTYPE != '6' AND FTYPE != '2' OR (FTYPE = '2' AND FPATH = 'lightapp')GROUP BY FSPACEID) QP ON QP.FSPACEID  = C_SPACE.FSPACEID LEFT JOIN (SELECT FSPACEID , SUM(SUM1) AS FSUM FROM (SELECT FSPACEID , COUNT(FID) AS SUM1 FROM T_ABI_PUSH_CONFIG_INFO GROUP BY FSPACEID UNION ALL SELECT FSPACEID , COUNT(FID) AS SUM1 FROM T_ABI_PUB_EMAIL_CONF GROUP BY FSPACEID) FPC GROUP BY FSPACEID) FFS ON FFS.FSPACEID = C_SPACE.FSPACEID ORDER BY %s %s ";
        // Must run before String.format: it yields the third slot's text and adds the parameters
        // in the same order as its placeholders.
        String spaceCondition = generateSpaceCondition(queryParam, paramList);
        // A null order becomes the string "null" through String.valueOf, which checkSortOrder
        // rejects.
        sql = String.format(sql, pageSize, offset, spaceCondition, queryParam.getOrderField().name(), checkSortOrder(String.valueOf(queryParam.getOrder())));

        List<StatisticsVO> statisticsVOS = dbExecutor.query(sql, paramList.toArray(),
                new ResultHandler<List<StatisticsVO>>() {
                    @Override
                    public List<StatisticsVO> handle(ResultSet rs) throws
                            SQLException {
                        // Reads counts plus the space's creator, id, name and numeric type, which
                        // fixedUserAndName needs for the label.
                        List<StatisticsVO> statisticsVOS = new ArrayList<>(10);
                        while (rs.next()) {
                            StatisticsVO statisticsVO = new StatisticsVO();
                            statisticsVO.setSubjectNum(rs.getInt("SUBJECTNUM"));
                            statisticsVO.setDsbNum(rs.getInt("DSBNUM"));
                            statisticsVO.setPublishNum(rs.getInt("PUBLISHNUM"));
                            statisticsVO.setPushConfigNum(rs.getInt("PUSHCONFIGNUM"));
                            statisticsVO.setTotal(rs.getInt("TOTAL"));
                            statisticsVO.setSpaceCreator(rs.getString("FCREATORID"));
                            statisticsVO.setSpaceId(rs.getString("FSPACEID"));
                            statisticsVO.setSpaceName(rs.getString("FNAME"));
                            statisticsVO.setSpaceType(rs.getInt("FSPACETYPE"));

                            statisticsVOS.add(statisticsVO);
                        }
                        return statisticsVOS;
                    }
                });
        // Sets userAndName from the space type and creator; see fixedUserAndName.
        fixedUserAndName(statisticsVOS);
        return statisticsVOS;
    }

    /**
     * Lists themes in the first space of queryParam.getSpaceIds(), which must hold at least one
     * id. The subject type selects themes with FTYPE '0'; any other type selects '1'.
     */
    public List<ResourceDetailModel> querySubjectOrDSBDetail(ResourceQueryParam queryParam, Integer offset, Integer pageSize) throws AbstractIntegratedException, SQLException {
        String sql = null;
        if (queryParam.getType() == ResourceColumnEnum.subject) {
            // Because T.FTYPE is tested in WHERE, rows where the left joins found no theme are
            // dropped, so a space with no themes yields an empty list.
            sql = "SELECT TOP %s,%s T.FUSERID AS FUSERID ,G.FNAME AS FPATH,T.FNAME AS FNAME,T.FCREATEDATE AS FCREATETIME,C_SPACE.FSPACETYPE,C_SPACE.FNAME AS FSPACENAME FROM (T_ABI_COLLABORATION_SPACE C_SPACE LEFT JOIN T_ABI_THEME_GROUP G ON C_SPACE.FID = G.FSPACEID LEFT JOIN T_ABI_THEME T ON T.FTHEMEGROUPID = G.FID) WHERE C_SPACE.FID = ? AND T.FTYPE = '0'  ORDER BY %s %s";
        } else {
            sql = "SELECT TOP %s,%s T.FUSERID AS FUSERID ,G.FNAME AS FPATH,T.FNAME AS FNAME,T.FCREATEDATE AS FCREATETIME,C_SPACE.FSPACETYPE,C_SPACE.FNAME AS FSPACENAME FROM (T_ABI_COLLABORATION_SPACE C_SPACE LEFT JOIN T_ABI_THEME_GROUP G ON C_SPACE.FID = G.FSPACEID LEFT JOIN T_ABI_THEME T ON T.FTHEMEGROUPID = G.FID) WHERE C_SPACE.FID = ? AND T.FTYPE = '1'  ORDER BY %s %s";
        }
        // Four slots: pageSize and offset for TOP, then order field name and checked direction.
        sql = String.format(sql, pageSize, offset, queryParam.getOrderField().name(), checkSortOrder(String.valueOf(queryParam.getOrder())));


        List<ResourceDetailModel> models = dbExecutor.query(sql, new Object[]{queryParam.getSpaceIds().get(0)}, new ResultHandler<List<ResourceDetailModel>>() {
            @Override
            public List<ResourceDetailModel> handle(ResultSet rs) throws SQLException {
                List<ResourceDetailModel> res = new ArrayList<>(16);
                // Fetched once per result set for date formatting. The local name hides the
                // IntegratedHelper class inside this handler, so the calls below go to the
                // strategy.
                IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
                while (rs.next()) {
                    ResourceDetailModel model = new ResourceDetailModel();
                    // FCREATETIME is needed as a timestamp; its epoch milliseconds are kept and
                    // also formatted for display.
                    long createtime = rs.getTimestamp("FCREATETIME").getTime();
                    model.setCreateTime(createtime);
                    String createTimeFormat = IntegratedHelper.formatDateTime(new Date(createtime));
                    model.setCreateTimeFormat(createTimeFormat);
                    model.setName(rs.getString("FNAME"));
                    model.setPathName(rs.getString("FPATH"));
                    model.setUserId(rs.getString("FUSERID"));
                    // Every row gets the requested type, since the SQL returned only that theme
                    // type.
                    model.setType(queryParam.getType().name());
                    model.setSpaceType(rs.getInt("FSPACETYPE"));
                    model.setSpaceName(rs.getString("FSPACENAME"));
                    res.add(model);
                }
                return res;
            }
        });
        // Fills userName for each model by space type; see fillModelUserName.
        fillModelUserName(models);
        return models;
    }

    /**
     * Lists publish records in the first space id, with the same publish filter used by the
     * counts, sorted by the order field.
     */
    public List<ResourceDetailModel> queryPublishDetail(ResourceQueryParam queryParam, Integer offset, Integer pageSize) throws AbstractIntegratedException, SQLException {
        // The parentheses around the OR make the space condition apply to both publish branches.
        String sql = "SELECT TOP %s,%s T.FID, T.FCREATORID ,T.FNAME ,T.FCREATETIME ,T.FPATH ,T.FTYPE AS FTYPE,C_SPACE.FSPACETYPE,C_SPACE.FNAME AS FSPACENAME FROM (T_ABI_COLLABORATION_SPACE C_SPACE LEFT JOIN T_ABI_PUBLISH T ON C_SPACE.FID = T.FSPACEID) WHERE (T.FSOURCE != 'extreport' AND T.FTYPE != '6' AND T.FTYPE != '2'  OR (T.FTYPE = '2' AND T.FPATH = 'lightapp')) AND C_SPACE.FID = ? ORDER BY %s %s";
        sql = String.format(sql, pageSize, offset, queryParam.getOrderField().name(), checkSortOrder(String.valueOf(queryParam.getOrder())));


        List<ResourceDetailModel> models = dbExecutor.query(sql, new Object[]{queryParam.getSpaceIds().get(0)}, new ResultHandler<List<ResourceDetailModel>>() {
            @Override
            public List<ResourceDetailModel> handle(ResultSet rs) throws SQLException {
                List<ResourceDetailModel> res = new ArrayList<>(16);
                List<ResourceDetailModel> arrLightApp = new ArrayList<>(16);
                IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
                while (rs.next()) {
                    ResourceDetailModel model = new ResourceDetailModel();
                    model.setFid(rs.getString("FID"));
                    model.setUserId(rs.getString("FCREATORID"));
                    long createtime = rs.getTimestamp("FCREATETIME").getTime();
                    model.setCreateTime(createtime);
                    String createTimeFormat = IntegratedHelper.formatDateTime(new Date(createtime));
                    model.setCreateTimeFormat(createTimeFormat);
                    String name = rs.getString("FNAME");
                    // FTYPE must be non-null here. Light-app rows are also collected so their path
                    // can be replaced once every row has been read.
                    if(rs.getString("FTYPE").equals(LIGHT_APP_TYPE)){
                        model.setName(name.substring(0, name.length()-36)); //去除lightapp名称发布时在末尾新增的uuid
                        arrLightApp.add(model);
                    }else{
                        model.setName(name);
                    }
                    // Path text comes from the target domain for the publish type. For light-app
                    // rows it is overwritten later if the remote lookup returns a match.
                    String pathNames = fillPublishPathNames(rs.getString("FID"),rs.getString("FTYPE"), rs.getString("FPATH"));
                    model.setPathName(pathNames);
                    model.setType(ResourceColumnEnum.publish.name());
                    model.setSpaceType(rs.getInt("FSPACETYPE"));
                    model.setSpaceName(rs.getString("FSPACENAME"));
                    res.add(model);
                }
                // One remote call covers every light-app row on the page. The models in
                // arrLightApp are the same objects held in res, so the new paths show up in the
                // returned list.
                fixLightappPath(arrLightApp);
                return res;
            }
        });
        fillModelUserName(models);
        return models;
    }

    /**
     * Lists push configurations and email push configurations of the first space id, sorted by the
     * order field, all typed as pushConfig.
     */
    public List<ResourceDetailModel> queryPushDetail(ResourceQueryParam queryParam, Integer offset, Integer pageSize) throws AbstractIntegratedException, SQLException {
        // The union tags push rows with FTYPE '2' and their FNAME, and email rows with FTYPE '6',
        // a null FNAME and their FNAMERULE bytes. Both branches filter on the space, so the id is
        // bound twice.
        String sql = "SELECT TOP %s,%s FUSERID,FCREATETIME,FNAME,FNAMERULE,FTYPE,FSPACETYPE,FSPACENAME FROM ((SELECT T.FUSERID,T.FCREATETIME,T.FNAME AS FNAME,null AS FNAMERULE,'2' AS FTYPE,C_SPACE.FSPACETYPE,C_SPACE.FNAME AS FSPACENAME FROM (T_ABI_PUSH_CONFIG_INFO T LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON C_SPACE.FID = T.FSPACEID) WHERE T.FSPACEID = ?)UNION ALL  (SELECT T.FUSERID,T.FCREATETIME,null AS FNAME ,T.FNAMERULE AS FNAMERULE,'6' AS FTYPE,C_SPACE.FSPACETYPE,C_SPACE.FNAME AS FSPACENAME FROM (T_ABI_PUB_EMAIL_CONF T LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON C_SPACE.FID = T.FSPACEID) WHERE T.FSPACEID = ?)) F ORDER BY %s %s";
        sql = String.format(sql, pageSize, offset, queryParam.getOrderField().name(), checkSortOrder(String.valueOf(queryParam.getOrder())));


        String spaceId = queryParam.getSpaceIds().get(0);
        List<ResourceDetailModel> models = dbExecutor.query(sql, new Object[]{spaceId,spaceId}, new ResultHandler<List<ResourceDetailModel>>() {
            @Override
            public List<ResourceDetailModel> handle(ResultSet rs) throws SQLException {
                IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
                List<ResourceDetailModel> res = new ArrayList<>(16);
                while (rs.next()) {
                    ResourceDetailModel model = new ResourceDetailModel();
                    model.setUserId(rs.getString("FUSERID"));
                    long createtime = rs.getTimestamp("FCREATETIME").getTime();
                    model.setCreateTime(createtime);
                    String createTimeFormat = IntegratedHelper.formatDateTime(new Date(createtime));
                    model.setCreateTimeFormat(createTimeFormat);

                    // Email rows have a null FNAME, so their name is read from the serialized name
                    // rule instead.
                    if(StringUtils.isBlank(rs.getString("FNAME"))){
                        EmailNameRule rule = bytes2NameRule(rs.getBytes("FNAMERULE"));
                        model.setName(rule.getName());
                    }else{
                        model.setName(rs.getString("FNAME"));
                    }
                    // With no path, fillPublishPathNames returns the fixed label for type 6 or 2,
                    // so the tag set in the SQL decides the label.
                    String publishPathNames = fillPublishPathNames(null, rs.getString("FTYPE"), null);

                    model.setPathName(publishPathNames);
                    model.setType(ResourceColumnEnum.pushConfig.name());
                    model.setSpaceType(rs.getInt("FSPACETYPE"));
                    model.setSpaceName(rs.getString("FSPACENAME"));
                    res.add(model);
                }
                return res;
            }
        });
        fillModelUserName(models);
        return models;
    }


    /**
     * Counts resources across the filtered spaces. With no type list it returns the overall total;
     * otherwise it adds the summed columns whose labels equal the enum names, e.g. types subject
     * and publish with sums 3 and 5 give 8.
     */
    public Integer countAllTypeDetail(ResourceQueryParam queryParam) throws AbstractIntegratedException, SQLException {
        List<Object> paramList = new ArrayList<>(queryParam.getSpaceIds().size() + 2);
        // Wraps the per-space counts from querySpaceResourcesByIds in SUM over all matching
        // spaces; the column labels subject, dsb, publish and pushConfig are chosen to match the
        // enum names read below.
        String sql = "SELECT SUM(SUBJECTNUM) AS subject, SUM(DSBNUM) AS dsb, SUM(PUBLISHNUM) AS publish, SUM(PUSHCONFIGNUM) AS pushConfig, SUM(TOTAL) AS TOTAL_COUNT FROM (SELECT ISNULL(QT.FSUBJECT, 0) AS SUBJECTNUM, ISNULL(QT.FDSB, 0) AS DSBNUM, ISNULL(QP.FPUBLISH, 0) AS PUBLISHNUM, ISNULL(FFS.FSUM, 0) AS PUSHCONFIGNUM, (ISNULL(QT.FSUBJECT, 0) + ISNULL(QT.FDSB, 0) + ISNULL(QP.FPUBLISH, 0) + ISNULL(FFS.FSUM, 0)) as TOTAL FROM (SELECT FID AS FSPACEID, FCREATORID, FNAME, FSPACETYPE FROM T_ABI_COLLABORATION_SPACE WHERE 1 = 1 %s) C_SPACE LEFT JOIN (SELECT FSPACEID, COUNT(CASE WHEN FTYPE='0' THEN 1 ELSE NULL END) AS FSUBJECT, COUNT(CASE WHEN FTYPE='1' THEN 1 ELSE NULL END) AS FDSB FROM T_ABI_THEME_GROUP THEME_GROUP LEFT JOIN T_ABI_THEME THEME ON THEME_GROUP.FID = THEME.FTHEMEGROUPID GROUP BY THEME_GROUP.FSPACEID) QT ON QT.FSPACEID = C_SPACE.FSPACEID LEFT JOIN \t(SELECT FSPACEID, COUNT(FID) AS FPUBLISH FROM T_ABI_PUBLISH WHERE FSOURCE != 'extreport' AND FTYPE != '6' AND FTYPE != '2' OR (FTYPE = '2' AND FPATH = 'lightapp')GROUP BY FSPACEID) QP ON QP.FSPACEID  = C_SPACE.FSPACEID LEFT JOIN (SELECT FSPACEID , SUM(SUM1) AS FSUM FROM (SELECT FSPACEID , COUNT(FID) AS SUM1 FROM T_ABI_PUSH_CONFIG_INFO GROUP BY FSPACEID UNION ALL SELECT FSPACEID , COUNT(FID) AS SUM1 FROM T_ABI_PUB_EMAIL_CONF GROUP BY FSPACEID) FPC GROUP BY FSPACEID) FFS ON FFS.FSPACEID = C_SPACE.FSPACEID) T";
        sql = String.format(sql, generateSpaceCondition(queryParam, paramList));
        return dbExecutor.query(sql, paramList.toArray(), new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                // An aggregate without GROUP BY returns one row. If no space matches, the sums are
                // NULL and getInt reads them as 0.
                if (rs.next()) {
                    if (CollectionUtils.isEmpty(queryParam.getTypeList())) {
                        return rs.getInt("TOTAL_COUNT");
                    }
                    int count = 0;
                    for (ResourceColumnEnum type : queryParam.getTypeList()) {
                        count += rs.getInt(type.name());
                    }
                    return count;
                }
                return 0;
            }
        });
    }


    /**
     * Returns a page of themes, publish records and push configs across the filtered spaces,
     * optionally limited to some resource types. Each row's FSOURCE column decides how it is
     * mapped.
     */
    public List<ResourceDetailModel> queryAllTypeDetail(ResourceQueryParam queryParam, Integer offset, Integer pageSize) throws AbstractIntegratedException, SQLException {
        // user to search three type
        String sql = SqlConstant.QUERY_ALL_TYPE;

        // Sized for four copies of the space parameters plus the type names.
        List<Object> paramList = new ArrayList<>(queryParam.getSpaceIds().size() * 4 + 8);
        List<Object> spaceParamList = new ArrayList<>(queryParam.getSpaceIds().size());
        // Built like generateSpaceCondition, but qualified with the C_SPACE alias instead of the
        // full table name.
        String spaceCondition = "";
        if (CollectionUtils.isNotEmpty(queryParam.getSpaceIds())) {
            InSqlConditionBuilder sqlConditionBuilder = new InSqlConditionBuilder(queryParam.getSpaceIds().size());
            spaceCondition = spaceCondition + "AND " + sqlConditionBuilder.build("C_SPACE.FID");
            spaceParamList.addAll(queryParam.getSpaceIds());
        }
        if (queryParam.getSpaceType() != null) {
            spaceCondition = spaceCondition + "AND C_SPACE.FSPACETYPE = ?";
            spaceParamList.add(queryParam.getSpaceType());
        }
        if (StringUtils.isNotEmpty(queryParam.getSpaceName())) {
            spaceCondition = spaceCondition + "AND C_SPACE.FNAME LIKE ?";
            spaceParamList.add("%" + queryParam.getSpaceName() + "%");
        }
        String limitCondition = "";
        // Paging is optional: with either value null the limit text is empty and every row is
        // returned; pageSize 20 and offset 40 give TOP 20,40.
        if (pageSize != null && offset != null) {
            limitCondition = String.format("TOP %s,%s", pageSize, offset);
        }
        // The space condition is inserted four times into the template, so its parameters are
        // added four times in the same order, before the type names that come after them.
        for (int i = 0; i < 4; i++) {
            paramList.addAll(spaceParamList);
        }
        String resourceTypeCondition = "";
        if (CollectionUtils.isNotEmpty(queryParam.getTypeList())) {
            InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(queryParam.getTypeList().size());
            // Enum names are bound as the parameters compared with HBC.RESOURCE_TYPE.
            resourceTypeCondition = "AND " + inSqlConditionBuilder.build("HBC.RESOURCE_TYPE");
            paramList.addAll(queryParam.getTypeList().stream().map(Enum::name).collect(Collectors.toList()));
        }

        // Eight slots in order: limit, the space condition four times, the type condition, order
        // field, direction.
        sql = String.format(sql, limitCondition, spaceCondition, spaceCondition, spaceCondition, spaceCondition, resourceTypeCondition, queryParam.getOrderField().name(), checkSortOrder(String.valueOf(queryParam.getOrder())));
        List<ResourceDetailModel> models = dbExecutor.query(sql, paramList.toArray(), new ResultHandler<List<ResourceDetailModel>>() {
            @Override
            public List<ResourceDetailModel> handle(ResultSet rs) throws SQLException {
                IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
                List<ResourceDetailModel> res = new ArrayList<>(16);
                List<ResourceDetailModel> arrLightApp = new ArrayList<>(16);
                while (rs.next()) {
                    ResourceDetailModel model = new ResourceDetailModel();
                    long createtime = rs.getTimestamp("FCREATETIME").getTime();
                    model.setCreateTime(createtime);
                    String createTimeFormat = IntegratedHelper.formatDateTime(new Date(createtime));
                    model.setCreateTimeFormat(createTimeFormat);
                    model.setUserId(rs.getString("FUSERID"));
                    model.setFid(rs.getString("FID"));

                    // FSOURCE must be non-null. A source matching none of the three names gets
                    // only the fields set after the branches.
                    String source = rs.getString("FSOURCE");
                    if (source.equals(ResourceColumnEnum.subOrdsb.name())) {
                        model.setName(rs.getString("FNAME"));
                        model.setPathName(rs.getString("FPATH"));
                        // Theme rows of type '0' become subject, any other type becomes dsb.
                        if (rs.getString("FTYPE").equals("0")) {
                            model.setType(ResourceColumnEnum.subject.name());
                        } else {
                            model.setType(ResourceColumnEnum.dsb.name());
                        }
                    } else if (source.equals(ResourceColumnEnum.publish.name())) {
                        model.setType(source);
                        String fname = rs.getString("FNAME");

                        if(rs.getString("FTYPE").equals(LIGHT_APP_TYPE)){
                            model.setName(fname.substring(0, fname.length()-36)); //去除lightapp名称发布时在末尾新增的uuid
                            arrLightApp.add(model);
                        }else{
                            model.setName(fname);
                        }
                        String pathNames = fillPublishPathNames(rs.getString("FID"),rs.getString("FTYPE"),rs.getString("FPATH"));
                        model.setPathName(pathNames);

                    } else if (source.equals(ResourceColumnEnum.pushConfig.name())) {
                        if(StringUtils.isBlank(rs.getString("FNAME"))){
                            EmailNameRule rule = bytes2NameRule(rs.getBytes("FNAMERULE"));
                            model.setName(rule.getName());
                        }else{
                            model.setName(rs.getString("FNAME"));
                        }
                        model.setType(source);
                        // A null path makes the path text the fixed push label for the row's
                        // FTYPE.
                        String publishPathNames = fillPublishPathNames(null, rs.getString("FTYPE"), null);
                        model.setPathName(publishPathNames);
                    }
                    // Fields filled for every source, which the label logic in fillModelUserName
                    // relies on.
                    model.setSpaceType(rs.getInt("FSPACETYPE"));
                    model.setSpaceName(rs.getString("FSPACENAME"));
                    model.setSpaceId(rs.getString("FSPACEID"));
                    res.add(model);
                }
                // Same single remote fix-up as queryPublishDetail, applied only to light-app
                // publish rows.
                fixLightappPath(arrLightApp);
                return res;
            }
        });
        fillModelUserName(models);
        return models;
    }

    /**
     * Sets each model's userName by space type: 2 gets the preset label, 1 the personal prefix
     * plus name(username), any other type the collaboration prefix plus the space name. Every
     * userId must parse as a long.
     */
    private void fillModelUserName(List<ResourceDetailModel> models) throws IntegratedRuntimeException {
        // The set removes duplicate owners before the batch lookup.
        Set<Long> userIds = new HashSet<>(models.size());
        for (ResourceDetailModel model : models) {
            userIds.add(Long.valueOf(model.getUserId()));
        }
        Map<String, Map<String, Object>> userAndName = IntegratedHelper.getUserAndName(new ArrayList<>(userIds));
        // Labels are fetched once, before the loop, by message key with the given fallback text.
        String presetName = Messages.getMLS(userContext, "presetSpaceName", "预置空间", Messages.ProjectName.ABI_BIZ_COMMON);
        String personalName = Messages.getMLS(userContext, "personalPrefix", "个人：", Messages.ProjectName.ABI_BIZ_COMMON);
        String collaborationName = Messages.getMLS(userContext, "collaborationPrefix", "协作空间：", Messages.ProjectName.ABI_BIZ_COMMON);

        for (ResourceDetailModel model : models) {
            if (model.getSpaceType() == 2) {
                model.setUserName(presetName);
            } else if (model.getSpaceType() == 1) {
                Map<String, Object> nameAndUserNameMap = userAndName.get(model.getUserId());
                // Personal-space owners missing from the lookup leave userName unset.
                if (nameAndUserNameMap != null) {
                    model.setUserName(personalName + nameAndUserNameMap.get("name") + "(" + nameAndUserNameMap.get("username") + ")");
                }
            } else {
                model.setUserName(collaborationName + model.getSpaceName());
            }
        }
    }

    /**
     * Counts distinct user ids across the four source tables, since UNION removes duplicates;
     * gives the total row count for queryResourcesByUserId.
     */
    public Integer getResourcesCountById(List<String> userIds) throws AbstractIntegratedException, SQLException {

        String presetUserId = IntegratedHelper.getPresetUserId();

        String sql;
        if (userIds.size()==0) {
            // In preset mode an empty string is bound, so the preset user is counted.
            if(bPreset){
                presetUserId = "";
            }
            // Only the bound id is excluded here; NULL ids still drop out because a comparison
            // with NULL is never true.
            sql = "SELECT COUNT(1) RESOURCE_COUNT FROM (SELECT FUSERID FROM T_ABI_THEME  UNION SELECT FCREATORID FROM T_ABI_PUBLISH UNION SELECT FUSERID FROM T_ABI_PUSH_CONFIG_INFO UNION SELECT FUSERID FROM T_ABI_PUB_EMAIL_CONF) FAUI WHERE # "
                    .replace("#", " FUSERID != ? ");
        }else{
            InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(userIds.size());
            sql = "SELECT COUNT(1) RESOURCE_COUNT FROM (SELECT FUSERID FROM T_ABI_THEME  UNION SELECT FCREATORID FROM T_ABI_PUBLISH UNION SELECT FUSERID FROM T_ABI_PUSH_CONFIG_INFO UNION SELECT FUSERID FROM T_ABI_PUB_EMAIL_CONF) FAUI WHERE # "
                    .replace("#", inSqlConditionBuilder.build("FUSERID"));

        }

        // The parameter array has to match the filter: all ids for the IN condition, otherwise the
        // one excluded id.
        return dbExecutor.query(sql, userIds.size() > 0? userIds.toArray():new Object[] { presetUserId }, new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt("RESOURCE_COUNT");
                }
                return 0;
            }
        });
    }

    /**
     * Counts spaces matching the same filters as querySpaceResourcesByIds, for the paging total.
     */
    public Integer countSpaceByIds(ResourceQueryParam queryParam) throws AbstractIntegratedException, SQLException {
        List<Object> paramList = new ArrayList<>(queryParam.getSpaceIds().size() + 2);
        String sql = "SELECT COUNT(1) AS RESOURCE_COUNT FROM T_ABI_COLLABORATION_SPACE WHERE 1 = 1 ";

        // The base SQL ends with a space because every generated fragment begins with AND.
        sql = sql + generateSpaceCondition(queryParam, paramList);

        return dbExecutor.query(sql, paramList.toArray(), new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt("RESOURCE_COUNT");
                }
                return 0;
            }
        });
    }


    /**
     * With a path, asks the target domain for the publish type to turn the stored path into
     * display text. With a blank path it returns the fixed label for type 6 or 2. Anything else,
     * or a type with no domain, gives null. pubType must be numeric.
     */
    private String fillPublishPathNames(String publishId,String pubType, String pubPath) throws SQLException {
        if (StringUtils.isNotBlank(pubPath)) {
            AbstractPublishTargetDomain publishTargetDomain = getPublishTargetDomain(Integer.valueOf(pubType));
            if (publishTargetDomain != null) {
                try {
                    return publishTargetDomain.loadPathNameByPath(pubPath,publishId);
                } catch (AbstractIntegratedException e) {
                    // Wrapped because ResultHandler.handle, where this is called, only declares
                    // SQLException.
                    throw new SQLException(e);
                }
            }
        } else {
            if (6 == Integer.parseInt(pubType)) {
                return Messages.getMLS("emailPushConfiguration", "邮件定时推送配置", Messages.ProjectName.ABI_THEME);
            } else if (2 == Integer.parseInt(pubType)) {
                return Messages.getMLS("lappPushConfiguration", "移动端定时推送配置", Messages.ProjectName.ABI_THEME);
            }
        }
        return null;
    }

    /**
     * 根据发布类型返回指定发布域实现
     */
    public AbstractPublishTargetDomain getPublishTargetDomain(Integer type) {
        // Map created on first call.
        if (publishTargetDomainMap == null) {
            publishTargetDomainMap = new HashMap<>(8);
        }
        AbstractPublishTargetDomain publishTargetDomain = publishTargetDomainMap.get(type);

        if (publishTargetDomain == null) {
            // Created for this type with nulls for two arguments, then cached so later rows of the
            // same type reuse it.
            publishTargetDomain = PublishTargetDomainFactory.createPublishTargetDomain(userContext, null, dbExecutor, null, type);
            publishTargetDomainMap.put(type, publishTargetDomain);
        }
        return publishTargetDomain;
    }

    /**
     * Parses the serialized email name rule as XML into an EmailNameRule; a zero-length array
     * skips parsing and returns a rule with its default state.
     */
    private EmailNameRule bytes2NameRule(byte[] nameRuleBytes) throws SQLException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        EmailNameRule nameRule = new EmailNameRule();
        try {
            outputStream.write(nameRuleBytes);
            // Only a non-empty buffer goes to the XML loader.
            if (outputStream.size() > 0) {
                IXmlElement NameRuleElement = XmlUtil.loadRootElement(new ByteArrayInputStream(outputStream.toByteArray()));
                nameRule.fromXml(NameRuleElement);
            }

            return nameRule;
        } catch (IOException e) {
            // Both failure types become SQLException so they can leave the result handler.
            throw new SQLException(e);
        } catch (XmlParsingException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Fetches analysis data for the given light-app publish ids in one remote call and sets each
     * matching model's path to the light-app label plus its directory path. Any failure is logged
     * and swallowed, so models keep the path set earlier and the listing still returns.
     */
    private void fixLightappPath(List<ResourceDetailModel> arrLightAppModel) {
        if (arrLightAppModel.size() == 0) {
            return;
        }
        List<String> publishIds = new ArrayList<>(arrLightAppModel.size());
        for(int i = 0; i<arrLightAppModel.size(); i++){
            publishIds.add(arrLightAppModel.get(i).getFid());
        }
        String result = null;
        try {
            result = getAnalysisByPublishIds(publishIds);
            Map resultMap = JsonUtil.decodeFromString(result, Map.class);
            // The "{}" returned when credentials are missing decodes to an empty map and ends
            // here.
            if(resultMap == null||resultMap.isEmpty()){
                return;
            }
            // Each entry is expected to carry publishId, directoryName and optionally
            // fullPathName. A missing data list fails in the loop and is caught below.
            List<Map<String, Object>> data = (List)resultMap.get("data");
            for (int i = 0; i < arrLightAppModel.size(); i++) {
                ResourceDetailModel operationRecordVo = arrLightAppModel.get(i);
                // Linear scan per model; break stops at the first entry with the same publish id.
                for(int j = 0;j<data.size();j++){
                    Map<String, Object> analysisVo = data.get(j);

                    if(analysisVo.get("publishId").equals(operationRecordVo.getFid())){
                        String fullPathNameStr = (String) analysisVo.get("directoryName");
                        // fullPathName wins over directoryName when present, joined with slashes,
                        // e.g. [Sales, Q1] gives Sales/Q1.
                        if(analysisVo.containsKey("fullPathName")){
                            List<String> fullPathName = (List<String>) analysisVo.get("fullPathName");
                            fullPathNameStr = String.join("/", fullPathName);
                        }
                        String publishPath = Messages.getMLS("lightapp", "移动轻应用", Messages.ProjectName.MSERVICE_ABI) + "：" + fullPathNameStr;
                        operationRecordVo.setPathName(publishPath);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("Access Light APP Failed", e);
        }
    }

    /**
     * Resolves light-app credentials, preferring the user context's id and type over the first
     * stored config, and posts the ids to the analysis endpoint. Without both values it returns
     * "{}" and makes no call.
     */
    private String getAnalysisByPublishIds(List<String> fixPublishIds) throws AbstractException {
        // Called for its side effect of filling initPublishLappConfigVO and lappUserContext.
        getPublishLappConfigVO();
        String lappUserId = null;
        String lappUserType = null;
        if (lappUserContext != null && StringUtils.isNotEmpty(lappUserContext.getLappUserId())) {
            lappUserId = lappUserContext.getLappUserId();
            lappUserType = lappUserContext.getLappUserType();
        } else if (initPublishLappConfigVO != null) {
            lappUserId = initPublishLappConfigVO.getLappUserId();
            lappUserType = initPublishLappConfigVO.getLappUserType();
        }
        if (StringUtils.isEmpty(lappUserId) || StringUtils.isEmpty(lappUserType)) {
            return "{}";
        }
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("lappUserId", lappUserId);
        paramMap.put("lappUserType", lappUserType);
        // The datacenter UUID comes from the lazily created sync domain.
        paramMap.put("datacenterUUID", getLappSyncDomain().getSyncedDatacenterUUID());
        Map<String, String> publishIdsParams = new HashMap<>();
        // The ids travel as a JSON array string in the publishIds form field.
        publishIdsParams.put("publishIds", JsonUtil.encodeToString(fixPublishIds));
        String result = LappHelper.postByForm(LappApiEnum.QING_LOAD_ANALYSIS_BY_ID_URL, null, publishIdsParams, paramMap);
        return result;
    }

    /**
     * Asks the light-app strategy once to fill a config list and return the light-app user
     * context, and keeps the first config with a non-blank user id. If none has one, the field
     * stays null and the strategy is asked again on the next call.
     */
    private PublishLappConfigVO getPublishLappConfigVO() {

        if (initPublishLappConfigVO == null) {
            List<PublishLappConfigVO> publishLappConfigVOs = new ArrayList<>();
            lappUserContext = getLappStrategyImpl().getLappUserContext(publishLappConfigVOs, userContext, dbExecutor, tx, scheduleEngine);
            for (PublishLappConfigVO publishLappConfigVO : publishLappConfigVOs) {
                // The null check makes the first qualifying config win over later ones.
                if (StringUtils.isNotBlank(publishLappConfigVO.getLappUserId()) && initPublishLappConfigVO == null) {
                    initPublishLappConfigVO = publishLappConfigVO;
                }
            }
        }

        return initPublishLappConfigVO;
    }
    /**
     * Looks up the registered strategy on each call and fails with a RuntimeException if none is
     * registered.
     */
    private ILappStrategy getLappStrategyImpl() {
        lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
        if (lappStrategy == null) {
            throw new RuntimeException("cannot found the implement of ILappStrategy.");
        }
        return lappStrategy;
    }

    /**
     * Accepts an identifier made of letters, digits, underscores and dots that does not start with
     * a digit, e.g. QT.FSUBJECT. Null, TOTAL DESC (space) or 1TOTAL throws SQLException.
     */
    private static String checkSortField(String field) throws SQLException {
        if (field == null || !field.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            throw new SQLException("Invalid sort field: " + field);
        }
        return field;
    }

    /**
     * Accepts ASC or DESC in any case, or blank, and returns the trimmed text as given; " desc "
     * gives "desc" and null gives "", leaving ORDER BY with the database's default direction.
     */
    private static String checkSortOrder(String order) throws SQLException {
        String value = order == null ? "" : order.trim();
        if (value.isEmpty() || "ASC".equalsIgnoreCase(value) || "DESC".equalsIgnoreCase(value)) {
            return value;
        }
        throw new SQLException("Invalid sort order: " + order);
    }

    /**
     * Builds AND fragments for space ids, space type and a name substring, each qualified with the
     * full table name, and appends their parameters to paramList in placeholder order. With no
     * filters it returns "", e.g. name ops binds %ops% for a contains match.
     */
    private String generateSpaceCondition(ResourceQueryParam queryParam, List<Object> paramList) {
        String condition = "";
        if (CollectionUtils.isNotEmpty(queryParam.getSpaceIds())) {
            InSqlConditionBuilder sqlConditionBuilder = new InSqlConditionBuilder(queryParam.getSpaceIds().size());
            condition = condition + "AND " + sqlConditionBuilder.build("T_ABI_COLLABORATION_SPACE.FID");
            paramList.addAll(queryParam.getSpaceIds());
        }
        if (queryParam.getSpaceType() != null) {
            condition = condition + "AND T_ABI_COLLABORATION_SPACE.FSPACETYPE = ?";
            paramList.add(queryParam.getSpaceType());
        }
        if (StringUtils.isNotEmpty(queryParam.getSpaceName())) {
            condition = condition + "AND T_ABI_COLLABORATION_SPACE.FNAME LIKE ?";
            paramList.add("%" + queryParam.getSpaceName() + "%");
        }
        return condition;
    }

    /**
     * Same labelling as fillModelUserName, but for StatisticsVO rows keyed by space creator.
     * Creators that are not numeric are logged and skipped instead of failing the page; duplicates
     * are passed to the lookup as they are.
     */
    private void fixedUserAndName(List<StatisticsVO> statisticsVOS) throws IntegratedRuntimeException {
        List<Long> userList = new ArrayList<>(statisticsVOS.size());

        for (StatisticsVO statisticsVO : statisticsVOS) {
            try {
                userList.add(Long.valueOf(statisticsVO.getSpaceCreator()));
            } catch (NumberFormatException e) {
                LogUtil.warn("Invalid userId: " + statisticsVO.getSpaceCreator() + ", maybe generate by unittest.");
            }
        }
        Map<String, Map<String, Object>> userAndNameMap = IntegratedHelper.getUserAndName(userList);
        String presetName = Messages.getMLS(userContext, "presetSpaceName", "预置空间", Messages.ProjectName.ABI_BIZ_COMMON);
        String personalName = Messages.getMLS(userContext, "personalPrefix", "个人：", Messages.ProjectName.ABI_BIZ_COMMON);
        String collaborationName = Messages.getMLS(userContext, "collaborationPrefix", "协作空间：", Messages.ProjectName.ABI_BIZ_COMMON);

        for (StatisticsVO vo : statisticsVOS) {
            if (vo.getSpaceType() == 2) {
                vo.setUserAndName(presetName);
            } else if (vo.getSpaceType() == 1) {
                // The map is keyed by id string, so the raw creator text is used here; a skipped
                // non-numeric creator finds nothing and keeps no name.
                Map<String, Object> userAndName = userAndNameMap.get(vo.getSpaceCreator());
                if (userAndName != null) {
                    vo.setUserAndName(personalName + userAndName.get("name") + "(" + userAndName.get("username") + ")");
                }
            } else {
                // Collaboration spaces are labelled by space name, not by creator.
                vo.setUserAndName(collaborationName + vo.getSpaceName());
            }
        }
    }
}
