/*
 * Reads and rewrites the database rows behind a hand-over, in which themes, publications, push
 * configurations, file resources, images and collaboration spaces move from one user to another.
 * The HandOverVO queries share one result handler. It maps a common set of column aliases, runs an
 * optional per-query consumer, then calls fixHandOverNames, which may run further lookups for each
 * row. The update methods rewrite the owner, space, path and name columns of the moved objects.
 * The insert methods log each hand-over as an operation row, its source rows and their publication
 * rows, chained through the ids each insert returns. The record readers read that log back and
 * look up user names once per distinct user id, after the result set has been read.
 */
package com.dornemex.abi.manage.handover.dao;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.handover.model.HandOverOpeation;
import com.dornemex.abi.handover.model.HandOverPublish;
import com.dornemex.abi.handover.model.HandOverRecordOperationDataVO;
import com.dornemex.abi.handover.model.HandOverRecordOperationVO;
import com.dornemex.abi.handover.model.HandOverRecordVO;
import com.dornemex.abi.handover.model.HandOverSource;
import com.dornemex.abi.handover.model.HandOverVO;
import com.dornemex.abi.handover.model.PublishTypeEnum;
import com.dornemex.abi.handover.model.SourceTypeEnum;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.PublishTargetDomainFactory;
import com.dornemex.abi.publish.target.email.dao.EmailConfigDao;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Every statement runs through the injected executor, and the instance keeps no state beyond its
 * two constructor fields. Each method's result therefore depends only on its arguments, the
 * current user in userContext and the database contents.
 */
public class HandOverDao {

    /**
     * Supplies the receiver id in loadUnReadHandOverOperationRecord, and is passed to the publish
     * target factory and to EmailConfigDao when fixHandOverNames fills in names.
     */
    private UserContext userContext;

    /**
     * Runs every query, update and id generation here. It is also handed to the helpers built in
     * fixHandOverNames, so their lookups go through the same executor.
     */
    private IDBExecutor dbExecutor;

    /**
     * Stands in for a source name when the joined theme or publication name comes back blank, so
     * the row is still listed. It is a single space, not an empty string, which keeps it apart
     * from the empty name the indirect queries set on purpose for names that still exist.
     */
    public static final String HAS_DELETED = " ";

    /**
     * Neither argument is checked; both are stored as given and used by every method.
     */
    public HandOverDao(UserContext userContext, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    /**
     * Lists publications owned by userId whose source is a subject or dashboard, excluding
     * publish-to type '6', and whose creator differs from the theme's user or has no theme user to
     * compare with. Every row is reported with source type '3' and pub type PUBLISH. Example: a
     * publication owned and created by U on a theme whose user is V passes the filter, because U
     * differs from V.
     */
    public List<HandOverVO> queryIndirectThemePublishDataByUserId(String userId) throws AbstractIntegratedException,
                                                                             SQLException {

        // The inner select filters by owner first, so the joins only see this user's publications.
        // The outer WHERE keeps rows with no matching theme through the IS NULL test, because a
        // plain <> against a null theme user would drop them.
        return dbExecutor.query("SELECT "
                                + "\t\tP.FTAGID AS SOURCEID, "
                                + "\t\tT.FNAME AS SOURCENAME, "
                                + "\t\tG.FNAME AS SOURCEPATHNAME, "
                                + "\t\tG.FID AS SOURCEPATHID, "
                                + "\t\t'3' AS SOURCETYPE, "
                                + "\t\tP.FCREATORID AS SOURCECREATORID, "
                                + "\t\tP.FSOURCE AS PUBSOURCETYPE, "
                                + "\t\tP.FNAME AS PUBNAME, "
                                + "\t\tP.FTYPE AS PUBLISHTOTYPE, "
                                + "\t\t'PUBLISH' AS PUBTYPE, "
                                + "\t\tP.FPATH AS PUBPATH, "
                                + "\t\tP.FID AS FPUBID "
                                + "FROM ("
                                + "\tSELECT "
                                + "\t\tP.FTAGID ,"
                                + "\t\tP.FCREATORID,"
                                + "\t\tP.FSOURCE,"
                                + "\t\tP.FNAME,"
                                + "\t\tP.FTYPE,"
                                + "\t\tP.FPATH,"
                                + "\t\tP.FID"
                                + "\tFROM"
                                + "\t\tT_ABI_PUBLISH P "
                                + "\tWhere P.FOWNERID = ? AND "
                                + "\t\tP.FSOURCE IN ('subject', 'dashboard') "
                                + "\t\tAND "
                                + "\t\t("
                                + "\t\t\tP.FTYPE NOT IN ('6') "
                                + "\t\t)"
                                + ") P "
                                + "LEFT JOIN T_ABI_THEME T ON T .FID = P.FTAGID "
                                + "LEFT JOIN T_ABI_THEME_GROUP G ON T.FTHEMEGROUPID = G.FID "
                                + "WHERE (P.FCREATORID <> T.FUSERID OR T.FUSERID IS NULL)", new Object[] { userId },
                                    getHandOverVOHandler(userId, (HandOverVO handOverVO) -> {
                                        // 间接关联隐藏主题
                                        if (StringUtils.isBlank(handOverVO.getSourceName())) {
                                            // A blank name here comes from a missing theme or a
                                            // blank theme name. The marker keeps the row listed
                                            // instead of leaving it nameless.
                                            handOverVO.setSourceName(HAS_DELETED);
                                        } else {
                                            // 不展示来源名称和路径
                                            handOverVO.setSourceName("");
                                            // Only the name and path name are cleared. The source
                                            // id and path id stay set, so the row still points at
                                            // the theme and its group.
                                            handOverVO.setSourcePathName("");
                                        }
                                    }));
    }

    /**
     * Lists email push configurations (publish-to '6') and push configurations (publish-to '2')
     * whose tag id matches the publishId pattern and whose space id equals userId. A row is kept
     * when its user is not the owner of the tagged publication, or when no owner is found. Both
     * halves select the same alias list, which UNION requires, and UNION also drops rows that are
     * identical in every column.
     */
    public List<HandOverVO> queryIndirectThemePushDataByUserId(String userId) throws AbstractIntegratedException,
                                                                             SQLException {

        // LIKE pattern with a trailing wildcard. Across these queries, tag ids matching it are
        // joined to T_ABI_PUBLISH and tag ids not matching it to T_ABI_THEME.
        String publishId = "QingAnalysis-%";
        // Binds are pattern, user, pattern, user, matching the LIKE and FSPACEID placeholders of
        // each half in turn. The email half selects NULL as pub name, which fixHandOverNames later
        // fills in from the email config.
        return dbExecutor.query("SELECT " +
                                "\tC .FTAGID AS SOURCEID, " +
                                "\tP .FNAME AS SOURCENAME, " +
                                "\tNULL AS SOURCEPATHNAME, " +
                                "\tP.FPATH AS SOURCEPATHID, " +
                                "\t'3' AS SOURCETYPE, " +
                                "\tC.FUSERID AS SOURCECREATORID, " +
                                "\tC.FPUBLISHSOURCETYPE AS PUBSOURCETYPE, " +
                                "\tNULL AS PUBNAME, " +
                                "\t'6' AS PUBLISHTOTYPE, " +
                                "\t'PUSH' AS PUBTYPE, " +
                                "\tNULL AS PUBPATH, " +
                                "\tC.FID AS FPUBID " +
                                "FROM " +
                                "\tT_ABI_PUB_EMAIL_CONF C " +
                                "LEFT JOIN T_ABI_PUBLISH P ON P .FID = C.FTAGID " +
                                "WHERE (C .FUSERID <> P.FOWNERID OR P.FOWNERID IS NULL) AND C .FTAGID LIKE ? AND C.FSPACEID = ? "
                                + " union "
                                + " SELECT "
                                + "\tC .FTAGID AS SOURCEID, "
                                + "\tP .FNAME AS SOURCENAME, "
                                + "\tNULL AS SOURCEPATHNAME, "
                                + "\tP.FPATH AS SOURCEPATHID, "
                                + "\t'3' AS SOURCETYPE, "
                                + "\tC.FUSERID AS SOURCECREATORID, "
                                + "\tC.FSOURCETYPE AS PUBSOURCETYPE, "
                                + "\tC.FNAME AS PUBNAME, "
                                + "\t'2' AS PUBLISHTOTYPE, "
                                + "\t'PUSH' AS PUBTYPE, "
                                + "\tNULL AS PUBPATH, "
                                + "\tC.FID AS FPUBID "
                                + "FROM "
                                + "\tT_ABI_PUSH_CONFIG_INFO C "
                                + "LEFT JOIN T_ABI_PUBLISH P ON P .FID = C.FTAGID "
                                + "WHERE (C .FUSERID <> P.FOWNERID OR P.FOWNERID IS NULL) AND C .FTAGID LIKE ? AND C.FSPACEID = ?",
                                    new Object[] { publishId, userId, publishId, userId },
                                    getHandOverVOHandler(userId, (HandOverVO handOverVO) -> {
                                        // Same handling as the indirect publish query, applied
                                        // here to the publication name: a blank name gets the
                                        // marker, and an existing one is cleared together with its
                                        // path name.
                                        if (StringUtils.isBlank(handOverVO.getSourceName())) {
                                            handOverVO.setSourceName(HAS_DELETED);
                                        } else {
                                            // 不展示来源名称和路径
                                            handOverVO.setSourceName("");
                                            // The path id keeps P.FPATH, so the row still records
                                            // where the publication sat even though its names are
                                            // hidden.
                                            handOverVO.setSourcePathName("");
                                        }
                                    }));
    }

    /**
     * Lists the user's email push configurations that point at themes. The tag id must not match
     * the publication prefix, the source must be a subject or dashboard, and the config user must
     * equal the theme user or no theme user is found. The source type comes from the theme row,
     * and PUBLISHTOTYPE is '6', so fixHandOverNames replaces the NULL pub name with the email
     * config's name.
     */
    public List<HandOverVO> queryThemeEmailPush(String userId) throws AbstractIntegratedException, SQLException {

        String sql = "SELECT "
                     + "\tC .FTAGID AS SOURCEID, "
                     + "\tT .FNAME AS SOURCENAME, "
                     + "\tG .FNAME AS SOURCEPATHNAME, "
                     + "\tG .FID AS SOURCEPATHID, "
                     + "\tT .FTYPE AS SOURCETYPE, "
                     + "\tT .FUSERID AS SOURCECREATORID, "
                     + "\tC.FPUBLISHSOURCETYPE AS PUBSOURCETYPE, "
                     + "\tNULL AS PUBNAME, "
                     + "\t'6' AS PUBLISHTOTYPE, "
                     + "\t'PUSH' AS PUBTYPE, "
                     + "\tNULL AS PUBPATH, "
                     + "\tC.FID AS FPUBID "
                     + "FROM "
                     + "\tT_ABI_PUB_EMAIL_CONF C "
                     + "LEFT JOIN T_ABI_THEME T ON T .FID = C.FTAGID "
                     + "LEFT JOIN T_ABI_THEME_GROUP G ON T .FTHEMEGROUPID = G .FID "
                     + "WHERE (C .FUSERID = T.FUSERID OR T.FUSERID IS NULL) AND "
                     + "C.FPUBLISHSOURCETYPE IN ('subject', 'dashboard') AND "
                     + "C .FTAGID NOT LIKE ? AND C.FSPACEID = ? ";
        // The helper binds the pattern first and userId second, so this SQL must keep the NOT LIKE
        // placeholder before the FSPACEID one.
        return queryOwnThemePushDataByUserId(sql, userId);
    }

    /**
     * Lists email push configurations whose tag matches the publication prefix and whose user owns
     * that publication. The WHERE compares C.FUSERID with P.FOWNERID directly, so configs with no
     * publication row fail the comparison and are dropped; here the LEFT JOIN behaves like an
     * inner join.
     */
    public List<HandOverVO> queryPublishEmailPush(String userId) throws AbstractIntegratedException, SQLException {

        String sql = "SELECT " +
"\tC .FTAGID AS SOURCEID, " +
"\tP .FNAME AS SOURCENAME, " +
"\tNULL AS SOURCEPATHNAME, " +
"\tP.FPATH AS SOURCEPATHID, " +
"\t'3' AS SOURCETYPE, " +
"\tP.FCREATORID AS SOURCECREATORID, " +
"\tC.FPUBLISHSOURCETYPE AS PUBSOURCETYPE, " +
"\tNULL AS PUBNAME, " +
"\t'6' AS PUBLISHTOTYPE, " +
"\t'PUSH' AS PUBTYPE, " +
"\tNULL AS PUBPATH, " +
"\tC.FID AS FPUBID " +
"FROM " +
"\tT_ABI_PUB_EMAIL_CONF C " +
"LEFT JOIN T_ABI_PUBLISH P ON P .FID = C.FTAGID " +
"WHERE C .FUSERID = P.FOWNERID AND C .FTAGID LIKE ? AND C.FSPACEID = ? ";
        // Same two-placeholder order as the theme variant: the LIKE pattern first, then the space
        // id.
        return queryOwnThemePushDataByUserId(sql, userId);
    }

    /**
     * Push-config counterpart of queryThemeEmailPush. Rows come from T_ABI_PUSH_CONFIG_INFO with
     * publish-to type '2', and the config's own FNAME is selected as the pub name, so no email
     * config lookup is needed later.
     */
    public List<HandOverVO> queryThemeLappPush(String userId) throws AbstractIntegratedException, SQLException {

        String sql = "SELECT "
                     + "\tC .FTAGID AS SOURCEID, "
                     + "\tT .FNAME AS SOURCENAME, "
                     + "\tG .FNAME AS SOURCEPATHNAME, "
                     + "\tG .FID AS SOURCEPATHID, "
                     + "\tT .FTYPE AS SOURCETYPE, "
                     + "\tT .FUSERID AS SOURCECREATORID, "
                     + "\tC.FSOURCETYPE AS PUBSOURCETYPE, "
                     + "\tC.FNAME AS PUBNAME, "
                     + "\t'2' AS PUBLISHTOTYPE, "
                     + "\t'PUSH' AS PUBTYPE, "
                     + "\tNULL AS PUBPATH, "
                     + "\tC.FID AS FPUBID "
                     + "FROM "
                     + "\tT_ABI_PUSH_CONFIG_INFO C "
                     + "LEFT JOIN T_ABI_THEME T ON T .FID = C.FTAGID "
                     + "LEFT JOIN T_ABI_THEME_GROUP G ON T .FTHEMEGROUPID = G .FID "
                     + "WHERE (C .FUSERID = T.FUSERID OR T.FUSERID IS NULL) "
                     + "AND C.FSOURCETYPE IN ('subject', 'dashboard') "
                     + "AND C .FTAGID NOT LIKE ? AND C.FSPACEID = ? ";
        // Relies on the same pattern-then-user bind order as the other own-push queries.
        return queryOwnThemePushDataByUserId(sql, userId);
    }

    /**
     * Push-config counterpart of queryPublishEmailPush; the direct owner comparison again drops
     * configs whose publication is missing. These rows are PUSH, so the 36-character trim in
     * fixHandOverNames, which only applies to PUBLISH rows, leaves C.FNAME whole.
     */
    public List<HandOverVO> queryPublishLappPush(String userId) throws AbstractIntegratedException, SQLException {

        String sql = "SELECT " +
"\tC .FTAGID AS SOURCEID, " +
"\tP .FNAME AS SOURCENAME, " +
"\tNULL AS SOURCEPATHNAME, " +
"\tP.FPATH AS SOURCEPATHID, " +
"\t'3' AS SOURCETYPE, " +
"\tP.FCREATORID AS SOURCECREATORID, " +
"\tC.FSOURCETYPE AS PUBSOURCETYPE, " +
"\tC.FNAME AS PUBNAME, " +
"\t'2' AS PUBLISHTOTYPE, " +
"\t'PUSH' AS PUBTYPE, " +
"\tNULL AS PUBPATH, " +
"\tC.FID AS FPUBID " +
"FROM " +
"\tT_ABI_PUSH_CONFIG_INFO C " +
"LEFT JOIN T_ABI_PUBLISH P ON P .FID = C.FTAGID " +
"WHERE C .FUSERID = P.FOWNERID AND C .FTAGID LIKE ? AND C.FSPACEID = ?";
        // Example: a config with a matching tag id, user U, space U and publication owner U is
        // returned here. The same config with owner V is not returned here but is listed by
        // queryIndirectThemePushDataByUserId instead.
        return queryOwnThemePushDataByUserId(sql, userId);
    }

    /**
     * Shared runner for the four own-push queries. The given SQL must have exactly two
     * placeholders, the LIKE or NOT LIKE pattern first and the space id second. Unlike the
     * indirect queries, existing names are kept and only blank ones get the marker.
     */
    private List<HandOverVO> queryOwnThemePushDataByUserId(String sql, String userId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {

        // Same prefix pattern as the other push queries. Because the theme variants use NOT LIKE
        // and the publication variants use LIKE with this exact value, a non-null tag id falls
        // into exactly one of them.
        String publishId = "QingAnalysis-%";
        return dbExecutor.query(sql, new Object[] { publishId, userId },
                                    getHandOverVOHandler(userId, (HandOverVO handOverVO) -> {
                                        // 隐藏主题
                                        if (StringUtils.isBlank(handOverVO.getSourceName())) {
                                            handOverVO.setSourceName(HAS_DELETED);
                                        }
                                    }));
    }

    /**
     * Lists every theme in groups whose space id equals userId, each joined to the user's own
     * publications of it (subject or dashboard sources, publish-to type other than '6'). A theme
     * with no such publication still yields one row with null publication columns. A theme with
     * three publications yields three rows, one per publication.
     */
    public List<HandOverVO> queryOwnThemePublishDataByUserId(String userId) throws AbstractIntegratedException,
                                                                            SQLException {

        // The first userId binds the owner filter inside the subquery and the second binds the
        // group space filter, following placeholder order. The space filter is on G, so a theme
        // whose group row is missing is excluded despite the LEFT JOIN.
        return dbExecutor.query("SELECT "
                                + "\tT.FID AS SOURCEID, "
                                + "\tT.FNAME AS SOURCENAME, "
                                + "\tG.FNAME AS SOURCEPATHNAME, "
                                + "\tG.FID AS SOURCEPATHID, "
                                + "\tT.FTYPE AS SOURCETYPE, "
                                + "\tT.FUSERID AS SOURCECREATORID, "
                                + "\tP.FSOURCE AS PUBSOURCETYPE, "
                                + "\tP.FNAME AS PUBNAME, "
                                + "\tP.FTYPE AS PUBLISHTOTYPE, "
                                + "\t'PUBLISH' AS PUBTYPE, "
                                + "\tP.FPATH AS PUBPATH, "
                                + "\tP.FID AS FPUBID "
                                + "FROM T_ABI_THEME T "
                                + "LEFT JOIN T_ABI_THEME_GROUP G ON T.FTHEMEGROUPID = G.FID "
                                + "LEFT JOIN (SELECT FID,FSOURCE,FTAGID,FTYPE,FNAME,FPATH FROM T_ABI_PUBLISH WHERE FOWNERID=? AND  FSOURCE IN ('subject', 'dashboard') AND  FTYPE NOT IN ('6'))  P ON T.FID = P.FTAGID "
                                + "WHERE G.FSPACEID = ?",
                                    new Object[] { userId, userId }, getHandOverVOHandler(userId));
    }

    /**
     * Lists publications in space userId whose source is neither subject nor dashboard, excluding
     * publish-to type '6'. Source name, path name and path id are selected as NULL and source type
     * is fixed at '2'; fixHandOverNames may still fill the pub path name and trim the pub name.
     */
    public List<HandOverVO> queryEmbeddedPublishDataByUserId(String userId) throws AbstractIntegratedException,
                                                                            SQLException {

        String sql = "SELECT " +
"\tP.FTAGID AS SOURCEID, " +
"\tNULL AS SOURCENAME, " +
"\tNULL AS SOURCEPATHNAME, " +
"\tNULL AS SOURCEPATHID, " +
"\t'2' AS SOURCETYPE, " +
"\tP.FCREATORID AS SOURCECREATORID, " +
"\tP.FSOURCE AS PUBSOURCETYPE, " +
"\tP.FNAME AS PUBNAME, " +
"\tP.FTYPE AS PUBLISHTOTYPE, " +
"\t'PUBLISH' AS PUBTYPE, " +
"\tP.FPATH AS PUBPATH, " +
"\tP.FID AS FPUBID " +
"FROM " +
"\tT_ABI_PUBLISH P " +
"WHERE P.FSPACEID = ? AND P.FSOURCE NOT IN ('subject', 'dashboard') AND P.FTYPE NOT IN ('6') " +
" ";
        // Rows carry pub type PUBLISH, so each row with a non-blank FPATH triggers its own
        // path-name lookup while the result set is read.
        return dbExecutor.query(sql, new Object[] { userId }, getHandOverVOHandler(userId));
    }

    /**
     * Lists email and push configurations in space userId whose source type is not subject or
     * dashboard and whose tag id does not match the publication prefix. Every row is tagged with
     * source type '2'; email rows get publish-to '6' and push rows '2'.
     */
    public List<HandOverVO> queryEmbeddedPushDataByUserId(String userId) throws AbstractIntegratedException,
                                                                        SQLException {
        String publishId = "QingAnalysis-%";
        String sql = "SELECT "
                     + "\tC.FTAGID AS SOURCEID, "
                     + "\tNULL AS SOURCENAME, "
                     + "\tNULL AS SOURCEPATHNAME, "
                     + "\tNULL AS SOURCEPATHID, "
                     + "\t'2' AS SOURCETYPE, "
                     + "\tC.FUSERID AS SOURCECREATORID, "
                     + "\tC.FPUBLISHSOURCETYPE AS PUBSOURCETYPE, "
                     + "\tNULL AS PUBNAME, "
                     + "\t'6' AS PUBLISHTOTYPE, "
                     + "\t'PUSH' AS PUBTYPE, "
                     + "\tNULL AS PUBPATH, "
                     + "\tC.FID AS FPUBID "
                     + "FROM "
                     + "\tT_ABI_PUB_EMAIL_CONF C "
                     + "WHERE "
                     + " C.FPUBLISHSOURCETYPE NOT IN ('subject', 'dashboard') AND C.FSPACEID = ? AND C.FTAGID NOT LIKE ? "
                     + "UNION "
                     + "SELECT "
                     + "\tC.FTAGID AS SOURCEID, "
                     + "\tNULL AS SOURCENAME, "
                     + "\tNULL AS SOURCEPATHNAME, "
                     + "\tNULL AS SOURCEPATHID, "
                     + "\t'2' AS SOURCETYPE, "
                     + "\tC.FUSERID AS SOURCECREATORID, "
                     + "\tC.FSOURCETYPE AS PUBSOURCETYPE, "
                     + "\tC.FNAME AS PUBNAME, "
                     + "\t'2' AS PUBLISHTOTYPE, "
                     + "\t'PUSH' AS PUBTYPE, "
                     + "\tNULL AS PUBPATH, "
                     + "\tC.FID AS FPUBID "
                     + "FROM "
                     + "T_ABI_PUSH_CONFIG_INFO C "
                     + "WHERE "
                     + " C.FSOURCETYPE NOT IN ('subject', 'dashboard') AND C.FSPACEID = ? AND C.FTAGID NOT LIKE ? ";

        // Each half tests FSPACEID before NOT LIKE, so the binds are user, pattern, user, pattern.
        // This is the reverse of the pattern-then-user order used by
        // queryOwnThemePushDataByUserId.
        return dbExecutor.query(sql, new Object[] { userId, publishId, userId, publishId },
                                    getHandOverVOHandler(userId));
    }

    /**
     * Completes a mapped row in place, using names that live outside the selected columns. It runs
     * once per row inside the result handler, so each branch may issue its own lookup while the
     * result set is still being read. Lookup failures are rethrown as SQLException, the only
     * checked exception the handler may throw, which aborts the whole list.
     */
    private void fixHandOverNames(HandOverVO handOverVO) throws SQLException {
        if (PublishTypeEnum.PUBLISH.name().equals(handOverVO.getPubType())
            && StringUtils.isNotBlank(handOverVO.getPubPath())) {
            // The publish-to type picks the target domain. Integer.valueOf throws
            // NumberFormatException for a null or non-numeric value, so PUBLISH rows with a path
            // must carry a numeric type.
            AbstractPublishTargetDomain publishTargetDomain = PublishTargetDomainFactory.createPublishTargetDomain(userContext,
                                                                                                                   null,
                                                                                                                   dbExecutor,
                                                                                                                   null,
                                                                                                                   Integer.valueOf(handOverVO.getPublishToType()));
            // When the factory returns no domain for this type, the path name is simply left unset
            // and the row is kept.
            if (publishTargetDomain != null) {
                try {
                    String pubPathName = publishTargetDomain.loadPathNameByPath(handOverVO.getPubPath(),
                                                                                handOverVO.getPubId());
                    handOverVO.setPubPathName(pubPathName);
                } catch (AbstractIntegratedException e) {
                    throw new SQLException(e);
                }
            }
        } else if (PublishTypeEnum.PUSH.name().equals(handOverVO.getPubType())
                   && String.valueOf(6).equals(handOverVO.getPublishToType())
                   && StringUtils.isNotBlank(handOverVO.getPubId())) {
            // Email pushes (PUSH with type '6') select NULL as the pub name, so the name is taken
            // from the email config's name rule. When no config is found for the pub id, the name
            // stays null.
            EmailConfigDao emailConfigDao = new EmailConfigDao(userContext, dbExecutor);
            try {
                EmailConfig emailConfig = emailConfigDao.getEmailConfigById(handOverVO.getPubId());
                if (emailConfig != null) {
                    handOverVO.setPubName(emailConfig.getNameRule().getName());
                }
            } catch (AbstractIntegratedException e) {
                throw new SQLException(e);
            }
        }
        // Form sources take their display name from the helper. This runs after the consumer, so
        // it replaces whatever name the consumer set, including the deleted marker or a
        // deliberately cleared name.
        if (SourceTypeEnum.BILL.getSourceType().equals(handOverVO.getSourceType())) {
            try {
                handOverVO.setSourceName(IntegratedHelper.queryFormDisplayName(handOverVO.getSourceId()));
            } catch (IntegratedRuntimeException e) {
                throw new SQLException(e);
            }
        }

        // PUBLISH rows with publish-to type '2' and a name longer than 36 characters lose their
        // last 36 characters. Example: a 40-character name keeps its first 4 characters. A name of
        // exactly 36 characters is left alone, because the test is strictly greater.
        if (String.valueOf(2).equals(handOverVO.getPublishToType())
            && PublishTypeEnum.PUBLISH.name().equals(handOverVO.getPubType())
            && StringUtils.isNotBlank(handOverVO.getPubName()) && handOverVO.getPubName().length() > 36) {
            handOverVO.setPubName(handOverVO.getPubName().substring(0, handOverVO.getPubName().length() - 36));
        }
    }

    /**
     * Moves one theme to toUserId and, in the same statement, places it under themeGroupId with
     * themeNameNew.
     */
    public void updateThemeUserId(String themeId, String themeGroupId, String themeNameNew, String toUserId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {

        // Filled in the order of the SET placeholders, then the WHERE id; reordering either side
        // would swap columns silently.
        Object[] params = new Object[4];
        int idx = 0;
        params[idx++] = toUserId;
        params[idx++] = themeGroupId;
        params[idx++] = themeNameNew;
        params[idx++] = themeId;
        dbExecutor.execute("UPDATE T_ABI_THEME SET FUSERID=?, FTHEMEGROUPID=?, FNAME=? WHERE FID=?", params);
    }

    /**
     * Moves one publication: creator, modifier, owner and space id all become toUserId, while path
     * and name take the new values.
     */
    public void updatePublishedUserId(String publishId, String pathId, String publishNewName, String toUserId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {

        // Seven values for seven placeholders. toUserId appears four times, with pathId and
        // publishNewName placed between its third and fourth use to follow FPATH and FNAME.
        Object[] params = new Object[7];
        int idx = 0;
        params[idx++] = toUserId;
        params[idx++] = toUserId;
        params[idx++] = toUserId;
        params[idx++] = pathId;
        params[idx++] = publishNewName;
        params[idx++] = toUserId;
        params[idx++] = publishId;
        dbExecutor.execute("UPDATE T_ABI_PUBLISH SET FCREATORID=?, FMODIFIERID=? ,FOWNERID=?, FPATH=?, FNAME=?, FSPACEID=? WHERE FID=?",
                           params);
    }

    /**
     * Moves one email push config, setting its user and space to toUserId and its sender to
     * senderId, which need not be the new owner.
     */
    public void updateEmailPushedUserId(String id, String toUserId, String senderId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {
        Object[] params = new Object[4];
        int idx = 0;
        params[idx++] = toUserId;
        params[idx++] = toUserId;
        params[idx++] = senderId;
        params[idx++] = id;
        dbExecutor.execute("UPDATE T_ABI_PUB_EMAIL_CONF SET FUSERID=?, FSPACEID = ? , FSENDERID=? WHERE FID=?", params);
    }

    /**
     * Only the model's id is read from it; user and space both become toUserId.
     */
    public void updateLappPushUserId(LappSchedulePushConfigModel lappSchedulePushConfigModel, String toUserId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {
        Object[] params = new Object[3];
        int idx = 0;
        params[idx++] = toUserId;
        params[idx++] = toUserId;
        params[idx++] = lappSchedulePushConfigModel.getId();
        dbExecutor.execute("UPDATE T_ABI_PUSH_CONFIG_INFO SET FUSERID=?, FSPACEID = ? WHERE FID=?", params);
    }

    /**
     * Reassigns every push record whose FCONFIGID equals the model's id, so all record rows of
     * that config move together rather than one record by its own id.
     */
    public void updateLappPushRecordUserId(LappSchedulePushConfigModel lappSchedulePushConfigModel, String toUserId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {
        Object[] params = new Object[2];
        int idx = 0;
        params[idx++] = toUserId;
        params[idx++] = lappSchedulePushConfigModel.getId();
        dbExecutor.execute("UPDATE T_ABI_PUSH_RECORD SET FUSERID=? WHERE FCONFIGID=?", params);
    }

    /**
     * Moves the file resources produced from one push config: configId matches FFROMID, and the
     * from-type restricts the move to card thumbnails.
     */
    public void updateLappPushThumbnailFileResourceUserId(String configId, String toUserId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {
        Object[] params = new Object[4];
        params[0] = toUserId;
        params[1] = toUserId;
        params[2] = configId;
        params[3] = ResourceFromType.CARDTHUMBNAIL.toPersistance();
        dbExecutor.execute("UPDATE T_ABI_FILE_RESOURCE SET FUSERID=?, FSPACEID = ?  WHERE FFROMID=? AND FFROMTYPE=?",
                           params);
    }

    /**
     * Reassigns every relation row of the schemas whose FBIZTAG equals the hand-over's source id,
     * whatever user each row had before. updatePublishedSchemaUser, by contrast, moves only one
     * user's rows.
     */
    public void updateSubjectSchemaUserId(HandOverVO handOverVO, String toUserId) throws AbstractIntegratedException,
                                                                             SQLException {

        Object[] params = new Object[2];
        int idx = 0;
        params[idx++] = toUserId;
        params[idx++] = handOverVO.getSourceId();
        dbExecutor.execute("UPDATE T_ABI_SARELATION SET FUSERID=? WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG=?)",
                           params);
    }

    /**
     * Moves, in one statement, the file resources created from the theme under its three
     * theme-related from-types: theme, theme schedule and theme source convert.
     */
    public void updateSubjectFileResourceUserId(String sourceId, String toUserId) throws AbstractIntegratedException,
                                                                                 SQLException {

        Object[] params = new Object[6];
        params[0] = toUserId;
        params[1] = toUserId;
        params[2] = sourceId;
        params[3] = ResourceFromType.THEME.toPersistance();
        params[4] = ResourceFromType.THEMESCHEDULE.toPersistance();
        params[5] = ResourceFromType.THEMESOURCECONVERT.toPersistance();

        dbExecutor.execute("UPDATE T_ABI_FILE_RESOURCE SET FUSERID=?, FSPACEID = ? WHERE FFROMID=? AND FFROMTYPE IN (?, ?, ?)",
                           params);
    }

    /**
     * Single-type form of the file-resource move, for callers that already know the from-type of
     * the resources to move.
     */
    public void updateFileResourceUserId(String sourceId, ResourceFromType resourceFromType, String toUserId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {
        Object[] params = new Object[4];
        params[0] = toUserId;
        params[1] = toUserId;
        params[2] = sourceId;
        params[3] = resourceFromType.toPersistance();
        dbExecutor.execute("UPDATE T_ABI_FILE_RESOURCE SET FUSERID=?, FSPACEID = ?  WHERE FFROMID=? AND FFROMTYPE=?",
                           params);
    }

    /**
     * Moves file resources of every publication tagged with sourceId, not just one publication.
     * The subquery picks all T_ABI_PUBLISH rows with that FTAGID regardless of owner, and the IN
     * list limits the move to published, timing-push and card-thumbnail resources.
     */
    public void updatePublishFileResourceUserId(String sourceId, String toUserId) throws AbstractIntegratedException,
                                                                                  SQLException {

        Object[] params = new Object[6];
        params[0] = toUserId;
        params[1] = toUserId;
        params[2] = sourceId;
        params[3] = ResourceFromType.PUBLISHED.toPersistance();
        params[4] = ResourceFromType.TIMINGPUSH.toPersistance();
        params[5] = ResourceFromType.CARDTHUMBNAIL.toPersistance();

        dbExecutor.execute("UPDATE T_ABI_FILE_RESOURCE SET FUSERID=?, FSPACEID = ?  WHERE FFROMID IN (SELECT FID FROM T_ABI_PUBLISH WHERE FTAGID=?) AND FFROMTYPE IN (?, ?, ?)",
                           params);
    }

    /**
     * Returns the hand-over source ids logged for one publication or push, keyed by pub id and pub
     * type. The set drops repeats, and an empty set means no log row matched.
     */
    public Set<String> queryHOSourceId(String pubId, String pubType) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT FHOSOURCEID FROM T_ABI_HO_PUBLISH WHERE FPUBID=? AND FPUBTYPE=?",
                                    new Object[] { pubId, pubType }, new ResultHandler<Set<String>>() {

                                        @Override
                                        public Set<String> handle(ResultSet rs) throws SQLException {
                                            // Initial capacity only; the set grows with the rows
                                            // read.
                                            Set<String> hoSourceIds = new HashSet<String>(16);
                                            while (rs.next()) {
                                                hoSourceIds.add(rs.getString("FHOSOURCEID"));
                                            }
                                            return hoSourceIds;
                                        }

                                    });
    }

    /**
     * History of hand-overs that included sourceId, newest first. GROUP BY on all four selected
     * columns collapses identical rows, so an operation that logged the same source twice appears
     * once.
     */
    public List<HandOverRecordVO> queryHandOverRecordsBySourceId(String sourceId) throws AbstractIntegratedException,
                                                                                  SQLException {
        return queryHandOverRecords("SELECT O.FCREATETIME, O.FCREATORID, O.FTOUSERID, O.FFROMUSERID "
                                    + "FROM (SELECT FOPERATIONID FROM T_ABI_HO_SOURCE WHERE FSOURCEID =?) S "
                                    + "LEFT JOIN T_ABI_HO_OPERATION O ON O.FID = S.FOPERATIONID "
                                    + "GROUP BY FCREATETIME, FCREATORID, FTOUSERID, FFROMUSERID "
                                    + "ORDER BY FCREATETIME DESC", new Object[] { sourceId });
    }

    /**
     * Same history query, keyed by the id of a T_ABI_HO_SOURCE row (the value insertHandOverSource
     * returns) instead of the moved object's id.
     */
    public List<HandOverRecordVO> queryHandOverRecordsByHOSourceId(String hoSourceId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {
        return queryHandOverRecords("SELECT O.FCREATETIME, O.FCREATORID, O.FTOUSERID, O.FFROMUSERID "
                                    + "FROM (SELECT FOPERATIONID FROM T_ABI_HO_SOURCE WHERE FID =?) S "
                                    + "LEFT JOIN T_ABI_HO_OPERATION O ON O.FID = S.FOPERATIONID "
                                    + "GROUP BY FCREATETIME, FCREATORID, FTOUSERID, FFROMUSERID "
                                    + "ORDER BY FCREATETIME DESC", new Object[] { hoSourceId });
    }

    /**
     * Maps history rows and collects creator, recipient and sender ids into one set while reading.
     * Names are resolved only after the query returns, so each distinct user is looked up once
     * rather than once per row.
     */
    private List<HandOverRecordVO> queryHandOverRecords(String sql, Object[] params)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {

        // Filled from inside the handler. It is complete before collectUserNameMap runs, because
        // result is the handler's own return value.
        Set<String> userIds = new HashSet<String>();
        List<HandOverRecordVO> result = dbExecutor.query(sql, params, new ResultHandler<List<HandOverRecordVO>>() {

            @Override
            public List<HandOverRecordVO> handle(ResultSet rs) throws SQLException {

                List<HandOverRecordVO> handOverRecords = new ArrayList<HandOverRecordVO>(10);
                while (rs.next()) {
                    String toUserId = rs.getString("FTOUSERID");
                    HandOverRecordVO handOverRecord = new HandOverRecordVO();
                    // Stored as epoch milliseconds. Each row needs a non-null create time here,
                    // because getTime is called on it directly.
                    handOverRecord.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
                    handOverRecord.setCreatorId(rs.getString("FCREATORID"));
                    handOverRecord.setToUserId(toUserId);
                    handOverRecord.setFromUserId(rs.getString("FFROMUSERID"));
                    userIds.add(handOverRecord.getCreatorId());
                    userIds.add(handOverRecord.getToUserId());
                    userIds.add(handOverRecord.getFromUserId());
                    handOverRecords.add(handOverRecord);
                }
                return handOverRecords;
            }

        });

        try {
            // Name lookup failures surface as SQLException, one of the exceptions the method
            // declares.
            Map<String, String> userNameMap = collectUserNameMap(userIds);
            for (HandOverRecordVO handOverRecordVO : result) {
                handOverRecordVO.setCreatorName(userNameMap.get(handOverRecordVO.getCreatorId()));
                handOverRecordVO.setToUserName(userNameMap.get(handOverRecordVO.getToUserId()));
                handOverRecordVO.setFromUserName(userNameMap.get(handOverRecordVO.getFromUserId()));
            }
            return result;
        } catch (IntegratedRuntimeException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Builds id-to-name pairs with one helper call per distinct id. The map lives only for one
     * call, so each record reader call repeats its lookups.
     */
    private Map<String, String> collectUserNameMap(Set<String> userIds) throws IntegratedRuntimeException {
        Map<String, String> userNameMap = new HashMap<String, String>(32);
        for (String userId : userIds) {
            String userName = IntegratedHelper.getUserName(userId);
            userNameMap.put(userId, userName);
        }
        return userNameMap;
    }

    /**
     * Moves one image-library entry to a new category, name and user; the row is found by its
     * image file name, which refToId carries.
     */
    public void updateImageUserId(String refToId, String categoryId, String newImageName, String toUserId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {
        Object[] params = new Object[4];
        params[0] = categoryId;
        params[1] = newImageName;
        params[2] = toUserId;
        params[3] = refToId;
        dbExecutor.execute("UPDATE T_ABI_IMGLIB_IMG_INFO SET FCATEGORYID = ?, FIMAGENAME = ?, FUSERID = ? WHERE FIMAGEFILENAME = ?",
                           params);
    }

    /**
     * Writes the head row of a hand-over log and returns its generated id, which callers put as
     * the operation id on each insertHandOverSource row. The create time comes from the JVM clock
     * at insert time.
     */
    public String insertHandOverOpeation(HandOverOpeation handOverOpeation) throws AbstractIntegratedException,
                                                                            SQLException {

        Object[] params = new Object[5];
        String id = dbExecutor.genStringId("T_ABI_HO_OPERATION");
        int idx = 0;
        params[idx++] = id;
        params[idx++] = handOverOpeation.getToUserId();
        params[idx++] = handOverOpeation.getFromUserId();
        params[idx++] = handOverOpeation.getCreatorId();
        params[idx++] = new Date();
        dbExecutor.execute("INSERT INTO T_ABI_HO_OPERATION (FID, FTOUSERID, FFROMUSERID, FCREATORID, FCREATETIME) VALUES(?, ?, ?, ?, ?)",
                           params);
        return id;
    }

    /**
     * Logs one moved source under an operation, keeping its old and new names and its path. It
     * returns the new row's id for insertHandOverPublish to store as hoSourceId.
     */
    public String insertHandOverSource(HandOverSource handOverSource) throws AbstractIntegratedException, SQLException {

        Object[] params = new Object[8];
        String id = dbExecutor.genStringId("T_ABI_HO_SOURCE");
        int idx = 0;
        params[idx++] = id;
        params[idx++] = handOverSource.getSourceId();
        params[idx++] = handOverSource.getSourceOldName();
        params[idx++] = handOverSource.getSourceNewName();
        params[idx++] = handOverSource.getSourceType();
        params[idx++] = handOverSource.getSourcePathId();
        params[idx++] = handOverSource.getSourcePathName();
        params[idx++] = handOverSource.getOperationId();
        dbExecutor.execute("INSERT INTO T_ABI_HO_SOURCE (FID, FSOURCEID, FSOURCEOLDNAME, FSOURCENEWNAME, FSOURCETYPE, FSOURCEPATHID, FSOURCEPATHNAME, FOPERATIONID) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
                           params);
        return id;
    }

    /**
     * Logs one publication or push moved along with a source. Nothing is returned, since no query
     * here looks these rows up by their own FID.
     */
    public void insertHandOverPublish(HandOverPublish handOverPublish) throws AbstractIntegratedException, SQLException {

        Object[] params = new Object[9];
        String id = dbExecutor.genStringId("T_ABI_HO_PUBLISH");
        int idx = 0;
        params[idx++] = id;
        params[idx++] = handOverPublish.getPubId();
        params[idx++] = handOverPublish.getPubOldName();
        params[idx++] = handOverPublish.getPubNewName();
        params[idx++] = handOverPublish.getPubType();
        params[idx++] = handOverPublish.getPubPath();
        params[idx++] = handOverPublish.getPubPathName();
        params[idx++] = handOverPublish.getPublishToType();
        params[idx++] = handOverPublish.getHoSourceId();
        dbExecutor.execute("INSERT INTO T_ABI_HO_PUBLISH (FID, FPUBID, FPUBOLDNAME, FPUBNEWNAME, FPUBTYPE, FPUBPATH, FPUBPATHNAME, FPUBLISHTOTYPE, FHOSOURCEID) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                           params);
    }

    /**
     * Reads one operation back as a flat list. It holds moved sources of types '0','1','4','5','6'
     * from T_ABI_HO_SOURCE, then PUBLISH entries labelled '2' and PUSH entries labelled '3' from
     * T_ABI_HO_PUBLISH. ORDER BY TYPE sorts the string labels, so '0' and '1' come before '2' and
     * '3', followed by '4', '5' and '6'.
     */
    public List<HandOverRecordOperationDataVO> loadHandOverRecordDataByOperationId(String operationId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {

        Set<String> userIds = new HashSet<String>();
        // Binds are operationId, PUBLISH, operationId, PUSH, operationId, following the three
        // selects. Only the PUBLISH part joins the live T_ABI_PUBLISH row for FSOURCE; the other
        // parts select NULL for the columns they lack, so all three share the column list UNION
        // ALL requires.
        List<HandOverRecordOperationDataVO> result = dbExecutor.query("SELECT s.FSOURCETYPE AS TYPE, s.FSOURCENEWNAME AS NAME, "
                                                                      + "o.FFROMUSERID AS FROMUSERID, s.FSOURCEPATHNAME AS PATHNAME, null as PUBID, null as PUBLISHTOTYPE,null as PUBPATH, null as PUBSOURCE "
                                                                      + "FROM T_ABI_HO_OPERATION o "
                                                                      + "LEFT JOIN T_ABI_HO_SOURCE s ON s.FOPERATIONID = o.FID "
                                                                      + "WHERE o.FID = ? AND s.FSOURCETYPE IN ('0', '1', '4', '5', '6')  UNION ALL "
                                                                      + "SELECT '2' AS TYPE, P.FPUBNEWNAME AS NAME, o.FFROMUSERID AS FROMUSERID, p.FPUBPATHNAME AS PATHNAME, p.FPUBID as PUBID, p.FPUBLISHTOTYPE as PUBLISHTOTYPE,P.FPUBPATH AS PUBPATH, t.FSOURCE as PUBSOURCE "
                                                                      + "FROM T_ABI_HO_PUBLISH p LEFT JOIN T_ABI_HO_SOURCE s ON p.FHOSOURCEID = s.FID "
                                                                      + " LEFT JOIN T_ABI_HO_OPERATION o ON s.FOPERATIONID = o.FID "
                                                                      + " LEFT JOIN T_ABI_PUBLISH t on p.FPUBID = t.FID"
                                                                      + " WHERE P.FPUBTYPE= ? AND o.FID = ? "
                                                                      + " UNION ALL "
                                                                      + "SELECT '3' AS TYPE, P.FPUBNEWNAME as NAME, o.FFROMUSERID as FROMUSERID, p.FPUBPATHNAME AS PATHNAME, p.FPUBID as PUBID, p.FPUBLISHTOTYPE as PUBLISHTOTYPE,P.FPUBPATH AS PUBPATH, null as PUBSOURCE "
                                                                      + "FROM T_ABI_HO_PUBLISH p LEFT JOIN T_ABI_HO_SOURCE s ON p.FHOSOURCEID = s.FID "
                                                                      + " LEFT JOIN T_ABI_HO_OPERATION o ON s.FOPERATIONID = o.FID "
                                                                      + " WHERE P.FPUBTYPE= ? AND o.FID = ? ORDER BY TYPE",
                                                                  new Object[] { operationId, PublishTypeEnum.PUBLISH.name(),
                                                                                 operationId, PublishTypeEnum.PUSH.name(),
                                                                                 operationId },
                                                                  new ResultHandler<List<HandOverRecordOperationDataVO>>() {

                                                                      @Override
                                                                      public List<HandOverRecordOperationDataVO> handle(ResultSet rs)
                                                                                                                     throws SQLException {

                                                                          List<HandOverRecordOperationDataVO> handOverRecordDatas = new ArrayList<HandOverRecordOperationDataVO>(10);
                                                                          while (rs.next()) {
                                                                              HandOverRecordOperationDataVO handOverRecordData = new HandOverRecordOperationDataVO();
                                                                              handOverRecordData.setType(rs.getString("TYPE"));
                                                                              handOverRecordData.setName(rs.getString("NAME"));
                                                                              handOverRecordData.setFromUserId(rs.getString("FROMUSERID"));
                                                                              handOverRecordData.setPathName(rs.getString("PATHNAME"));
                                                                              handOverRecordData.setPubId(rs.getString("PUBID"));
                                                                              handOverRecordData.setPublishToType(rs.getString("PUBLISHTOTYPE"));
                                                                              handOverRecordData.setPubPath(rs.getString("PUBPATH"));
                                                                              handOverRecordData.setPubSource(rs.getString("PUBSOURCE"));
                                                                              // Only the sender id is collected, since only the
                                                                              // sender's name is set below.
                                                                              userIds.add(handOverRecordData.getFromUserId());
                                                                              handOverRecordDatas.add(handOverRecordData);
                                                                          }
                                                                          return handOverRecordDatas;
                                                                      }
                                                                  });

        try {
            Map<String, String> userNameMap = collectUserNameMap(userIds);
            for (HandOverRecordOperationDataVO handOverRecordOperationDataVO : result) {
                handOverRecordOperationDataVO.setFromUserName(userNameMap.get(handOverRecordOperationDataVO.getFromUserId()));
            }
            return result;
        } catch (IntegratedRuntimeException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Lists hand-over messages received by the current user, newest sent first, with the operation
     * each message refers to. A non-empty messageId narrows to that message, and a non-empty
     * isread filters on the read flag. With both empty, every hand-over message of the user is
     * returned, read or not.
     */
    public List<HandOverRecordOperationVO> loadUnReadHandOverOperationRecord(String messageId, String isread)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {
        String bizType = BizTypeEnum.HAND_OVER_NEWS.getBizType();
        // The receiver is always the context user, not a parameter.
        String userId = userContext.getUserId();

        List<Object> params = new ArrayList<>();

        StringBuilder sql = new StringBuilder(
                "SELECT o.FID, o.FTOUSERID, o.FFROMUSERID, o.FCREATORID,m.FID as MESSAGEID FROM T_ABI_MESSAGE m "
                        + "LEFT JOIN T_ABI_HO_OPERATION o ON o.FID = m.FBIZID "
                        + "LEFT JOIN T_ABI_MESSAGE_RECEIVER_REL QMR ON M.FID=QMR.FMESSAGEID ");
        // Params are appended in the order their placeholders appear: messageId if present,
        // receiver, biz type, then the read flag if present. Example: messageId M and isread '0'
        // bind M, user, type, '0'.
        if (StringUtils.isNotEmpty(messageId)) {
            params.add(messageId);
            sql.append(" where m.FID=? AND QMR.FRECEVIERID = ? AND m.FBIZTYPE= ? ");
        } else {
            sql.append("where QMR.FRECEVIERID = ? AND m.FBIZTYPE= ? ");
        }
        params.add(userId);
        params.add(bizType);
        if (StringUtils.isNotEmpty(isread)) {
            params.add(isread);
            sql.append(" AND  QMR.FISREAD=? ");
        }
        sql.append(" ORDER BY m.FSENDDATE DESC");

        // Filled inside the handler and resolved to names after the query, as in
        // queryHandOverRecords.
        Set<String> userIds = new HashSet<String>();
        List<HandOverRecordOperationVO> result = dbExecutor.query(sql.toString(), params.toArray(),
                                                                  new ResultHandler<List<HandOverRecordOperationVO>>() {

                                                                      @Override
                                                                      public List<HandOverRecordOperationVO> handle(ResultSet rs)
                                                                                                                     throws SQLException {

                                                                          List<HandOverRecordOperationVO> handOverRecordOperations = new ArrayList<HandOverRecordOperationVO>(10);
                                                                          while (rs.next()) {
                                                                              HandOverRecordOperationVO handOverRecordOperation = new HandOverRecordOperationVO();
                                                                              handOverRecordOperation.setOperationId(rs.getString("FID"));
                                                                              handOverRecordOperation.setCreatorId(rs.getString("FCREATORID"));
                                                                              handOverRecordOperation.setToUserId(rs.getString("FTOUSERID"));
                                                                              handOverRecordOperation.setFromUserId(rs.getString("FFROMUSERID"));
                                                                              handOverRecordOperation.setMessageId(rs.getString("MESSAGEID"));
                                                                              // FORM marks rows where the current user is the from
                                                                              // user. Every other row, including those where the
                                                                              // user is only the recipient or creator, is TO.
                                                                              // Calling equals on userId keeps a null from id on
                                                                              // the TO side.
                                                                              handOverRecordOperation.setType(userId.equals(handOverRecordOperation.getFromUserId()) ? HandOverRecordOperationVO.HandOverRecordOperationTypeEnum.FORM.name()
                                                                                                                                                                     : HandOverRecordOperationVO.HandOverRecordOperationTypeEnum.TO.name());
                                                                              userIds.add(handOverRecordOperation.getCreatorId());
                                                                              userIds.add(handOverRecordOperation.getToUserId());
                                                                              userIds.add(handOverRecordOperation.getFromUserId());
                                                                              handOverRecordOperations.add(handOverRecordOperation);
                                                                          }
                                                                          return handOverRecordOperations;
                                                                      }

                                                                  });

        try {
            Map<String, String> userNameMap = collectUserNameMap(userIds);
            for (HandOverRecordOperationVO handOverRecordOperationVO : result) {
                handOverRecordOperationVO.setCreatorName(userNameMap.get(handOverRecordOperationVO.getCreatorId()));
                handOverRecordOperationVO.setToUserName(userNameMap.get(handOverRecordOperationVO.getToUserId()));
                handOverRecordOperationVO.setFromUserName(userNameMap.get(handOverRecordOperationVO.getFromUserId()));
            }
            return result;
        } catch (IntegratedRuntimeException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Renames one schema row by id; users and relations are untouched.
     */
    public void updatePublishedSchemaName(String schemaId, String schemaNameNew) throws AbstractIntegratedException,
                                                                                SQLException {

        Object[] params = new Object[2];
        params[0] = schemaNameNew;
        params[1] = schemaId;
        dbExecutor.execute("UPDATE T_ABI_SASchema SET FSCHEMANAME = ? WHERE FID = ?", params);
    }

    /**
     * Moves only this schema's relation rows that belong to owerUserId, leaving other users' rows
     * as they are. Params follow the placeholders: new user, schema id, old user.
     */
    public void updatePublishedSchemaUser(String schemaId, String toUserId, String owerUserId)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {

        Object[] params = new Object[3];
        params[0] = toUserId;
        params[1] = schemaId;
        params[2] = owerUserId;
        dbExecutor.execute("UPDATE T_ABI_SARelation SET FUSERID = ? WHERE FSCHEMAID = ? AND FUSERID = ?", params);
    }

    /**
     * Splits publishIds into chunks of at most 10000 and concatenates each chunk's result.
     * Example: 25000 ids give chunks 0–9999, 10000–19999 and 20000–24999, so three queries run. An
     * empty list runs none and returns an empty list.
     */
    public List<String> queryPublishIdsFromPushRecordInBatch(List<String> publishIds)
                                                                             throws AbstractIntegratedException,
                                                                             SQLException {

        int batchSize = 10000;
        // Sized to the input, but the result can be longer or shorter, since it holds one id per
        // matching push record row.
        List<String> result = new ArrayList<>(publishIds.size());
        for (int i = 0; i < publishIds.size(); i += batchSize) {
            // subList is a view of publishIds, so the list must not be changed structurally while
            // the loop runs.
            List<String> subIds = publishIds.subList(i, Math.min(i + batchSize, publishIds.size()));
            result.addAll(queryPublishIdsFromPushRecord(subIds));
        }
        return result;
    }

    /**
     * Returns FPUBLISHID of every push record whose id is in publishIds, one entry per record, so
     * repeats are possible and ids without a record are absent. The ids are passed as the bind
     * parameters, so the condition built for publishIds.size() takes them in list order.
     */
    public List<String> queryPublishIdsFromPushRecord(List<String> publishIds) throws AbstractIntegratedException,
                                                                               SQLException {

        InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(publishIds.size());
        StringBuilder sql = new StringBuilder("SELECT FPUBLISHID FROM T_ABI_PUSH_RECORD WHERE  ");
        sql.append(inSqlConditionBuilder.build("fpublishid"));
        return dbExecutor.query(sql.toString(), publishIds.toArray(), new ResultHandler<List<String>>() {

            @Override
            public List<String> handle(ResultSet rs) throws SQLException {

                List<String> resultPublishIds = new ArrayList<String>(10);
                while (rs.next()) {
                    resultPublishIds.add(rs.getString("FPUBLISHID"));
                }
                return resultPublishIds;
            }
        });
    }

    /**
     * Handler without a per-query consumer, for queries that keep the selected names as they are.
     */
    private ResultHandler<List<HandOverVO>> getHandOverVOHandler(String userId) throws IntegratedRuntimeException {
        return getHandOverVOHandler(userId, null);
    }

    /**
     * Builds the handler shared by the HandOverVO queries, so each such query must select every
     * alias it reads. When SOURCECREATORID is empty, the creator id falls back to userId. Example:
     * a row with no creator id, queried for U, reports creator U.
     */
    private ResultHandler<List<HandOverVO>> getHandOverVOHandler(String userId, Consumer<HandOverVO> consumer)
                                                                                                             throws IntegratedRuntimeException {
        // Looked up once, when the handler is built and before the query runs. Every row gets this
        // name as its source creator name, even when SOURCECREATORID names another user.
        String userName = IntegratedHelper.getUserName(userId);
        return rs -> {
            List<HandOverVO> handOverVOs = new ArrayList<HandOverVO>(10);
            while (rs.next()) {
                HandOverVO handOverVO = new HandOverVO();
                handOverVO.setSourceCreatorName(userName);
                handOverVO.setSourceId(rs.getString("SOURCEID"));
                handOverVO.setSourceName(rs.getString("SOURCENAME"));
                handOverVO.setSourcePathName(rs.getString("SOURCEPATHNAME"));
                handOverVO.setSourcePathId(rs.getString("SOURCEPATHID"));
                handOverVO.setSourceType(rs.getString("SOURCETYPE"));
                // 没有创建人id时统一使用当前用户id
                handOverVO.setSourceCreatorId(StringUtils.isEmpty(rs.getString("SOURCECREATORID")) ? userId
                                                                                                  : rs.getString("SOURCECREATORID"));
                handOverVO.setPubSourceType(rs.getString("PUBSOURCETYPE"));
                handOverVO.setPubName(rs.getString("PUBNAME"));
                handOverVO.setPubId(rs.getString("FPUBID"));
                handOverVO.setPubType(rs.getString("PUBTYPE"));
                handOverVO.setPublishToType(rs.getString("PUBLISHTOTYPE"));
                handOverVO.setPubPath(rs.getString("PUBPATH"));
                // The consumer runs before fixHandOverNames, so names fixed there, such as form
                // display names and email config names, override what the consumer set.
                if (consumer != null) {
                    consumer.accept(handOverVO);
                }
                // May issue further queries for this row and rethrows their failures as
                // SQLException, which ends the whole list.
                fixHandOverNames(handOverVO);
                handOverVOs.add(handOverVO);
            }
            return handOverVOs;
        };
    }

    /**
     * Lists collaboration spaces created by userId with space type '0', each reported as source
     * type '6'. All publication columns are NULL, so fixHandOverNames changes nothing unless '6'
     * is the form source type.
     */
    public List<HandOverVO> querySpaceDataByUserId(String userId) throws AbstractIntegratedException, SQLException {

        return dbExecutor.query("SELECT "
                                + "CS.FID AS SOURCEID, "
                                + "CS.FNAME AS SOURCENAME, "
                                + "NULL AS SOURCEPATHNAME, "
                                + "NULL AS SOURCEPATHID, "
                                + "'6' AS SOURCETYPE, "
                                + "CS.FID AS SPACEID,  "
                                + "CS.FSPACETYPE AS SPACETYPE, "
                                + "CS.FCREATORID AS SOURCECREATORID, "
                                + "NULL AS PUBSOURCETYPE, "
                                + "NULL AS PUBNAME, "
                                + "NULL AS PUBLISHTOTYPE, "
                                + "NULL AS PUBTYPE, "
                                + "NULL AS PUBPATH, "
                                + "NULL AS FPUBID "
                                + "FROM T_ABI_COLLABORATION_SPACE CS WHERE CS.FCREATORID = ? AND CS.FSPACETYPE = '0'",
                                    new Object[] { userId }, getHandOverVOHandler(userId));
    }
}
