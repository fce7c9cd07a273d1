/*
 * Stores and queries view schemes, which are rows in T_ABI_SASchema, together with their per-user
 * relation rows, chunked binary content, outside references, share permissions and share records,
 * and does a few lookups on publish and theme tables. Every method goes through the one
 * IDBExecutor given to the constructor, and the class keeps no other mutable state. Content is
 * split into rows of at most 32768 bytes, indexed from 0 on write and joined back in index order
 * on read, so old content rows must be deleted before new ones are inserted under the same scheme
 * id. Deletes by business tag remove references, relations and content before the scheme rows,
 * because those statements find their targets through subqueries on the scheme table. List queries
 * map rows through getModels or listResultHandler, and each query must select the columns its
 * mapper reads.
 */
package com.dornemex.abi.schema.dao;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schema.model.HiddenSchemeVo;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaContentBO;
import com.dornemex.abi.schema.model.SchemaModel;
import com.dornemex.abi.schema.model.SchemaRefType;
import com.dornemex.abi.schema.model.SchemePermissionInfo;
import com.dornemex.abi.schema.model.SchemePermissionInfoVo;
import com.dornemex.abi.schema.model.SchemePermissionTypeEnum;
import com.dornemex.abi.schema.model.ShareSchemePo;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ModelBookUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.sqlcondition.InSqlConditionBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 视图方案管理数据库接口
 */
public class SchemaManageDao {
    /**
     * Largest size of one content row. writeBlock and writeListBlock cut content into pieces of at
     * most this many bytes, and readBlock and loadSchemaContentList join the pieces back in
     * FCONTENTINDEX order.
     */
    private static final int BLOB_SIZE = 32768;//以常量32768个byte读取
    /**
     * Serves as an initial list capacity and as the parameter count of the eight-column scheme
     * insert. batchInsertShareInfo takes half of it for its four-column array.
     */
    private static final int DEFAULT_SIZE = 8;

    /**
     * The only path to the database. It is set once in the constructor and used by every query and
     * update in the class.
     */
    private IDBExecutor dbExecutor;

    // 将方案基本属性查询结果转换为方案列表
    private ResultHandler<List<SchemaBO>> listResultHandler = new ResultHandler<List<SchemaBO>>() {
        @Override
        public List<SchemaBO> handle(ResultSet rs) throws SQLException {
            List<SchemaBO> res = new ArrayList<>(DEFAULT_SIZE);
            while (rs.next()) {
                SchemaBO bo = new SchemaBO();
                bo.setfId(rs.getString("FID"));
                bo.setSchemaName(rs.getString("FSCHEMANAME"));
                bo.setBizTag(rs.getString("FBIZTAG"));
                bo.setSchemaType(Integer.parseInt(rs.getString("FSCHEMATYPE")));
                bo.setSource(rs.getInt("FSOURCE"));
                res.add(bo);
            }
            return res;
        }
    };

    /**
     * 构造方法
     * @param dbExecutor 数据库执行器
     */
    public SchemaManageDao(IDBExecutor dbExecutor) {
        // The executor is stored as given and is not checked for null.
        this.dbExecutor = dbExecutor;
    }

    /**
     * 通过视图方案Id获取视图方案对象
     * @param fId 视图方案Id
     * @return 视图方案对象
     */
    public SchemaBO findSchemaById(String fId) throws AbstractIntegratedException, SQLException {
        // Only the first row is used. The left join can yield one row per relation, and FUSERID is
        // null when the scheme has no relation row. A null result means no scheme row has this id.
        SchemaBO schemaBO = dbExecutor.query(
                "SELECT A.*, TQS.FUSERID FROM (SELECT FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FSOURCE FROM T_ABI_SASCHEMA" +
                        " WHERE FID=?) A" +
                        " LEFT JOIN T_ABI_SARELATION TQS ON TQS.FSCHEMAID = A.FID",
                new Object[]{fId}, new ResultHandler<SchemaBO>() {
                    @Override
                    public SchemaBO handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            SchemaBO bo = new SchemaBO();
                            bo.setfId(rs.getString("FID"));
                            bo.setSchemaName(rs.getString("FSCHEMANAME"));
                            bo.setBizTag(rs.getString("FBIZTAG"));
                            bo.setSchemaType(Integer.parseInt(rs.getString("FSCHEMATYPE")));
                            bo.setSource(rs.getInt("FSOURCE"));
                            bo.setUserId(rs.getString("fuserid"));

                            // setShareScheme declares AbstractIntegratedException, which
                            // ResultHandler.handle cannot throw. It is wrapped in an SQLException
                            // and leaves findSchemaById as that type.
                            try {
                                setShareScheme(bo);
                            } catch (AbstractIntegratedException e) {
                                throw new SQLException(e);
                            }
                            return bo;
                        }
                        return null;
                    }
                });
        return schemaBO;
    }

    /**
     * Marks a user-defined scheme as shared only when three things hold: a current user context
     * exists, that user differs from the owner read from the relation row, and a share record
     * links that user to the scheme. Otherwise the flag is left as it was. Example: owner A,
     * current user B, and a T_ABI_SHARE_SCHEME_INFO row for B give true.
     */
    private void setShareScheme(SchemaBO bo) throws AbstractIntegratedException, SQLException {
        // 仅用户自定义方案需判断是否属于共享方案
        if (bo.getSchemaType() != SchemaAttrVO.SCHEMATYPE_USERDEFINED) {
            return;
        }

        // With no user context (null), no share check is made and the scheme keeps its default
        // flag value.
        UserContext userContext = UserContext.getCurrent();
        if (userContext != null && !Objects.equals(userContext.getUserId(), bo.getUserId())
                && checkShareExist(userContext.getUserId(), bo.getfId())) {
            bo.setSharedScheme(true);
        }
    }

    /**
     * True when at least one share record grants this scheme to the user. The SQL binds the scheme
     * id first, so the array puts SchemeId before userId.
     */
    public boolean checkShareExist(String userId, String SchemeId) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT 1 FROM T_ABI_SHARE_SCHEME_INFO WHERE FSCHEMEID = ? AND FSHAREUSERID = ?",
                new Object[]{SchemeId, userId}, new ResultHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws SQLException {
                        return rs.next();
                    }
                });
    }

    /**
     * True when the user has a relation row for this scheme, the same test isAllowCancelShare
     * runs. Several matching rows still give true.
     */
    public boolean checkUserRelation(String fId, String userId) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
                "SELECT FSCHEMAID FROM T_ABI_SARelation WHERE FSCHEMAID=? AND FUSERID=?",
                new Object[]{fId, userId}, new ResultHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws SQLException {
                        return rs.next();
                    }
                });
    }

    /**
     * 保存视图方案与视图方案关系到数据库
     * @param schemaModelList 视图方案与视图方案关系模型对象集合
     */
    public void insertSchemaList(List<SchemaModel> schemaModelList) throws AbstractIntegratedException, SQLException {
        // Writes scheme rows only, in one batch, and then their content through
        // insertSchemaContentList. No relation or reference rows are written for these models.
        List<Object[]> paramList = new ArrayList<>(schemaModelList.size());
        for (int i = 0; i < schemaModelList.size(); i++) {
            SchemaBO bo = schemaModelList.get(i).getSchemaBO();
            // Each model gets its own Date, used for both the create time and the last-update
            // time, so the two columns are equal within a row.
            Date nowDate = new Date();
            // Eight values in the column order of the INSERT. Source and type are written as
            // strings, which the readers parse back.
            Object[] params = new Object[DEFAULT_SIZE];
            int j = 0;
            params[j++] = bo.getfId();
            params[j++] = bo.getSchemaName();
            params[j++] = bo.getBizTag();
            params[j++] = "" + bo.getSource();
            params[j++] = "" + bo.getSchemaType();
            params[j++] = new Timestamp(nowDate.getTime());
            params[j++] = new Timestamp(nowDate.getTime());
            params[j++] = bo.getSeq();
            paramList.add(params);
        }
        // All scheme rows go out in a single batch before any content row is written.
        dbExecutor.executeBatch(
                "INSERT INTO T_ABI_SASchema (FID, FSCHEMANAME,FBIZTAG,FSOURCE,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME,FSEQ) VALUES(?,?,?,?,?,?,?,?)",
                paramList);
        insertSchemaContentList(schemaModelList);
    }

    /**
     * 保存所有视图方案到数据库
     * @param schemaModelList 视图方案与视图方案关系模型对象集合
     */
    public void insertSchemaContentList(List<SchemaModel> schemaModelList) throws AbstractIntegratedException, SQLException {
        // Uses the same table and chunking as insertSchemaContent, for many schemes at once.
        String contentSql = "INSERT INTO T_ABI_SAContent (FSCHEMAID,FCONTENTINDEX,FCONTENT) VALUES(?,?,?)";
        writeListBlock(contentSql, schemaModelList);
    }

    /**
     * 保存视图方案内容到数据库
     * @param contentSql 向内容表插入数据得sql
     * @param schemaModelList 视图方案与视图方案关系模型对象集合
     */
    public void writeListBlock(String contentSql, List<SchemaModel> schemaModelList) throws AbstractIntegratedException, SQLException {
        // Collects the chunk rows of every model into one list, so all content goes out in a
        // single executeBatch call. That call runs even when the list is empty.
        List<Object[]> params = new ArrayList<>(DEFAULT_SIZE * 2 + 4);
        for (SchemaModel schemaModel : schemaModelList) {
            String fId = schemaModel.getSchemaBO().getfId();
            byte[] schemaData = schemaModel.getSchemaContent();
            // Content must not be null. An empty array adds no rows for that scheme.
            int length = schemaData.length;
            if (length > 0) { // 内容长度大于0才需要存储
                // Ceiling division. 70000 bytes gives 70000/32768 = 2 remainder 4464, so 3 chunks.
                // 65536 bytes divides evenly into exactly 2 chunks.
                int count = length % BLOB_SIZE == 0 ? length / BLOB_SIZE : length / BLOB_SIZE + 1;
                int contentSize = 0;
                int offset = 0;
                for (int i = 0; i < count; i++) {
                    // The last chunk takes the remainder. For 70000 bytes the sizes are 32768,
                    // 32768 and 4464, at offsets 0, 32768 and 65536.
                    contentSize = (length - i * BLOB_SIZE) > BLOB_SIZE ? BLOB_SIZE : length - i * BLOB_SIZE;
                    int index = 0;
                    Object[] param = new Object[3];
                    param[index++] = fId;
                    // The chunk index restarts at 0 for each scheme. Readers order by it and skip
                    // indices lower than the count already joined, so indices must run 0, 1, 2
                    // without gaps.
                    param[index++] = i;
                    // The executor wraps the slice [offset, offset + contentSize) as a parameter.
                    // Offset then moves past it, so the slices never overlap.
                    param[index++] = dbExecutor.createSqlParameterBytes(schemaData, offset, contentSize);
                    offset += contentSize;
                    params.add(param);
                }
            }
        }
        dbExecutor.executeBatch(contentSql, params);
    }

    /**
     * 保存视图方案到数据库
     * @param bo 视图方案对象
     * @param fContent 视图方案内容
     */
    public void insertSchema(SchemaBO bo, byte[] fContent) throws AbstractIntegratedException, SQLException {
        // A one-statement list lets the shared excuteBatch helper run it. Content is written next
        // under the same id. No relation row is written here; saveSchemaAndContent and copySchema
        // call insertSchemaRelation afterwards.
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add("INSERT INTO T_ABI_SASchema (FID, FSCHEMANAME,FBIZTAG,FSOURCE,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME,FSEQ) VALUES(?,?,?,?,?,?,?,?)");
        Date nowDate = new Date();
        ArrayList<Object[]> paramList = new ArrayList<>();
        Object[] params = new Object[DEFAULT_SIZE];
        int i = 0;
        params[i++] = bo.getfId();
        params[i++] = bo.getSchemaName();
        params[i++] = bo.getBizTag();
        params[i++] = "" + bo.getSource();
        params[i++] = "" + bo.getSchemaType();
        params[i++] = new Timestamp(nowDate.getTime());
        params[i++] = new Timestamp(nowDate.getTime());
        params[i++] = bo.getSeq();
        paramList.add(params);
        excuteBatch(sqls, paramList);
        insertSchemaContent(bo.getfId(), fContent);
    }

    /**
     * Removes references, relations, content and scheme rows for the given ids. The list must hold
     * at least one id, because the closing parenthesis is added only with the last placeholder.
     * Example: ids [a, b] produce "IN ( ?, ?)" in each statement.
     */
    public void deletePublishSchemaInfoById(List<String> deletePublishSchemaIdList) throws AbstractIntegratedException, SQLException {
        ArrayList<String> sqls = new ArrayList<>(3);
        ArrayList<Object[]> params = new ArrayList<>(3);
        Object[] param = new Object[deletePublishSchemaIdList.size()];
        StringBuilder clearPublishSchemaRelation = new StringBuilder("DELETE FROM T_ABI_SARelation WHERE FSCHEMAID IN ( ");
        StringBuilder clearPublishSchemaContent = new StringBuilder("DELETE FROM T_ABI_SAContent WHERE FSCHEMAID IN ( ");
        StringBuilder ClearPublishSchemaAttr = new StringBuilder("DELETE FROM T_ABI_SASchema WHERE FID IN ( ");
        for (int i = 0; i < deletePublishSchemaIdList.size(); i++) {
            param[i] = deletePublishSchemaIdList.get(i);
            // All three builders get the same placeholders, so one parameter array fits every
            // statement.
            clearPublishSchemaRelation.append(i == deletePublishSchemaIdList.size() - 1 ? "?)" : "?, ");
            clearPublishSchemaContent.append(i == deletePublishSchemaIdList.size() - 1 ? "?)" : "?, ");
            ClearPublishSchemaAttr.append(i == deletePublishSchemaIdList.size() - 1 ? "?)" : "?, ");
        }
        // The same array instance is added three times. excuteBatch pairs arrays with statements
        // by position.
        params.add(param);
        params.add(param);
        params.add(param);
        sqls.add(clearPublishSchemaRelation.toString());
        sqls.add(clearPublishSchemaContent.toString());
        sqls.add(ClearPublishSchemaAttr.toString());
        // References are deleted first, by id. The three statements then run in list order:
        // relations, content, scheme rows. None of them uses a subquery, so this order is not
        // required for correctness.
        deletePublishSchemaRefById(deletePublishSchemaIdList);
        excuteBatch(sqls, params);
    }

    /**
     * Uses the same placeholder scheme as deletePublishSchemaInfoById: one "?" per id, with the
     * last one closing the list. An empty list leaves the IN clause unclosed.
     */
    public void deletePublishSchemaRefById(List<String> deletePublishSchemaIdList) throws AbstractIntegratedException, SQLException {
        StringBuilder deletePublishSchemaRef = new StringBuilder("DELETE FROM T_ABI_Schema_Ref WHERE FSCHEMAID IN ( ");
        Object[] params = new Object[deletePublishSchemaIdList.size()];
        for (int i = 0; i < deletePublishSchemaIdList.size(); i++) {
            params[i] = deletePublishSchemaIdList.get(i);
            deletePublishSchemaRef.append(i == deletePublishSchemaIdList.size() - 1 ? "?)" : "?, ");
        }
        dbExecutor.execute(deletePublishSchemaRef.toString(), params);
    }

    /**
     * Renames all entries in one batch, one (name, id) pair per entry in list order. An entry
     * whose id matches no row updates nothing.
     */
    public void updateSchemaAttrList(List<SchemaAttrVO> updatePublishSchemaList) throws AbstractIntegratedException, SQLException {
        String sqlUpdatePublishName = "update t_abi_saschema SET FSCHEMANAME=? WHERE FID = ?";
        List<Object[]> paramsList = new ArrayList<>(updatePublishSchemaList.size());
        for (int i = 0; i < updatePublishSchemaList.size(); i++) {
            SchemaAttrVO schemaAttrVO = updatePublishSchemaList.get(i);
            Object[] params = new Object[2];
            params[0] = schemaAttrVO.getSchemaName();
            params[1] = schemaAttrVO.getfId();
            paramsList.add(params);
        }
        dbExecutor.executeBatch(sqlUpdatePublishName, paramsList);
    }

    /**
     * Writes the given state string as it is. Only the relation row for this scheme and user
     * changes; shared-scheme defaults in T_ABI_SHARE_SCHEME_INFO are not touched.
     */
    public void updateSchemaRelation(String DefaultSchemaId, String defaultState, String userId) throws AbstractIntegratedException, SQLException {
        String sql = "update t_abi_sarelation set fisdefault = ? where fschemaid = ? and fuserid = ?";
        Object[] params = new Object[3];
        params[0] = defaultState;
        params[1] = DefaultSchemaId;
        params[2] = userId;
        dbExecutor.execute(sql, params);
    }

    /**
     * 更新视图方案属性
     * @param bo 视图方案对象
     */
    public void updateSchemaBo(SchemaBO bo) throws AbstractIntegratedException, SQLException {
        // Rewrites every attribute except the id and the create time, and stamps FLASTUPDATETIME
        // with the current time. Content, relation and reference rows are left as they are.
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add("UPDATE T_ABI_SASchema SET FSCHEMANAME = ? , FBIZTAG = ?, FSOURCE = ?, FSCHEMATYPE = ?, FLASTUPDATETIME = ?, FSEQ = ? " +
                "WHERE FID = ?");
        Date nowDate = new Date();
        ArrayList<Object[]> paramList = new ArrayList<>();
        // Seven values: the six SET columns, then FID for the WHERE clause, in placeholder order.
        Object[] params = new Object[7];
        int i = 0;
        params[i++] = bo.getSchemaName();
        params[i++] = bo.getBizTag();
        params[i++] = "" + bo.getSource();
        params[i++] = "" + bo.getSchemaType();
        params[i++] = new Timestamp(nowDate.getTime());
        params[i++] = bo.getSeq();
        params[i++] = bo.getfId();
        paramList.add(params);

        excuteBatch(sqls, paramList);
    }

    /**
     * 保存视图方案内容
     * @param schemaId 视图方案Id
     * @param fContent 视图方案内容字节数组
     */
    public void insertSchemaContent(String schemaId, byte[] fContent) throws AbstractIntegratedException, SQLException {
        // Appends chunks starting at index 0, so any old content of the scheme must be deleted
        // first, as updateSchema does.
        String contentSql = "INSERT INTO T_ABI_SAContent (FSCHEMAID,FCONTENTINDEX,FCONTENT) VALUES(?,?,?)";
        writeBlock(contentSql, schemaId, fContent);
    }

    /**
     * 保存模板内容和引用数据到数据库
     * @param schemaId 视图方案Id
     * @param modelBook ModelBook
     */
    public void insertSchemaContentAndRef(String schemaId, ModelBook modelBook) throws AbstractIntegratedException, SQLException {
        // Serialises the book with ModelBookUtil and stores it in chunks. Then one reference row
        // is inserted per outside reference picked from the book, each with a newly generated row
        // id.
        String contentSql = "INSERT INTO T_ABI_SAContent (FSCHEMAID,FCONTENTINDEX,FCONTENT) VALUES(?,?,?)";
        byte[] fContent = ModelBookUtil.toByte(modelBook);
        writeBlock(contentSql, schemaId, fContent);
        List<OutsideReference> outsideRefList = modelBook.pickReferences();
        // 保存外部引用信息到数据库
        for (int i = 0; i < outsideRefList.size(); i++) {
            OutsideReference outsideRef = outsideRefList.get(i);
            saveSchemaRef(outsideRef, schemaId);
        }
    }

    /**
     * 保存视图方案与用户关系
     * @param bo 视图方案与用户关系BO
     */
    public void insertSchemaRelation(SchemaBO bo) throws AbstractIntegratedException, SQLException {
        // The default flag is stored as 1 or 0. The readers treat any non-null value other than
        // "0" as default.
        String relationSql = "INSERT INTO T_ABI_SARelation (FSCHEMAID, FUSERID, FISDEFAULT) VALUES(?,?,?)";
        int index = 0;
        Object[] reParams = new Object[3];
        reParams[index++] = bo.getfId();
        reParams[index++] = bo.getUserId();
        reParams[index++] = bo.IsDefault() ? 1 : 0;
        dbExecutor.execute(relationSql, reParams);
    }

    /**
     * 生成新的id
     * @return 新视图方案id
     */
    public String genSchemaId() {
        // Ids come from the executor's generator, keyed by the scheme table name.
        // saveSchemaAndContent and copySchema make the same call.
        return dbExecutor.genStringId("T_ABI_SASchema");
    }

    /**
     * 删除视图方案
     * @param fId 视图方案id
     */
    public void deleteSchema(String fId, String userId) throws AbstractIntegratedException, SQLException {
        // Four statements, all bound to the scheme id: the scheme row, its relations, its share
        // permissions and its share records. Content and references are removed afterwards by
        // separate calls. Those calls match FSCHEMAID directly, so they still work after the
        // scheme row is gone.
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add("DELETE FROM T_ABI_SASchema WHERE FID=?");
        sqls.add("DELETE FROM T_ABI_SARelation WHERE FSCHEMAID=?");

        // 同时删除该方案的共享权限与共享信息
        sqls.add("DELETE FROM T_ABI_SHARE_SCHEME_PERM WHERE FSCHEMEID = ?");
        sqls.add("DELETE FROM T_ABI_SHARE_SCHEME_INFO WHERE FSCHEMEID = ?");

        ArrayList<Object[]> params = new ArrayList<>();
        params.add(new Object[]{fId});
        params.add(new Object[]{fId});
        params.add(new Object[]{fId});
        params.add(new Object[]{fId});

        excuteBatch(sqls, params);
        deleteSchemaContent(fId);
        deleteSchemaRef(fId);
    }

    /**
     * 删除视图方案内容
     * @param fId 视图方案id
     */
    public void deleteSchemaContent(String fId) throws AbstractIntegratedException, SQLException {
        // Removes every chunk of the scheme. The scheme row, relations and references stay, so
        // this only suits a caller that rewrites the content next.
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add("DELETE FROM T_ABI_SAContent WHERE FSCHEMAID=?");
        ArrayList<Object[]> params = new ArrayList<>();
        params.add(new Object[]{fId});
        excuteBatch(sqls, params);
    }

    /**
     * 删除视图方案内容与引用对象
     * @param fId 要删除得视图方案Id
     */
    public void deleteSchemaContentAndRef(String fId) throws AbstractIntegratedException, SQLException {
        // Deletes the content chunks first, then every reference row of the scheme. The scheme and
        // relation rows remain, so content and references can be written again under the same id.
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add("DELETE FROM T_ABI_SAContent WHERE FSCHEMAID=?");
        ArrayList<Object[]> params = new ArrayList<>();
        params.add(new Object[]{fId});
        excuteBatch(sqls, params);

        deleteSchemaRef(fId);
    }

    /**
     * 根据模板标签删除视图方案
     * @param bizTag 要删除得视图方案模板标签
     */
    public void deleteSchemaByBizTag(String bizTag) throws AbstractIntegratedException, SQLException {
        // The relation and content statements find their rows through a subquery on T_ABI_SASCHEMA
        // by tag. They must therefore run before the third statement deletes those scheme rows,
        // and excuteBatch keeps list order. The reference delete uses the same kind of subquery,
        // which is why it is issued before any of these statements.
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add("DELETE FROM T_ABI_SARelation WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG = ?)");
        sqls.add("DELETE FROM T_ABI_SAContent WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG = ?)");
        sqls.add("DELETE FROM T_ABI_SASchema WHERE FBIZTAG=?");

        // 先删除该模板下方案的外部引用
        deleteSchemaRefByBizTag(bizTag);

        // One single-value array per statement, paired with the statements by position.
        ArrayList<Object[]> params = new ArrayList<>();
        params.add(new Object[]{bizTag});
        params.add(new Object[]{bizTag});
        params.add(new Object[]{bizTag});
        excuteBatch(sqls, params);
    }

    /**
     * 删除模板下的系统视图方案
     * @param bizTag 模板业务标签
     */
    public void deleteDefaultSchemaByBizTag(String bizTag) throws AbstractIntegratedException, SQLException {
        // Follows the same order rule as deleteSchemaByBizTag but only for type "2" schemes, which
        // the javadoc calls system schemes. References go first because their delete also finds
        // scheme ids through the scheme table.
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add("DELETE FROM T_ABI_SARelation WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG = ? AND FSCHEMATYPE = ?)");
        sqls.add("DELETE FROM T_ABI_SAContent WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG = ? AND FSCHEMATYPE = ?)");
        sqls.add("DELETE FROM T_ABI_SASchema WHERE FBIZTAG = ? AND FSCHEMATYPE = ?");
        deleteDefaultSchemaRefByBizTag(bizTag);
        ArrayList<Object[]> params = new ArrayList<>();
        // Each statement has two placeholders, tag then type, so each array carries both values.
        params.add(new Object[]{bizTag, "2"});
        params.add(new Object[]{bizTag, "2"});
        params.add(new Object[]{bizTag, "2"});
        excuteBatch(sqls, params);
    }

    /**
     * Must run before the tag's scheme rows are deleted. Its subquery finds scheme ids by FBIZTAG,
     * and once those rows are gone it matches nothing.
     */
    public void deleteSchemaRefByBizTag(String bizTag) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute("DELETE FROM T_ABI_Schema_Ref WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG = ?)",
                new Object[]{bizTag});
    }

    /**
     * Same as deleteSchemaRefByBizTag but limited to type "2" schemes. deleteDefaultSchemaByBizTag
     * calls it before its own deletes.
     */
    public void deleteDefaultSchemaRefByBizTag(String bizTag) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute("DELETE FROM T_ABI_Schema_Ref WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG = ? AND FSCHEMATYPE = ?)",
                new Object[]{bizTag, "2"});
    }

    /**
     * 获取所有视图方案id，用户id，最后一次更新时间
     * @param bizTag 模板标签
     * @param userId 用户id
     * @param source 方案来源
     * @return 查询结果
     */
    public ArrayList<SchemaBO> loadSchemaAttrs(String bizTag, String userId, int source) throws AbstractIntegratedException, SQLException {
        // Picks the query by what the tag refers to. A publish tag is checked first, then a bill
        // form found by IntegratedHelper.queryFormExist, and anything else gets the space query. A
        // tag that is both a publish tag and a form is treated as publish.
        if (PublishUtil.isPublish(bizTag)) {
            return loadPublishSchemaAttrs(bizTag, userId, source);
        } else if (isBillScheme(bizTag)) {
            return loadBillSchemaAttrs(bizTag, userId, source);
        }
        return loadSpaceSchemaAttrs(bizTag, userId, source);
    }

    /**
     * 判断方案是否是单据方案
     * @param bizTag 方案所关联的业务id
     * @return true 方案是单据方案
     */
    public static boolean isBillScheme(String bizTag) throws IntegratedRuntimeException {
        // The result depends only on whether the helper finds a form for the tag.
        return IntegratedHelper.queryFormExist(bizTag);
    }

    /**
     * 获取发布模块方案
     *
     * @param bizTag 模板标签
     * @param userId 用户id
     * @param source 方案来源
     * @return 查询结果
     */
    private ArrayList<SchemaBO> loadPublishSchemaAttrs(String bizTag, String userId, int source) throws AbstractIntegratedException, SQLException {
        // The ON clause joins relation rows of either the user or the preset user. The WHERE keeps
        // rows tied to one of them, plus type "2" schemes with no such relation. A scheme linked
        // only to other users gets FUSERID null after the join and is dropped unless its type is
        // "2". Results are ordered by sequence, then type, both descending, then newest creation
        // first.
        String sql = "SELECT DISTINCT T_ABI_SASchema.FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME," +
               "FUSERID,FISDEFAULT,FSOURCE,FSEQ  FROM T_ABI_SASchema " +
                " LEFT JOIN T_ABI_SARelation " +
                "ON T_ABI_SASchema.FID = T_ABI_SARelation.FSCHEMAID and (FUSERID = ? or FUSERID = ?) " +
                "where FBIZTAG = ? and " +
                "(FUSERID = ? or FUSERID = ? or (FUSERID is null and fschematype = '2')) " +
                "and FSOURCE = ? " +
                "ORDER BY FSEQ DESC, FSCHEMATYPE DESC , FCREATETIME DESC";
        // Six values in placeholder order: the two ON ids, the tag, the two WHERE ids, and the
        // source as a string.
        Object[] params = new Object[6];
        params[0] = userId;
        params[1] = IntegratedHelper.getPresetUserId();
        params[2] = bizTag;
        params[3] = userId;
        params[4] = IntegratedHelper.getPresetUserId();
        params[5] = "" + source;
        return dbExecutor.query(sql, params, new ResultHandler<ArrayList<SchemaBO>>() {
            @Override
            public ArrayList<SchemaBO> handle(ResultSet rs) throws SQLException {
                ArrayList<SchemaBO> boList = new ArrayList<>();
                while (rs.next()) {
                    SchemaBO bo = new SchemaBO();
                    bo.setfId(rs.getString("FID"));
                    bo.setBizTag(rs.getString("FBIZTAG"));
                    bo.setSchemaName(rs.getString("FSCHEMANAME"));
                    bo.setSchemaType(Integer.parseInt(rs.getString("FSCHEMATYPE")));
                    bo.setCreateTime(rs.getTimestamp("FCREATETIME"));
                    bo.setLastUpdateTime(rs.getTimestamp("FLASTUPDATETIME"));
                    bo.setSource(rs.getInt("FSOURCE"));
                    bo.setSeq(rs.getInt("FSEQ"));
                    // A null FISDEFAULT means no relation row was joined. Any other value except
                    // "0" counts as default.
                    if (rs.getString("FISDEFAULT") == null) {
                        bo.setIsDefault(false);
                    } else {
                        bo.setIsDefault(!"0".equals(rs.getString("FISDEFAULT")));
                    }
                    boList.add(bo);
                }
                return boList;
            }
        });
    }

    /**
     * 获取空间模块方案
     *
     * @param bizTag 模板标签
     * @param userId 用户id
     * @param source 方案来源
     * @return 查询结果
     */
    private ArrayList<SchemaBO> loadSpaceSchemaAttrs(String bizTag, String userId, int source)
            throws AbstractIntegratedException, SQLException {
        // The constant '0' columns are there so that getModels, which reads them, finds FISHIDDEN,
        // FISSHARED and FISSHAREDSCHEME. No WHERE clause names a user, so every scheme of the tag
        // and source is returned. The default flag comes from the user's own relation row only.
        String sql = "SELECT DISTINCT T_ABI_SASCHEMA.FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME," + 
                "FUSERID,FISDEFAULT,FSOURCE,FSEQ,'0' AS FISHIDDEN,'0' AS FISSHARED, '0' AS FISSHAREDSCHEME " +
               " FROM T_ABI_SASCHEMA  " +
                "LEFT JOIN T_ABI_SARELATION " +
                "ON T_ABI_SASCHEMA.FID = T_ABI_SARELATION.FSCHEMAID AND FUSERID = ? " +
                " WHERE FBIZTAG = ? AND FSOURCE = ? " +
                "ORDER BY FSEQ DESC, FSCHEMATYPE DESC , FCREATETIME DESC";
        Object[] params = new Object[3];
        params[0] = userId;
        params[1] = bizTag;
        params[2] = "" + source;

        return dbExecutor.query(sql, params, new ResultHandler<ArrayList<SchemaBO>>() {
            @Override
            public ArrayList<SchemaBO> handle(ResultSet rs) throws SQLException {
                return getModels(rs);
            }
        });
    }

    /**
     *  获取单据模块方案
     *
     * @param bizTag 模板标签
     * @param userId 用户id
     * @param source 方案来源
     * @return 查询结果
     */
    private ArrayList<SchemaBO> loadBillSchemaAttrs(String bizTag, String userId, int source)
            throws AbstractIntegratedException, SQLException {
        // System and own schemes come first in their query's order, then shared schemes in
        // share-sequence order. The two lists are joined end to end and are not sorted again.
        ArrayList<SchemaBO> sysAndUserSchemes = queryBillSysAndUserSchemas(bizTag, userId, source);
        ArrayList<SchemaBO> sharedSchemes = querySharedSchemas(bizTag, userId, source);
        sysAndUserSchemes.addAll(sharedSchemes);

        return sysAndUserSchemes;
    }

    /**
     * 查询单据模块系统和用户方案
     *
     * @param bizTag 业务标识
     * @param userId 用户ID
     * @param source 模块来源
     * @return 查询结果
     */
    private ArrayList<SchemaBO> queryBillSysAndUserSchemas(String bizTag, String userId, int source)
            throws AbstractIntegratedException, SQLException {
        // Uses the same user filter as loadPublishSchemaAttrs. FISSHARED becomes '1' when the
        // scheme has at least one share permission row. The hidden and shared-scheme flags are
        // fixed at '0' so getModels can read them.
        String sql = "SELECT DISTINCT T_ABI_SASCHEMA.FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME," +
               "FUSERID,FISDEFAULT,FSOURCE,FSEQ, " +
                "CASE WHEN TQSSP.FSCHEMEID IS NOT NULL THEN '1'" +
                "ELSE '0' END AS FISSHARED, '0' AS FISHIDDEN, '0' AS FISSHAREDSCHEME FROM T_ABI_SASCHEMA  " +
                "LEFT JOIN T_ABI_SARELATION ON T_ABI_SASCHEMA.FID = T_ABI_SARELATION.FSCHEMAID AND " +
                "(FUSERID = ? OR FUSERID = ?)  LEFT JOIN (SELECT DISTINCT FSCHEMEID FROM T_ABI_SHARE_SCHEME_PERM) " +
                "TQSSP ON  TQSSP.FSCHEMEID = T_ABI_SASCHEMA.FID " +
                " WHERE FBIZTAG = ? AND (FUSERID = ? OR FUSERID = ? OR (FUSERID IS NULL AND FSCHEMATYPE = '2')) " +
                "AND FSOURCE = ? ORDER BY FSEQ DESC, FSCHEMATYPE DESC, FCREATETIME DESC";
        // Values in placeholder order: the two ON ids, the tag, the two WHERE ids, and the source.
        List<Object> params = new ArrayList<>(6);
        params.add(userId);
        params.add(IntegratedHelper.getPresetUserId());
        params.add(bizTag);
        params.add(userId);
        params.add(IntegratedHelper.getPresetUserId());
        params.add("" + source);

        return dbExecutor.query(sql, params.toArray(), new ResultHandler<ArrayList<SchemaBO>>() {
            @Override
            public ArrayList<SchemaBO> handle(ResultSet rs) throws SQLException {
                return getModels(rs);
            }
        });
    }

    /**
     * 查询单据模块用户接受的共享方案
     *
     * @param bizTag 业务标识
     * @param userId 用户ID
     * @param source 模块来源
     * @return 查询结果
     */
    private ArrayList<SchemaBO> querySharedSchemas(String bizTag, String userId, int source)
            throws AbstractIntegratedException, SQLException {
        // Lists schemes shared to the user: share records for this user, joined to scheme rows of
        // the tag and source, with the owner taken from the relation row. The default flag, hidden
        // flag and sequence come from the share record, not from the relation. The final WHERE
        // drops rows whose relation user is the caller, and also rows with no relation, because a
        // null never passes "!=". FISSHAREDSCHEME is always '1'.
        String sql = "SELECT DISTINCT TQSSI.FSCHEMEID AS FID, TQS.FSCHEMANAME AS FSCHEMANAME, " +
                "TQS.FBIZTAG AS FBIZTAG, TQS.FSCHEMATYPE AS FSCHEMATYPE, " +
                "TQS.FCREATETIME AS FCREATETIME, " +
                "TQS.FLASTUPDATETIME AS FLASTUPDATETIME, " +
                "TQS2.FUSERID AS FUSERID, TQSSI.FISDEFAULT AS FISDEFAULT, " +
                "TQS.FSOURCE AS FSOURCE, TQSSI.FSEQ AS FSEQ, '0' AS FISSHARED, '1' AS FISSHAREDSCHEME, " +
                "TQSSI.FISHIDDEN AS FISHIDDEN " +
                "FROM T_ABI_SHARE_SCHEME_INFO TQSSI INNER JOIN T_ABI_SASCHEMA TQS ON " +
                "TQS.FID = TQSSI.FSCHEMEID AND TQSSI.FSHAREUSERID = ? AND TQS.FBIZTAG = ? AND " +
                "TQS.FSOURCE = ? LEFT JOIN T_ABI_SARELATION TQS2 ON TQS2.FSCHEMAID = TQSSI.FSCHEMEID " +
                "WHERE TQS2.FUSERID != ? ORDER BY TQSSI.FSEQ DESC";
        // Four values: the share user, the tag, the source, and the user again for the owner
        // filter.
        List<Object> params = new ArrayList<>(3);
        params.add(userId);
        params.add(bizTag);
        params.add(String.valueOf(source));
        params.add(userId);

        return dbExecutor.query(sql, params.toArray(), new ResultHandler<ArrayList<SchemaBO>>() {
            @Override
            public ArrayList<SchemaBO> handle(ResultSet rs) throws SQLException {
                return getModels(rs);
            }
        });
    }

    /**
     * Row mapper shared by the space, bill and shared-scheme queries. Each of them must supply all
     * thirteen columns read here, including the three flag columns, or getString throws
     * SQLException for an unknown column.
     */
    private ArrayList<SchemaBO> getModels(ResultSet rs) throws SQLException {
        ArrayList<SchemaBO> boList = new ArrayList<>();
        while (rs.next()) {
            SchemaBO bo = new SchemaBO();
            bo.setfId(rs.getString("FID"));
            bo.setBizTag(rs.getString("FBIZTAG"));
            bo.setSchemaName(rs.getString("FSCHEMANAME"));
            bo.setSchemaType(Integer.parseInt(rs.getString("FSCHEMATYPE")));
            bo.setCreateTime(rs.getTimestamp("FCREATETIME"));
            bo.setLastUpdateTime(rs.getTimestamp("FLASTUPDATETIME"));
            bo.setSource(rs.getInt("FSOURCE"));
            bo.setSeq(rs.getInt("FSEQ"));
            bo.setUserId(rs.getString("FUSERID"));
            // The flag columns count as true only for the exact string "1". A null or any other
            // value gives false.
            bo.setShared("1".equals(rs.getString("FISSHARED")));
            bo.setHidden("1".equals(rs.getString("FISHIDDEN")));
            bo.setSharedScheme("1".equals(rs.getString("FISSHAREDSCHEME")));
            if (rs.getString("FISDEFAULT") == null) {
                bo.setIsDefault(false);
            } else {
                bo.setIsDefault(!"0".equals(rs.getString("FISDEFAULT")));
            }
            boList.add(bo);
        }
        return boList;
    }


    /**
     * 获取模板下的发布视图方案
     * @param bizTag 模板标签
     * @param userId 用户id
     * @param source 方案来源
     * @return 查询结果
     */
    public List<SchemaBO> loadAllPublishSchemaAttrByBizTag(String bizTag, String userId, int source) throws AbstractIntegratedException, SQLException {
        // A thin delegate that passes the same arguments to findSchemaByBiztag.
        List<SchemaBO> schemaByBiztagList = findSchemaByBiztag(bizTag, userId, source);
        return schemaByBiztagList;
    }

    /**
     * 通过标签获取视图方案集
     * @param bizTag 模板标签
     * @return 视图方案集合
     */
    public List<SchemaBO> findSchemaByBiztag(String bizTag, String userId, int source) throws AbstractIntegratedException, SQLException {
        // Returns only type "2" schemes of the tag and source. Each carries this user's default
        // flag from the left-joined relation, or false when no relation row exists. Highest
        // sequence comes first.
        String sql = "select fid,fschemaname,fbiztag,fschematype,fsource,fseq,fuserid,fisdefault from t_abi_saschema " +
                "left join t_abi_sarelation on t_abi_saschema.fid = t_abi_sarelation.fschemaid and fuserid = ? " +
                "where fbiztag = ? and fsource = ? and fschematype = '2' ORDER BY FSEQ DESC , FSCHEMATYPE DESC , FCREATETIME DESC";
        Object[] params = new Object[3];
        params[0] = userId;
        params[1] = bizTag;
        params[2] = "" + source;
        return dbExecutor.query(sql, params, new ResultHandler<ArrayList<SchemaBO>>() {
            @Override
            public ArrayList<SchemaBO> handle(ResultSet rs) throws SQLException {
                ArrayList<SchemaBO> boList = new ArrayList<>();
                while (rs.next()) {
                    SchemaBO bo = new SchemaBO();
                    bo.setfId(rs.getString("fid"));
                    bo.setSchemaName(rs.getString("fschemaname"));
                    bo.setSchemaType(rs.getInt("fschematype"));
                    bo.setSource(rs.getInt("fsource"));
                    bo.setBizTag(rs.getString("fbiztag"));
                    bo.setUserId(rs.getString("fuserid"));
                    if (rs.getString("fisdefault") == null) {
                        bo.setIsDefault(false);
                    } else {
                        bo.setIsDefault(!"0".equals(rs.getString("fisdefault")));
                    }
                    bo.setSeq(rs.getInt("fseq"));
                    boList.add(bo);
                }
                return boList;
            }
        });
    }

    /**
     * 通过标签获取默认的视图方案
     * @param bizTag 模板标签
     * @return 默认视图方案
     */
    public SchemaBO findDefaultSchemaInPublish(String bizTag, String userId, int source) throws AbstractIntegratedException, SQLException {
        // Testing fisdefault = '1' in the WHERE on the left-joined column means only schemes with
        // a default relation row for this user can match. The first such row is returned, or null
        // when there is none.
        String sql = "select fid,fschemaname,fbiztag,fschematype,fsource,fseq,fuserid,fisdefault from t_abi_saschema " +
                "left join t_abi_sarelation on t_abi_saschema.fid = t_abi_sarelation.fschemaid and fuserid = ? " +
                "where fbiztag = ? and fsource = ? and fschematype = '2' and fisdefault = '1'";
        Object[] params = new Object[3];
        params[0] = userId;
        params[1] = bizTag;
        params[2] = "" + source;
        return dbExecutor.query(sql, params, new ResultHandler<SchemaBO>() {
            @Override
            public SchemaBO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    SchemaBO bo = new SchemaBO();
                    bo.setfId(rs.getString("fid"));
                    bo.setSchemaName(rs.getString("fschemaname"));
                    bo.setSchemaType(rs.getInt("fschematype"));
                    bo.setSource(rs.getInt("fsource"));
                    bo.setBizTag(rs.getString("fbiztag"));
                    bo.setUserId(rs.getString("fuserid"));
                    if (rs.getString("fisdefault") == null) {
                        bo.setIsDefault(false);
                    } else {
                        bo.setIsDefault(!"0".equals(rs.getString("fisdefault")));
                    }
                    bo.setSeq(rs.getInt("fseq"));
                    return bo;
                }
                return null;
            }
        });
    }

    /**
     * Returns the raw chunk rows of a scheme in index order, one SchemaContentBO per row, without
     * joining them. An unknown id gives an empty list.
     */
    public List<SchemaContentBO> getSchemaContent(String fid) throws SQLException, AbstractIntegratedException {
        String sql = "SELECT FSCHEMAID, FCONTENTINDEX, FCONTENT FROM T_ABI_SAContent WHERE FSCHEMAID=? ORDER BY FCONTENTINDEX ASC";
        Object[] params = new Object[1];
        params[0] = fid;
        return dbExecutor.query(sql, params, new ResultHandler<List<SchemaContentBO>>() {
            @Override
            public List<SchemaContentBO> handle(ResultSet rs) throws SQLException {
                List<SchemaContentBO> boList = new ArrayList<>(DEFAULT_SIZE + 2);
                while (rs.next()) {
                    SchemaContentBO bo = new SchemaContentBO();
                    String fSchemaId = rs.getString("FSCHEMAID");
                    bo.setSchemaId(fSchemaId);
                    int index = rs.getInt("FCONTENTINDEX");
                    bo.setContentIndex(index);
                    byte[] fContent = rs.getBytes("FCONTENT");
                    bo.setContent(fContent);
                    boList.add(bo);
                }
                return boList;
            }
        });
    }

    /**
     * 从数据库获取视图方案内容
     * @param fId 视图方案Id
     * @return 视图方案内容字节数组
     */
    public byte[] loadSchemaContent(String fId) throws AbstractIntegratedException, SQLException {
        // Joins all chunk rows of the scheme into one array through readBlock. An unknown id gives
        // an empty array, not null.
        return readBlock("SELECT FSCHEMAID, FCONTENTINDEX, FCONTENT FROM T_ABI_SAContent WHERE FSCHEMAID=? ORDER BY " +
                "FCONTENTINDEX ASC", fId);
    }


    /**
     * 通过id获取当前模板方案的ModelBook对象
     * @param fId 视图方案id
     * @return modelBook对象
     */
    public ModelBook loadSchemaModelBook(String fId) throws AbstractIntegratedException, SQLException, PersistentModelParseException, PersistentModelTooModernException, XmlParsingException, IOException {
        // Content and references are both loaded before parsing. The references are applied to the
        // parsed book only when at least one exists. Parse failures come out as the declared model
        // and XML exceptions.
        byte[] schemaContent = readBlock("SELECT FSCHEMAID, FCONTENTINDEX, FCONTENT FROM T_ABI_SAContent WHERE FSCHEMAID=? ORDER BY " +
                "FCONTENTINDEX ASC", fId);
        List<OutsideReference> refList = loadSchemaRef(fId);
        ModelBook modelBook = ModelBookUtil.fromByte(schemaContent);
        if (refList != null && refList.size() > 0) {
            modelBook.fixReferences(refList);
        }
        return  modelBook;
    }

    /**
     * 根据视图方案名字业务标签来判断是否存在同名方案
     * @param schemaName 视图方案名字
     * @param bizTag 模板标签Id
     * @return 真或假
     */
    public Boolean isNameExist(String schemaName, String bizTag, int source, int schemaType) throws AbstractIntegratedException, SQLException {
        // Checks names across all users for the tag, source and type. A matching row whose name is
        // null or empty does not count as a clash.
        String sql = "SELECT FSCHEMANAME from T_ABI_SASchema  where FSCHEMANAME=? and FBIZTAG = ? and FSOURCE = ? and fschematype = ?";
        Object[] params = new Object[4];
        params[0] = schemaName;
        params[1] = bizTag;
        params[2] = "" + source;
        params[3] = "" + schemaType;
        return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    String name = rs.getString("FSCHEMANAME");
                    if (name != null && name.length() != 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * 根据视图方案名字业务标签来判断是否存在同名方案
     * @param schemaName 视图方案名字
     * @param bizTag 模板标签Id
     * @return 真或假
     */
    public Boolean isNameExist(String schemaName, String bizTag, String userId, int source, int schemaType) throws AbstractIntegratedException, SQLException {
        // Narrower than the four-argument overload. It only counts schemes whose relation belongs
        // to this user, or that have no relation row at all.
        String sql = "SELECT FSCHEMANAME from T_ABI_SASchema  " +
                "LEFT JOIN T_ABI_SARelation ON T_ABI_SASchema.FID = T_ABI_SARelation.FSCHEMAID " +
                " where FSCHEMANAME=? and FBIZTAG = ?  and (FUSERID = ? or FUSERID is null) and FSOURCE = ? and fschematype = ?";
        Object[] params = new Object[5];
        params[0] = schemaName;
        params[1] = bizTag;
        params[2] = userId;
        params[3] = "" + source;
        params[4] = "" + schemaType;
        return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    String name = rs.getString("FSCHEMANAME");
                    if (name != null && name.length() != 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * 通过用户id获取默认设计方案id
     * @param bizTag 模板标签Id
     * @param userId 用户id
     * @param source 方案来源
     * @param isPublishPerson 是否是发布人
     * @return 默认设计方案id
     */
    public String getDefaultPlanFidByUserId(String bizTag, String userId, int source, boolean isPublishPerson) throws AbstractIntegratedException, SQLException {
        //根据是否为发布人选择不同的sql语句
        String sql = isPublishPerson ?
                "select fid from t_abi_saschema " +
                        "left join t_abi_sarelation on t_abi_saschema.fid = t_abi_sarelation.fschemaid " +
                        "where fisdefault = '1' and fbiztag = ? and fuserid = ? and fschematype = '2' and fsource = ?" :
                "SELECT T_ABI_SASchema.FID FROM T_ABI_SASchema LEFT JOIN T_ABI_SARelation " +
                        "ON T_ABI_SASchema.FID = T_ABI_SARelation.FSCHEMAID " +
                        "where fisdefault = '1' and FBIZTAG = ? and FUSERID = ? and (FSCHEMATYPE ='2' or " +
                        "FSCHEMATYPE ='1') and FSOURCE = ?";
        // A publisher only sees type "2" schemes; anyone else sees types "1" and "2". Both queries
        // filter on the relation columns in the WHERE, so a relation row of this user flagged '1'
        // is required. The first matching id is returned, or null.
        Object[] params = new Object[3];
        params[0] = bizTag;
        params[1] = userId;
        params[2] = Integer.toString(source);
        return dbExecutor.query(sql, params, new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    String fid = rs.getString("fid");
                    return fid;
                }
                return null;
            }
        });
    }

    /**
     * 获取用户自定义的默认方案id，如果获取不到则返回最新系统方案id
     *
     * @param bizTag 模板标签Id
     * @param userId 用户id
     * @param source 方案来源
     * @return 用户自定义默认方案id
     */
    public String getDefaultUserSchemaId(String bizTag, String userId, int source) throws AbstractIntegratedException, SQLException {
        // The first branch finds schemes flagged default in a relation of the preset user or of
        // this user. The second finds shared schemes the user marked default and has not hidden.
        // UNION removes duplicate ids. The statement has no ORDER BY, so the handler takes
        // whichever row comes first.
        String sql = "SELECT T_ABI_SASCHEMA.FID FROM T_ABI_SASCHEMA INNER JOIN T_ABI_SARELATION " +
                "ON T_ABI_SASCHEMA.FID = T_ABI_SARELATION.FSCHEMAID WHERE FISDEFAULT = '1' AND FBIZTAG = ? " +
                "AND (FUSERID = ? OR FUSERID = ?) AND FSOURCE = ? UNION SELECT TQSSI.FSCHEMEID " +
                "FROM T_ABI_SHARE_SCHEME_INFO TQSSI INNER JOIN T_ABI_SASCHEMA TQS ON TQS.FID = " +
                "TQSSI.FSCHEMEID WHERE TQSSI.FSHAREUSERID = ? AND TQSSI.FISDEFAULT = '1' AND TQS.FBIZTAG = ? " +
                "AND TQS.FSOURCE = ? AND TQSSI.FISHIDDEN != '1'";
        // Seven values: tag, preset id, user and source for the first branch, then user, tag and
        // source for the shared branch.
        Object[] params = new Object[7];
        params[0] = bizTag;
        params[1] = IntegratedHelper.getPresetUserId();
        params[2] = userId;
        params[3] = "" + source;
        params[4] = userId;
        params[5] = bizTag;
        params[6] = String.valueOf(source);

        String fid = dbExecutor.query(sql, params, new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getString("FID");
                }
                return null;
            }
        });

        // Fallback when no default exists: the first id from getSystemSchemaIds, which orders type
        // "2" schemes newest creation first. Example: two system schemes gives the more recently
        // created one. When there are none, the result stays null.
        if (fid == null) {
            List<String> fIds = getSystemSchemaIds(bizTag, source);
            if (fIds != null && !fIds.isEmpty()) {
                fid = fIds.get(0);
            }
        }

        return fid;
    }

    /**
     * 更新视图方案内容
     * @param fId 视图方案Id
     * @param fContent 视图方案内容字节数组
     */
    public void updateSchema(String fId, byte[] fContent) throws AbstractIntegratedException, SQLException {
        // Deletes every old chunk before insertSchemaContent writes new ones from index 0. In the
        // reverse order, the delete by scheme id would also remove the new content. The scheme's
        // FLASTUPDATETIME is set to now in the same pass.
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add("DELETE FROM T_ABI_SAContent WHERE FSCHEMAID=?");
        sqls.add("UPDATE T_ABI_SASchema SET FLASTUPDATETIME =? WHERE FID= ?");
        ArrayList<Object[]> params = new ArrayList<>();
        Object[] param1 = new Object[1];
        param1[0] = fId;
        Object[] param2 = new Object[2];
        param2[0] = new Timestamp(new Date().getTime());
        param2[1] = fId;
        params.add(param1);
        params.add(param2);
        excuteBatch(sqls, params);

        insertSchemaContent(fId, fContent);
    }

    /**
     * 根据模板标签id获取其下所有的视图方案集合
     * @param fbizTag 模板标签id
     * @param userId 用户id
     * @return 视图方案集合
     */
    public ArrayList<SchemaBO> getSchemaByBiztag(String fbizTag, String userId) throws AbstractIntegratedException, SQLException {
        // Returns every scheme of the tag whoever owns it, because the user id only limits which
        // relation row is joined. FISDEFAULT is this user's flag. Biz tag, user id and times are
        // not set on the returned objects. Ordered by type, then creation time, both ascending.
        String sql = "SELECT T_ABI_SASCHEMA.FID,FSCHEMANAME,FBIZTAG,FUSERID,FSCHEMATYPE,FSOURCE,FISDEFAULT,FSEQ " +
               " FROM T_ABI_SASCHEMA  " +
                "LEFT JOIN T_ABI_SARELATION ON T_ABI_SASCHEMA.FID = T_ABI_SARELATION.FSCHEMAID AND " +
                "T_ABI_SARELATION.FUSERID = ? WHERE FBIZTAG = ? " +
                "ORDER BY T_ABI_SASCHEMA.FSCHEMATYPE ASC , T_ABI_SASCHEMA.FCREATETIME ASC";
        Object[] params = new Object[2];
        params[0] = userId;
        params[1] = fbizTag;
        return dbExecutor.query(sql, params, new ResultHandler<ArrayList<SchemaBO>>() {
            @Override
            public ArrayList<SchemaBO> handle(ResultSet rs) throws SQLException {
                ArrayList<SchemaBO> boList = new ArrayList<>();
                while (rs.next()) {
                    SchemaBO bo = new SchemaBO();
                    bo.setfId(rs.getString("FID"));
                    bo.setSchemaName(rs.getString("FSCHEMANAME"));
                    bo.setSchemaType(Integer.parseInt(rs.getString("FSCHEMATYPE")));
                    bo.setSource(rs.getInt("FSOURCE"));
                    if (rs.getString("FISDEFAULT") == null) {
                        bo.setIsDefault(false);
                    } else {
                        bo.setIsDefault(!"0".equals(rs.getString("FISDEFAULT")));
                    }
                    bo.setSeq(rs.getInt("FSEQ"));
                    boList.add(bo);
                }
                return boList;
            }
        });
    }

    /**
     * 根据用户获取不同来源的视图方案
     * @param bizTag 模板标签
     * @param userId 用户id
     * @return 视图方案集合
     */
    public ArrayList<SchemaBO> loadSchemaAttrs(String bizTag, String userId) throws AbstractIntegratedException, SQLException {
        // Has no source filter, so schemes of every source under the tag come back. The ON clause
        // joins only this user's relation. Rows are kept when joined to it, or when the scheme is
        // type "2" and nothing was joined.
        String sql = "SELECT DISTINCT T_ABI_SASchema.FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FCREATETIME," +
                "FLASTUPDATETIME,FUSERID,FISDEFAULT,FSOURCE,FSEQ  FROM T_ABI_SASchema  " +
                "LEFT JOIN T_ABI_SARelation ON T_ABI_SASchema.FID = " +
                "T_ABI_SARelation.FSCHEMAID and FUSERID = ? " +
                "where FBIZTAG = ? and (FUSERID = ?" +
                " or FUSERID = ? or (FSCHEMATYPE ='2' and FUSERID IS null )) ORDER BY FSEQ DESC, FSCHEMATYPE DESC , FCREATETIME DESC";
        Object[] params = new Object[4];
        params[0] = userId;
        params[1] = bizTag;
        params[2] = userId;
        params[3] = IntegratedHelper.getPresetUserId();
        return dbExecutor.query(sql, params, new ResultHandler<ArrayList<SchemaBO>>() {
            @Override
            public ArrayList<SchemaBO> handle(ResultSet rs) throws SQLException {
                ArrayList<SchemaBO> boList = new ArrayList<>();
                while (rs.next()) {
                    SchemaBO bo = new SchemaBO();
                    bo.setfId(rs.getString("FID"));
                    bo.setBizTag(rs.getString("FBIZTAG"));
                    bo.setSchemaName(rs.getString("FSCHEMANAME"));
                    bo.setSchemaType(Integer.parseInt(rs.getString("FSCHEMATYPE")));
                    bo.setCreateTime(rs.getTimestamp("FCREATETIME"));
                    bo.setLastUpdateTime(rs.getTimestamp("FLASTUPDATETIME"));
                    bo.setSource(rs.getInt("FSOURCE"));
                    bo.setSeq(rs.getInt("FSEQ"));
                    if (rs.getString("FISDEFAULT") == null) {
                        bo.setIsDefault(false);
                    } else {
                        bo.setIsDefault(!"0".equals(rs.getString("FISDEFAULT")));
                    }
                    boList.add(bo);
                }
                return boList;
            }
        });
    }

    /**
     * 另存我的方案
     * @param userId      用户ID
     * @param bizTag      模板业务ID
     * @param schemaName  方案名称
     * @param content     方案内容
     * @param isDefault   是否默认
     * @param schemaType  方案类型
     */
    public void saveSchemaAndContent(String userId, String bizTag, String schemaName, int schemaType, byte[] content, boolean isDefault) throws AbstractIntegratedException, SQLException {
        // The schemaType argument is stored as the source. The type itself is always user-defined,
        // and the name check below uses that type.
        int source = schemaType;
        SchemaBO bo = new SchemaBO();
        String schemaId = dbExecutor.genStringId("T_ABI_SASchema");
        bo.setfId(schemaId);
        bo.setSchemaName(schemaName);
        bo.setSchemaType(SchemaAttrVO.SCHEMATYPE_USERDEFINED);
        bo.setIsDefault(isDefault);
        bo.setUserId(userId);
        bo.setBizTag(bizTag);
        bo.setSource(source);

        // Renames until no scheme with the same name, tag, source and type exists. Example:
        // "Report" taken gives "Report_1"; if that is also taken, the suffix "1" parses and the
        // name becomes "Report_2". A non-numeric suffix is replaced, so "My_plan" becomes "My_1".
        // An underscore only at position 0 is not treated as a suffix, so "_x" becomes "_x_1".
        while (isNameExist(schemaName, bizTag, source, bo.getSchemaType())) {
            if (schemaName.lastIndexOf("_")>0) {
                String indexStr = schemaName.substring(schemaName.lastIndexOf("_") + 1, schemaName.length());
                schemaName = schemaName.substring(0, schemaName.lastIndexOf("_"));
                try {
                    Integer index = Integer.parseInt(indexStr);
                    schemaName = schemaName + "_" + ++index;
                } catch (NumberFormatException e) {
                    schemaName = schemaName + "_1";
                }
            } else {
                schemaName = schemaName + "_1";
            }
            bo.setSchemaName(schemaName);
        }
        // The scheme row and its content are written first, then the relation row that links the
        // scheme to the user and carries the default flag.
        insertSchema(bo, content);
        insertSchemaRelation(bo);
    }

    /**
     * 检查之前的用户默认方案并将其设为非默认
     * @param bizTag 业务标签ID
     * @param userId 用户ID
     * @param source 模块来源
     */
    public void setNoDefaultSchema(String bizTag, String userId, int source, String fId) throws AbstractIntegratedException, SQLException {
        // 获取当前默认方案
        String defaultFId = getDefaultUserSchemaId(bizTag, userId, source);
        // When a current default is found, including the system fallback from
        // getDefaultUserSchemaId, its flag is cleared in both places it can live: the relation row
        // of the user or the preset user, and the user's share record. When no id is found,
        // nothing changes.
        if (defaultFId != null) {
            // 清除该方案的默认标记
            setSysAndCustomSchemeNoDefault(bizTag, userId, source, fId, defaultFId);

            setSharedSchemeNoDefault(bizTag, userId, source, fId, defaultFId);
        }
    }

    /**
     * Clears FISDEFAULT on the relation rows of this scheme that belong to the user or to the
     * preset user.
     */
    private void setSysAndCustomSchemeNoDefault(String bizTag, String userId, int source, String fId,
                                                String defaultFId) throws AbstractIntegratedException, SQLException {
        String sql = "UPDATE T_ABI_SARelation SET FISDEFAULT ='0' WHERE FSCHEMAID =? AND (FUSERID=? or FUSERID=?)";
        Object[] param = new Object[3];
        param[0] = defaultFId;
        param[1] = userId;
        param[2] = IntegratedHelper.getPresetUserId();
        dbExecutor.execute(sql, param);
    }

    /**
     * Clears the user's own share-record default for that scheme. When the default was not a
     * shared scheme, no row matches.
     */
    private void setSharedSchemeNoDefault(String bizTag, String userId, int source, String fId,
                                          String defaultFId) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute("UPDATE T_ABI_SHARE_SCHEME_INFO SET FISDEFAULT = '0' WHERE FSHAREUSERID = ? AND" +
                        " FSCHEMEID = ?",
                new Object[]{userId, defaultFId});
    }

    /**
     * Counterpart of setSharedSchemeNoDefault. It marks a shared scheme as default for one
     * receiving user without touching relation rows.
     */
    public void setSharedSchemeDefault(String userId, String schemeId) throws AbstractIntegratedException,
            SQLException {
        dbExecutor.execute("UPDATE T_ABI_SHARE_SCHEME_INFO SET FISDEFAULT = '1' WHERE FSHAREUSERID = ? AND" +
                        " FSCHEMEID = ?",
                new Object[]{userId, schemeId});
    }

    /**
     * 设置默认方案
     * @param fbizTag 模板标签id
     * @param userId 用户id
     * @param source 来源
     * @param fId 视图方案id
     */
    public void setSchemaDefaultAttr(String fbizTag, String userId, int source, String fId, Boolean isDefault) throws AbstractIntegratedException, SQLException {
        //将之前的用户默认方案设为非默认
        setNoDefaultSchema(fbizTag, userId, source, fId);
        // Runs after the old default has been cleared. The Boolean is unboxed, so it must not be
        // null. When true, only this user's relation row for fId is updated. If that row does not
        // exist, as with a scheme shared to the user, nothing is marked here.
        if (isDefault) {
            //设为默认
            String sql;
            sql = "UPDATE T_ABI_SARelation SET FISDEFAULT= ? WHERE FSCHEMAID= ? and FUSERID=?";
            Object[] param2 = new Object[3];
            param2[0] = 1;
            param2[1] = fId;
            param2[2] = userId;
            dbExecutor.execute(sql, param2);
        }
    }

    /**
     * 更新视图方案名称
     * @param fid 视图方案id
     * @param name 更新后的视图方案名称
     */
    public void renameSchema(String fid, String name) throws AbstractIntegratedException, SQLException {
        // No duplicate-name check is made here; isNameExist provides one.
        dbExecutor.execute("update t_abi_saschema SET FSCHEMANAME=? WHERE FID = ?", new Object[]{name, fid});
    }

    /**
     * 批量更新或批量删除
     * @param sqls sql语句集合
     * @param params sql参数集合
     */
    private void excuteBatch(ArrayList<String> sqls, ArrayList<Object[]> params) throws AbstractIntegratedException, SQLException {
        // Runs each statement with the array at the same index, in list order, as separate execute
        // calls. params must have at least as many entries as sqls.
        for (int i = 0; i < sqls.size(); i++) {
            dbExecutor.execute(sqls.get(i), params.get(i));
        }
    }

    /**
     * 保存视图方案内容
     * @param blockSql 向视图方案内容表插入数据的insert sql
     * @param fSchemaId 视图方案id
     * @param blockData 视图方案内容字节数组
     */
    private void writeBlock(String blockSql, String fSchemaId, byte[] blockData) throws AbstractIntegratedException, SQLException {
        // Chunks one scheme the same way writeListBlock does. Empty content writes nothing and
        // skips the batch call. Example: 32769 bytes give two rows, of 32768 bytes and 1 byte.
        Integer length = blockData.length;
        if (length > 0) { // 内容长度大于0才需要存储
            int count = length % BLOB_SIZE == 0 ? length / BLOB_SIZE : length / BLOB_SIZE + 1;
            int contentSize = 0;
            int offset = 0;
            ArrayList<Object[]> params = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                contentSize = (length - i * BLOB_SIZE) > BLOB_SIZE ? BLOB_SIZE : length - i * BLOB_SIZE;
                int index = 0;
                Object[] param = new Object[3];
                param[index++] = fSchemaId;
                param[index++] = i;
                param[index++] = dbExecutor.createSqlParameterBytes(blockData, offset, contentSize);
                offset += contentSize;
                params.add(param);
            }
            dbExecutor.executeBatch(blockSql, params);
        }
    }

    /**
     * 从数据库某表获取视图方案内容
     * @param sql 查询数据库的sql语句（第一个问号代表模板id）
     * @param fId 视图方案模板ID
     * @return 视图方案内容字节数组
     */
    private byte[] readBlock(String sql, String fId) throws AbstractIntegratedException, SQLException {
        // Joins chunk bytes in result order. A row is appended only if its index is not below the
        // number of rows already appended and its content is not null. Example: indices 0, 0, 1
        // append the first 0, skip the second (0 < 1), then append 1. No rows give an empty array.
        byte[] loadData = dbExecutor.query(sql, new Object[]{fId}, new ResultHandler<byte[]>() {
            @Override
            public byte[] handle(ResultSet rs) throws SQLException {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int iCurrentIdx = 0;
                while (rs.next()) {
                    try {
                        if ((iCurrentIdx <= rs.getInt("FCONTENTINDEX")) && rs.getBytes("FCONTENT") != null) {
                            os.write(rs.getBytes("FCONTENT"));
                            iCurrentIdx++;
                        }
                    } catch (IOException e) {
                        // ByteArrayOutputStream writes to memory, and the IOException comes only
                        // from the OutputStream signature. If it is caught, it is logged and the
                        // loop goes on with the next row.
                        LogUtil.error(e.getMessage(), e);
                    }
                }
                return os.toByteArray();
            }
        });
        return loadData;
    }

    /**
     * 新建模板后复制原模板下的所有视图方案
     * @param userId 用户id
     * @param oldBiztag 原模板标签id
     * @param newBiztag 新建模板的标签id
     */
    public void copySchema(String userId, String oldBiztag, String newBiztag) throws AbstractIntegratedException, SQLException {
        // Copies every scheme found for the old tag into the new tag. Each copy gets a new id, the
        // caller as owner through a new relation row, and the old name, type, source and default
        // flag. For each scheme the references are written first, then the scheme row with its
        // content, then the relation. An empty result returns at once.
        ArrayList<SchemaBO> schemaList = getSchemaByBiztag(oldBiztag, userId);
        List<OutsideReference> outSideRefList;
        if (schemaList.size() == 0) {
            return;
        }
        for (SchemaBO oldSchemaBO : schemaList) {
            SchemaBO newSchemaBO = new SchemaBO();
            String newSchemaId = dbExecutor.genStringId("T_ABI_SASchema");
            newSchemaBO.setfId(newSchemaId);
            newSchemaBO.setBizTag(newBiztag);
            newSchemaBO.setUserId(userId);
            newSchemaBO.setIsDefault(oldSchemaBO.IsDefault());
            newSchemaBO.setSchemaName(oldSchemaBO.getSchemaName());
            newSchemaBO.setSchemaType(oldSchemaBO.getSchemaType());
            newSchemaBO.setSource(oldSchemaBO.getSource());
            // Content and references are read from the old scheme id before anything is written
            // under the new one.
            byte[] schemaContent = loadSchemaContent(oldSchemaBO.getfId());
            outSideRefList = loadSchemaRef(oldSchemaBO.getfId());

            // 复制原方案的外部引用到新方案
            if (outSideRefList.size() > 0) {
                for (OutsideReference outsideRef : outSideRefList) {
                    saveSchemaRef(outsideRef, newSchemaId);
                }
            }

            insertSchema(newSchemaBO, schemaContent);
            insertSchemaRelation(newSchemaBO);
        }
    }

    /**
     * 判断某个视图方案是否存在默认标记
     * @param bizTag 业务标签Id
     * @param userId 用户id
     * @return true代表存在默认标记；false代表不存在默认标记
     */
    public boolean hasUserDefalutSchema(String bizTag, String userId, int source) throws AbstractIntegratedException, SQLException {
        // True when any relation row of the user marks a scheme of this tag and source as default.
        // The filters on scheme columns make the left join act like an inner join.
        String sql = "select sar.FSCHEMAID from T_ABI_SARelation sar left join T_ABI_SASchema sa on sa.FID = sar.FSCHEMAID " +
                "where fuserid = ? and FBIZTAG = ? and FSOURCE = ? and FISDEFAULT ='1'";
        Object[] params = new Object[3];
        params[0] = userId;
        params[1] = bizTag;
        params[2] = "" + source;
        return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                return rs.next();
            }
        });
    }

    /**
     * 获取所有系统方案id
     * @param bizTag 业务标签id
     * @param source 模块来源
     * @return Id集合
     */
    public List<String> getSystemSchemaIds(String bizTag, int source) throws AbstractIntegratedException, SQLException {
        // Type "2" schemes of the tag and source, newest creation first; getDefaultUserSchemaId
        // relies on this order for its fallback. Returns an empty list when there are none.
        String sql = "SELECT DISTINCT FID, FCREATETIME from T_ABI_SASchema  where " +
                "FSCHEMATYPE ='2' and FBIZTAG = ? and FSOURCE = ? ORDER BY FCREATETIME DESC";
        Object[] params = new Object[2];
        params[0] = bizTag;
        params[1] = "" + source;
        return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> list = new ArrayList<>(DEFAULT_SIZE + 2);
                while (rs.next()) {
                    list.add(rs.getString("FID"));
                }
                return list;
            }
        });
    }

    /**
     * 保存外部引用信息到数据库
     * @param outsideRef 引用信息对象
     * @param schemaId 引用视图方案id
     */
    public void saveSchemaRef(OutsideReference outsideRef, String schemaId) throws AbstractIntegratedException, SQLException {
        // Exactly one of FRefToID and FFullPath is filled: the target id when it is not blank,
        // otherwise the full path. The reference type name is turned into its stored form through
        // SchemaRefType, and the row id is newly generated for each call.
        Object[] param = new Object[6];
        String fid = dbExecutor.genStringId("T_ABI_Schema_Ref");
        param[0] = fid;
        param[1] = outsideRef.getUid();
        param[2] = schemaId;
        param[3] = StringUtils.isNotBlank(outsideRef.getRefToId()) ? outsideRef.getRefToId() : null;
        param[4] = StringUtils.isNotBlank(outsideRef.getRefToId()) ? null : outsideRef.getRefToFullPath();
        param[5] = SchemaRefType.valueOf(outsideRef.getRefType()).toPersistance();
        dbExecutor.execute("INSERT INTO T_ABI_Schema_Ref (FID,FUID,FSchemaID,FRefToID,FFullPath,FRefType) VALUES(?," +
                "?,?,?,?,?)", param);
    }

    /**
     * 从数据库获取视图方案的外部引用
     * @param schemaId 视图方案Id
     * @return 视图方案外部引用对象列表
     */
    public List<OutsideReference> loadSchemaRef(String schemaId) throws AbstractIntegratedException, SQLException {
        // Reverses saveSchemaRef: the stored integer type is mapped back through SchemaRefType and
        // kept in its string form. The row id is selected but not set on the objects;
        // loadSchemaRefWithFId keeps it. An unknown scheme gives an empty list.
        return dbExecutor.query("SELECT FID, FUID,FRefToId,FFullPath,FRefType FROM T_ABI_Schema_Ref " +
                        "WHERE FSchemaID=?", new Object[]{schemaId},
                new ResultHandler<List<OutsideReference>>() {
                    @Override
                    public List<OutsideReference> handle(ResultSet rs) throws SQLException {
                        List<OutsideReference> list = new ArrayList<>(DEFAULT_SIZE + 2);
                        while (rs.next()) {
                            OutsideReference outsideRef = new OutsideReference();
                            outsideRef.setRefToId(rs.getString("FRefToId"));
                            outsideRef.setRefToFullPath(rs.getString("FFullPath"));
                            outsideRef.setRefType(SchemaRefType.getSchemaRefType(rs.getInt("FRefType")).toString());
                            outsideRef.setUid(rs.getString("FUID"));
                            list.add(outsideRef);
                        }
                        return list;
                    }
                });
    }

    /**
     * 更新视图方案各自的外部引用信息
     * @param mapId 物理化视图id
     * @param fId 外部引用Id
     */
    public void updateSchemaRef(String mapId, String fId) throws AbstractIntegratedException, SQLException {
        // Switches one reference row to id form, keyed by the reference row id. The map id goes
        // into FRefToID and FFullPath is set to null, the same effect as updateRefToId.
        Object[] param = new Object[3];
        param[0] = mapId;
        param[1] = null;
        param[2] = fId;
        dbExecutor.execute("UPDATE T_ABI_Schema_Ref SET FRefToID = ?, FFullPath = ? WHERE FId = ?", param);
    }

    /**
     * 从数据库获取视图方案中未指定引用id的外部引用
     * @param schemaId 视图方案id
     * @param refType 引用类型
     * @return 外部引用记录id到外部引用对象的字典
     */
    public Map<String, OutsideReference> loadSchemaRefWithFId(String schemaId, String refType) throws AbstractIntegratedException, SQLException {
        // Returns only references still in path form, where FRefToId is null or a single space,
        // for the given type. They are keyed by reference row id, which is what updateSchemaRef
        // needs.
        return dbExecutor.query("SELECT FID, FUID,FRefToId,FFullPath,FRefType FROM T_ABI_Schema_Ref " +
                        "WHERE FSchemaID=? AND FRefType = ? AND (FRefToId IS NULL OR FRefToId=' ')", new Object[]{schemaId,
                        refType},
                new ResultHandler<Map<String, OutsideReference>>() {
                    @Override
                    public Map<String, OutsideReference> handle(ResultSet rs) throws SQLException {
                        Map<String, OutsideReference> list = new HashMap<>(DEFAULT_SIZE * 2);
                        while (rs.next()) {
                            String fId = rs.getString("FId");
                            OutsideReference outsideRef = new OutsideReference();
                            outsideRef.setRefToId(rs.getString("FRefToId"));
                            outsideRef.setRefToFullPath(rs.getString("FFullPath"));
                            outsideRef.setRefType(SchemaRefType.getSchemaRefType(rs.getInt("FRefType")).toString());
                            outsideRef.setUid(rs.getString("FUID"));
                            list.put(fId, outsideRef);
                        }
                        return list;
                    }
                });
    }

    /**
     * 判断那些模板和模式视图对象被引用了
     * @param bizTag 模板标签
     * @param source 方案来源
     * @return 引用集合
     */
    public List<OutsideReference> loadSchemaRefByTagId(String bizTag, int source) throws AbstractIntegratedException, SQLException {
        // The WHERE on scheme columns drops references whose scheme row no longer exists. The
        // result covers the references of every scheme under the tag and source.
        Object[] params = new Object[2];
        params[0] = bizTag;
        params[1] = "" + source;
        return dbExecutor.query("SELECT ref.FUID,ref.FRefToId,ref.FFullPath,ref.FRefType FROM " +
                        "T_ABI_Schema_Ref ref " +
                        "LEFT JOIN T_ABI_SASchema sa ON ref.FSCHEMAID = sa.FID  where sa.FBIZTAG = ? and sa.FSOURCE = ?",
                params,
                new ResultHandler<List<OutsideReference>>() {
                    @Override
                    public List<OutsideReference> handle(ResultSet rs) throws SQLException {
                        List<OutsideReference> list = new ArrayList<>(DEFAULT_SIZE + 2);
                        while (rs.next()) {
                            OutsideReference outsideRef = new OutsideReference();
                            outsideRef.setRefToId(rs.getString("FRefToId"));
                            outsideRef.setRefToFullPath(rs.getString("FFullPath"));
                            outsideRef.setRefType(SchemaRefType.getSchemaRefType(rs.getInt("FRefType")).toString());
                            outsideRef.setUid(rs.getString("FUID"));
                            list.add(outsideRef);
                        }
                        return list;
                    }
                });
    }

    /**
     * 删除对应视图方案的外部引用
     * @param schemaId 删除的视图方案的Id
     */
    public void deleteSchemaRef(String schemaId) throws AbstractIntegratedException, SQLException {
        // Removes every reference row of one scheme. deleteSchema and deleteSchemaContentAndRef
        // both call it.
        dbExecutor.execute("DELETE FROM T_ABI_Schema_Ref WHERE FSchemaID=?", new Object[]{schemaId});
    }

    /**
     * 找到所有FRefToID字段为空的ref记录
     * @param fullPath 视图全路径
     * @param refType 参照类型
     * @return ref记录id集合
     */
    public List<String> loadRefToIdIsNullOutSideRef(String fullPath, String refType) throws AbstractIntegratedException,
            SQLException {
        // Finds reference rows still in path form for one path and type, across all schemes, and
        // returns their row ids for use with updateRefToId.
        return dbExecutor.query("SELECT FID,FUID,FRefToId,FFullPath,FRefType FROM " +
                        "T_ABI_Schema_Ref WHERE FFullPath = ? AND FRefType = ?" +
                        " AND (FRefToId IS NULL OR FRefToId=' ')", new Object[]{fullPath, refType}, new ResultHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> list = new ArrayList<>(DEFAULT_SIZE + 2);
                        while (rs.next()) {
                            list.add(rs.getString("FID"));
                        }
                        return list;
                    }
                });
    }

    /**
     * 替换某一条ref记录中的FRefToID字段为refToId，并清空FFullPath
     * @param fId ref记录id
     * @param refToId 引用对象id
     */
    public void updateRefToId(String fId, String refToId) throws AbstractIntegratedException, SQLException {
        // Moves one row to id form. FFullPath is set to null, so only FRefToID names the target.
        Object[] params = new Object[3];
        params[0] = refToId;
        params[1] = null;
        params[2] = fId;
        dbExecutor.execute("UPDATE T_ABI_Schema_Ref SET FRefToID = ?, FFullPath=? WHERE FId = ?", params);
    }

    /**
     * 找到所有未更改的User类型记录
     * @param mapId 物理化视图id
     * @param refType 参照类型
     * @return 用户类型参照对象id
     */
    public List<String> loadRefByRefToId(String mapId, String refType) throws AbstractIntegratedException, SQLException {
        // Inverse lookup: rows already in id form that point at mapId and have no path. Their ids
        // can be passed to updateRefFullPath to return them to path form.
        return dbExecutor.query("SELECT FID,FUID,FRefToId,FFullPath,FRefType FROM T_ABI_Schema_Ref WHERE " +
                        "FRefToId = ? AND FRefType = ? AND FFullPath IS NULL", new Object[]{mapId, refType}, new ResultHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> list = new ArrayList<>(DEFAULT_SIZE + 2);
                        while (rs.next()) {
                            list.add(rs.getString("FID"));
                        }
                        return list;
                    }
                });
    }

    /**
     * 替换某一条ref记录中的FFullPath字段为mapPath，并清空FRefToId
     * @param mapPath 物理化视图全路径
     * @param fId ref记录id
     */
    public void updateRefFullPath(String mapPath, String fId) throws AbstractIntegratedException, SQLException {
        // Moves one row back to path form. FFullPath gets the path and FRefToId is cleared,
        // mirroring updateRefToId.
        Object[] params = new Object[3];
        params[0] = mapPath;
        params[1] = null;
        params[2] = fId;
        dbExecutor.execute("UPDATE T_ABI_Schema_Ref SET FFullPath = ?, FRefToId = ? WHERE FID = ?", params);
    }

    /**
     * Writes the sequence into the receiving user's share record, so the owner's T_ABI_SASchema
     * row keeps its own FSEQ.
     */
    public void updateSharedSchemeSeq(String userId, String schemaId, int seq) throws AbstractIntegratedException,
            SQLException {
        Object[] params = new Object[3];
        params[0] = seq;
        params[1] = userId;
        params[2] = schemaId;
        dbExecutor.execute("UPDATE T_ABI_SHARE_SCHEME_INFO SET FSEQ = ? WHERE FSHAREUSERID = ? AND FSCHEMEID = ?",
                params);
    }

    /**
     * Writes the sequence on the scheme row itself, so every query ordering by FSEQ on that table
     * sees it.
     */
    public void updateSchemaSeq(String schemaId, int seq) throws AbstractIntegratedException, SQLException {
        Object[] params = new Object[2];
        params[0] = seq;
        params[1] = schemaId;
        dbExecutor.execute("UPDATE T_ABI_SASchema SET FSEQ = ? WHERE FID = ?", params);
    }

    /**
     * 加载未与当前用户进行关联的系统视图方案
     *
     * @param bizTag  模块分类
     * @param userId  用户ID
     * @param source  分类来源
     * @return 未关联的系统视图方案列表
     */
    public List<String> getNotRelatedSystemSchemaIds(String bizTag, String userId, int source)
            throws AbstractIntegratedException, SQLException {
        // Type "2" schemes of the tag and source that the user has no relation row for yet,
        // highest sequence first.
        String sql = "SELECT FID FROM T_ABI_SASCHEMA SAS WHERE SAS.FSCHEMATYPE ='2' AND FBIZTAG = ? " +
                "AND SAS.FSOURCE= ? AND " +
                "SAS.FID NOT IN (SELECT SAR.FSCHEMAID FROM T_ABI_SARELATION SAR WHERE SAR.FUSERID = ?) order by fseq DESC";
        Object[] params = new Object[3];
        params[0] = bizTag;
        params[1] = "" + source;
        params[2] = userId;

        return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> list = new ArrayList<>(DEFAULT_SIZE + 2);
                while (rs.next()) {
                    list.add(rs.getString("FID"));
                }
                return list;
            }
        });
    }

    /**
     * 根据bizTag前缀匹配出完整的bizTag列表
     *
     * @param bizTagPrefix  bizTag前缀
     * @return 完整的bizTag列表
     */
    public List<String> getFullBizTagByPrefix(String bizTagPrefix) throws AbstractIntegratedException, SQLException {
        // Matches with LIKE on the prefix plus "%", so a "%" or "_" inside the prefix also acts as
        // a wildcard. There is no DISTINCT, so a tag appears once per scheme row, repeats
        // included.
        String sql = "SELECT FBIZTAG FROM T_ABI_SASCHEMA WHERE FBIZTAG LIKE ?";

        return dbExecutor.query(sql, new Object[] {bizTagPrefix + "%"}, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> bizTags = new ArrayList<>(DEFAULT_SIZE + 2);
                while (rs.next()) {
                    bizTags.add(rs.getString("FBIZTAG"));
                }
                return bizTags;
            }
        });
    }

    /**
     * Treats fid as a business tag and lists its type "2" schemes with this user's default flag.
     * Unlike the other mappers, FISDEFAULT is parsed as an integer and only 1 counts as default. A
     * non-numeric value throws NumberFormatException.
     */
    public List<SchemaAttrVO> getSchemaAttrByPublishId(String fid, String userId, int source) throws
            AbstractIntegratedException, SQLException {
        Object[] params = new Object[3];
        params[0] = userId;
        params[1] = fid;
        params[2] = "" + source;
        return dbExecutor.query("select fid,fschemaname,fbiztag,fschematype,fsource,fseq,fuserid,fisdefault from " +
                "t_abi_saschema left join t_abi_sarelation on t_abi_saschema.fid = t_abi_sarelation.fschemaid " +
                "and fuserid = ? " +
                "where fbiztag = ? and fsource = ? and fschematype = '2' ORDER BY FSEQ DESC , FSCHEMATYPE DESC , " +
                "FCREATETIME DESC", params, new ResultHandler<List<SchemaAttrVO>>() {
            @Override
            public List<SchemaAttrVO> handle(ResultSet rs) throws SQLException {
                List<SchemaAttrVO> schemaAttrVOList = new ArrayList<>(DEFAULT_SIZE + 2);
                while (rs.next()) {
                    SchemaAttrVO schemaAttrVO = new SchemaAttrVO();
                    schemaAttrVO.setfId(rs.getString("fid"));
                    schemaAttrVO.setSchemaName(rs.getString("fschemaname"));
                    schemaAttrVO.setSource(rs.getInt("fsource"));
                    schemaAttrVO.setSchemaType(Integer.parseInt(rs.getString("fschematype")));
                    if (rs.getString("fisdefault") == null) {
                        schemaAttrVO.setIsDefault(false);
                    } else {
                        int fisdefault = Integer.parseInt(rs.getString("fisdefault"));
                        schemaAttrVO.setIsDefault(1 == fisdefault);
                    }
                    schemaAttrVO.setSeq(rs.getInt("fseq"));
                    schemaAttrVOList.add(schemaAttrVO);
                }
                return schemaAttrVOList;
            }
        });
    }

    /**
     * Returns one entry per relation row of the publish record's scheme whose user id is exactly
     * "SystemUser". All other users are filtered out in Java, so the list is either empty or
     * repeats that one id.
     */
    public List<String> findSetDefaultPlanUserId(PublishPO publishPO) throws AbstractIntegratedException, SQLException {
        String sql = "Select fuserid from t_abi_sarelation where fschemaid = ?";
        Object[] params = new Object[1];
        params[0] = publishPO.getSchemaId();
        return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> existUserId = new ArrayList<>(DEFAULT_SIZE + 12);
                while (rs.next()) {
                    String fuserid = rs.getString("fuserid");
                    if (Objects.equals(fuserid, "SystemUser")) {
                        existUserId.add(fuserid);
                    }
                }
                return existUserId;
            }
        });
    }

    /**
     * True when a publish row with this id was last modified by the given user. count(1) always
     * yields one row, so the false branch only covers an empty result set.
     */
    public boolean checkPublishInfoSource(String bizTag, String userId) throws AbstractIntegratedException, SQLException {
        String sql = "select count(1) as c from t_abi_publish where fid = ? and FMODIFIERID = ?";
        Object[] params = new Object[2];
        params[0] = bizTag;
        params[1] = userId;

        return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt("c") > 0;
                }
                return false;
            }
        });
    }

    /**
     * True when a publish row with this id exists, false when it does not.
     */
    public boolean judgePublishInfoIsDel(String bizTag) throws AbstractIntegratedException, SQLException {
        String sql = "select count(1) as c from t_abi_publish where fid = ?";
        Object[] params = new Object[1];
        params[0] = bizTag;
        return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt("c") > 0;
                }
                return false;
            }
        });
    }

    /**
     * Changes the publish record's scheme only when the given user is its modifier; otherwise no
     * row is updated.
     */
    public void updatePublishInfoByFid(String bizTag, String userId, String defaultSchemaId) throws AbstractIntegratedException, SQLException {
        String sql = "update t_abi_publish set fschemaid = ? where fid = ? and FMODIFIERID = ?";
        Object[] params = new Object[3];
        params[0] = defaultSchemaId;
        params[1] = bizTag;
        params[2] = userId;
        dbExecutor.execute(sql, params);
    }

    /**
     * The UNION merges direct viewers (FTYPE other than '4') with viewers expanded from permission
     * labels (FTYPE '4') whose label allows the record's scene type. If the user appears as any
     * viewer, null is returned. Otherwise the owner id of the last row read is looked up as a user
     * name. With no rows the empty string comes back, and a failed lookup returns null.
     */
    public String getPublishInfoUserName(String fId, String userId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FVIEWERID, FOWNERID, T_ABI_PERMPUBLISH.FTYPE FROM T_ABI_PERMPUBLISH RIGHT JOIN " +
                "T_ABI_PUBLISH ON T_ABI_PERMPUBLISH.FPUBLISHID = T_ABI_PUBLISH.FID WHERE FPUBLISHID = ? AND " +
                "T_ABI_PERMPUBLISH.FTYPE <> '4' UNION SELECT T1.FTARGETID AS FVIEWERID, T3.FOWNERID, CASE " +
                "T1.FTARGETTYPE WHEN 0 THEN '0' WHEN 1 THEN '1' ELSE '' END AS FTYPE FROM " +
                "T_ABI_PUBLISH_PERM_TARGET T1 RIGHT JOIN T_ABI_PERMPUBLISH T2 ON T2.FVIEWERID = T1.FPERMLABELID " +
                "RIGHT JOIN T_ABI_PUBLISH T3 ON T2.FPUBLISHID = T3.FID WHERE T2.FTYPE = '4' AND T2.FPUBLISHID = ? " +
                "AND EXISTS (SELECT 1 FROM T_ABI_PUBLISH_PERM_OPERATE T3 WHERE T3.FPERMLABELID = T1.FPERMLABELID " +
                "AND T3.FSCENETYPE = ?)";

        // The scene type fills the third placeholder. When it cannot be resolved, an empty string
        // is bound instead.
        SceneType sceneType = loadPublishSceneType(fId);
        Object[] params = new Object[3];
        params[0] = fId;
        params[1] = fId;
        params[2] = sceneType == null ? "" : sceneType.name();

        return dbExecutor.query(sql, params, new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                String authorityUserId = "";
                while (rs.next()) {
                    String checkUserId = rs.getString("fviewerid");
                    if (Objects.equals(userId, checkUserId)) {
                        return null;
                    }
                    authorityUserId = rs.getString("FOWNERID");
                }
                try {
                    return StringUtils.isBlank(authorityUserId) ? authorityUserId :
                            IntegratedHelper.getUserName(authorityUserId);
                } catch (IntegratedRuntimeException e) {
                    return null;
                }
            }
        });
    }

    /**
     * 加载指定发布项资源树的场景类型
     *
     * @param publishId 发布项ID
     * @return 场景类型{@link SceneType}
     */
    public SceneType loadPublishSceneType(String publishId) throws AbstractIntegratedException, SQLException {
        // Only the first joined row is read. A dashboard source wins. Otherwise the joined
        // scheme's FSOURCE, aliased as FSCHEMATYPE, decides: "1" gives Square and "0" gives
        // Longer. Any other value, or no publish row, gives null.
        Object[] param = {publishId};
        return dbExecutor.query(
                "SELECT T.FSOURCE, S.FSOURCE AS FSCHEMATYPE FROM T_ABI_PUBLISH T "
                        + "LEFT JOIN T_ABI_SASCHEMA S ON T.FID = S.FBIZTAG WHERE T.FID = ?", param,
                new ResultHandler<SceneType>() {
                    @Override
                    public SceneType handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            String sourceType = rs.getString("FSOURCE");
                            String schemaType = rs.getString("FSCHEMATYPE");
                            if (PublishSourceEnum.dashboard.name().equals(sourceType)) {
                                return SceneType.Dashboard;
                            }
                            if ("1".equals(schemaType)) {
                                return SceneType.Square;
                            }
                            if ("0".equals(schemaType)) {
                                return SceneType.Longer;
                            }
                        }
                        return null;
                    }
                });
    }

    /**
     * Owner of the publish record. A blank owner and a missing row both give null.
     */
    public String getUserIdByPublishId(String fid) throws AbstractIntegratedException, SQLException {
        String sql = "select FOWNERID from t_abi_publish where fid = ?";
        Object[] param = new Object[1];
        param[0] = fid;
        return dbExecutor.query(sql, param, new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    String userId = rs.getString("FOWNERID");
                    return StringUtils.isBlank(userId) ? null : userId;
                }
                return null;
            }
        });
    }

    /**
     * Returns the stored modifier id as it is, which may be null, or null when no row exists.
     */
    public String getModifierIdByPublishId(String publishId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FMODIFIERID FROM T_ABI_PUBLISH WHERE FID = ?";
        return dbExecutor.query(sql, new Object[] {publishId}, new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getString("FMODIFIERID");
                }
                return null;
            }
        });
    }

    /**
     * Loads the chunks of many schemes in one query, ordered by scheme and then index, and appends
     * each row's bytes to that scheme's entry. Example: rows (a,0), (a,1), (b,0) give a = chunk0 +
     * chunk1 and b = chunk0. Schemes without content are absent from the map. The id list must not
     * be empty, because the closing parenthesis comes with the last placeholder.
     */
    public Map<String, byte[]> loadSchemaContentList(List<String> schemaIdList) throws SQLException, AbstractIntegratedException {
        StringBuilder sqlBuilder = new StringBuilder("SELECT FSCHEMAID, FCONTENTINDEX, FCONTENT FROM T_ABI_SAContent where FSCHEMAID in ( ");
        Object[] params = new Object[schemaIdList.size()];
        for (int i = 0; i < schemaIdList.size(); i++) {
            params[i] = schemaIdList.get(i);
            sqlBuilder.append(i == schemaIdList.size() - 1 ? "?)" : "?, ");
        }
        sqlBuilder.append(" order by FSCHEMAID, FCONTENTINDEX");
        return dbExecutor.query(sqlBuilder.toString(), params, new ResultHandler<Map<String, byte[]>> () {
            @Override
            public Map<String, byte[]> handle(ResultSet rs) throws SQLException {
                Map<String, byte[]> schemaContentMap = new HashMap<>(schemaIdList.size());
                String schemaId = "";
                while (rs.next()) {
                    try {
                        schemaId = rs.getString("FSCHEMAID");
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // Each row copies the bytes gathered so far into a new stream and stores
                        // the result back. The map therefore always holds the full content read so
                        // far for that scheme.
                        byte[] existSchemaContentBlock = schemaContentMap.get(schemaId);
                        if (existSchemaContentBlock != null) {
                            os.write(existSchemaContentBlock);
                        }
                        os.write(rs.getBytes("FCONTENT"));
                        schemaContentMap.put(schemaId, os.toByteArray());
                    } catch (IOException e) {
                        LogUtil.error(e.getMessage(), e);
                    }
                }
                return schemaContentMap;
            }
        });
    }

    /**
     * Both columns are selected but only flastbiztag is returned. The result is null when no
     * publish row has the id.
     */
    public String getLastBizTagByFId(String bizTag) throws AbstractIntegratedException, SQLException {
        String sql = "select fparentpubidfullpath, flastbiztag from T_ABI_PUBLISH where fid = ?";
        Object[] params = new Object[1];
        params[0] = bizTag;
        return dbExecutor.query(sql, params, new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    String lastBizTag = rs.getString("flastbiztag");
                    return lastBizTag;
                }
                return null;
            }
        });
    }

    /**
     * Tag id of the publish record, or null when the record does not exist.
     */
    public String getThemeIdByBizTag(String bizTag) throws AbstractIntegratedException, SQLException {
        String sql = "select ftagid from T_ABI_PUBLISH where fid = ?";
        Object[] param = new Object[1];
        param[0] = bizTag;
        return dbExecutor.query(sql, param, new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getString("ftagid");
                }
                return null;
            }
        });
    }

    /**
     * Distinct names of this modifier's publish records for one source and type. Grouping by name
     * with MAX(fupdatetime) puts the most recently updated names first.
     */
    public List<String> getAllPublishedRecordName(String userId, String publishSourceType,
            String publishTargetType) throws AbstractIntegratedException, SQLException {
        String sql = "select fname from t_abi_publish where FMODIFIERID = ? and fsource = ? and ftype = ? group by fname order by max(fupdatetime) desc";
        Object[] params = new Object[3];
        params[0] = userId;
        params[1] = publishSourceType;
        params[2] = publishTargetType;
        return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> publishedName = new ArrayList<>(DEFAULT_SIZE + 12);
                while (rs.next()) {
                    String fname = rs.getString("fname");
                    publishedName.add(fname);
                }
                return publishedName;
            }
        });
    }

    /**
     * Same as getAllPublishedRecordName but without the source filter.
     */
    public List<String> getTargetAllPublishedRecordName(String userId,
            String publishTargetType) throws AbstractIntegratedException, SQLException {
        String sql = "select fname from t_abi_publish where FMODIFIERID = ? and ftype = ? group by fname order by max(fupdatetime) desc";
        Object[] params = new Object[2];
        params[0] = userId;
        params[1] = publishTargetType;
        return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> publishedName = new ArrayList<>(DEFAULT_SIZE + 12);
                while (rs.next()) {
                    String fname = rs.getString("fname");
                    publishedName.add(fname);
                }
                return publishedName;
            }
        });
    }

    /**
     * Only publish records with source 'subject' match. The result has exactly two entries, the
     * last biz tag and then the carry data, and either may be null. Returns null when there is no
     * such record.
     */
    public List<String> checkPublishSourceToTheme(String bizTag) throws AbstractIntegratedException, SQLException {
        String sql = "select flastbiztag, fcarrydata from T_ABI_PUBLISH where fid = ? and fsource = 'subject'";
        Object[] params = new Object[1];
        params[0] = bizTag;

        return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    List<String> publishInfo = new ArrayList<>(2);
                    String fLastBiztag = rs.getString("flastbiztag");
                    String fCarryData = rs.getString("fcarrydata");
                    publishInfo.add(fLastBiztag);
                    publishInfo.add(fCarryData);
                    return publishInfo;
                }
                return null;
            }
        });
    }

    /**
     * True when no theme row has this id, that is, when the count is 0. The count is read as a
     * string and parsed.
     */
    public boolean checkThemeIsDelByFid(String lastBizTagByFId) throws AbstractIntegratedException, SQLException {
        String sql = "select count(1) as c from t_abi_theme where fid = ?";
        Object[] param = new Object[1];
        param[0] = lastBizTagByFId;
        return dbExecutor.query(sql, param, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return Integer.parseInt(rs.getString("c")) == 0;
                }
                return false;
            }
        });
    }

    /**
     * 获取有权限查看该发布文件的所有角色id
     * @param bizTag 业务标识id
     * @return 角色id（字符串列表）
     */
    public List<String> getAllAuthorizeRole(String bizTag) throws AbstractIntegratedException, SQLException {
        // Runs the same UNION as getPublishInfoUserName, with this record's scene type bound the
        // same way.
        String sql = "SELECT FVIEWERID, FOWNERID, T_ABI_PERMPUBLISH.FTYPE FROM T_ABI_PERMPUBLISH RIGHT JOIN " +
                "T_ABI_PUBLISH ON T_ABI_PERMPUBLISH.FPUBLISHID = T_ABI_PUBLISH.FID WHERE FPUBLISHID = ? AND " +
                "T_ABI_PERMPUBLISH.FTYPE <> '4' UNION SELECT T1.FTARGETID AS FVIEWERID, T3.FOWNERID, CASE " +
                "T1.FTARGETTYPE WHEN 0 THEN '0' WHEN 1 THEN '1' ELSE '' END AS FTYPE FROM " +
                "T_ABI_PUBLISH_PERM_TARGET T1 RIGHT JOIN T_ABI_PERMPUBLISH T2 ON T2.FVIEWERID = T1.FPERMLABELID " +
                "RIGHT JOIN T_ABI_PUBLISH T3 ON T2.FPUBLISHID = T3.FID WHERE T2.FTYPE = '4' AND T2.FPUBLISHID = ? " +
                "AND EXISTS (SELECT 1 FROM T_ABI_PUBLISH_PERM_OPERATE T3 WHERE T3.FPERMLABELID = T1.FPERMLABELID " +
                "AND T3.FSCENETYPE = ?)";
        SceneType sceneType = loadPublishSceneType(bizTag);
        Object[] params = new Object[3];
        params[0] = bizTag;
        params[1] = bizTag;
        params[2] = sceneType == null ? "" : sceneType.name();
        return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> roleList = new ArrayList<>(DEFAULT_SIZE + 2);
                while (rs.next()) {
                    String fviewerid = rs.getString("fviewerid");
                    String ftype = rs.getString("ftype");
                    // Only viewers whose type is "1" are kept. The label branch maps target type 1
                    // to '1', so label-granted targets of that type are included as well.
                    if ("1".equals(ftype)) {
                        roleList.add(fviewerid);
                    }
                }
                return roleList;
            }
        });
    }

    /**
     * 更新发布视图方案的seq值
     * @param updateSchemaSeq 需要更新seq值的视图对象
     */
    public void updatePublishSchemaSeq(List<SchemaAttrVO> updateSchemaSeq) throws AbstractIntegratedException, SQLException {
        // One (seq, id) pair per entry, sent as a single batch in list order.
        String sql = "UPDATE T_ABI_SASchema SET FSEQ = ? WHERE FID = ?";
        List<Object[]> paramsList = new ArrayList<>(updateSchemaSeq.size());
        for (SchemaAttrVO schemaAttrVO : updateSchemaSeq) {
            Object[] params = new Object[2];
            params[0] = schemaAttrVO.getSeq();
            params[1] = schemaAttrVO.getfId();
            paramsList.add(params);
        }
        dbExecutor.executeBatch(sql, paramsList);
    }

    /**
     * True when the scheme row exists, false when it is gone.
     */
    public boolean judgeSchemaIsDel(String schemaId) throws AbstractIntegratedException, SQLException {
        String sql = "select 1 from t_abi_saschema where fid = ?";
        Object[] param = new Object[1];
        param[0] = schemaId;
        return dbExecutor.query(sql, param, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Replaces the system schemes of a publish record. Every type "2" scheme of that tag loses its
     * references, relations, content and row, and then the given models are inserted with their
     * content. No relation or reference rows are written for the new schemes.
     */
    public void updateSchemaBoList(String publishInfoId, List<SchemaModel> schemaModelList) throws AbstractIntegratedException, SQLException {
        deleteDefaultSchemaByBizTag(publishInfoId);
        insertSchemaList(schemaModelList);
    }

    /**
     * 获取发布方案
     *
     * @param themeId 数据库唯一标识
     * @return 方案列表
     */
    public List<SchemaBO> getPublishSchemaByThemeId(String themeId)
            throws AbstractIntegratedException, SQLException {
        // Joins on the publish table: type "2" schemes whose tag is a publish record with this tag
        // id. The filter on TP in the WHERE makes the left join act like an inner join.
        return dbExecutor.query("SELECT T.FID, T.FSCHEMANAME, T.FBIZTAG,"
                        +
                        "T.FSCHEMATYPE, T.FSOURCE, T.FSEQ FROM T_ABI_SASCHEMA T " +
                        "LEFT JOIN T_ABI_PUBLISH TP ON TP.FID = T.FBIZTAG WHERE TP.FTAGID = ? AND T.FSCHEMATYPE = "
                        + "'2'", new Object[] {themeId}, listResultHandler);
    }

    /**
     * 获取设计方案
     *
     * @param themeId 数据库唯一标识
     * @return 方案列表
     */
    public List<SchemaBO> getDesigningSchemaByThemeId(String themeId)
            throws AbstractIntegratedException, SQLException {
        // Uses the theme id directly as the schemes' business tag, with no type filter.
        return dbExecutor.query("SELECT T.FID, T.FSCHEMANAME, T.FBIZTAG,"
                        +
                        "T.FSCHEMATYPE, T.FSOURCE, T.FSEQ FROM T_ABI_SASCHEMA T WHERE T.FBIZTAG = ? ",
                new Object[] {themeId}, listResultHandler);
    }

    /**
     * 获取推送方案
     *
     * @param themeId 数据库唯一标识
     * @return 方案列表
     */
    public List<SchemaBO> getPushedSchemaByThemeId(String themeId)
            throws AbstractIntegratedException, SQLException {
        // Like getPublishSchemaByThemeId, but goes through the push configuration table and has no
        // type filter.
        return dbExecutor.query("SELECT T.FID, T.FSCHEMANAME, T.FBIZTAG,"
                        +
                        "T.FSCHEMATYPE, T.FSOURCE, T.FSEQ FROM T_ABI_SASCHEMA T "
                        +
                        "LEFT JOIN T_ABI_PUSH_CONFIG_INFO TP ON TP.FID = T.FBIZTAG WHERE TP.FTAGID = ? ",
                new Object[] {themeId}, listResultHandler);
    }

    /**
     * 根据业务标识获取发布方案
     *
     * @param tag 业务标识
     * @return 方案列表
     */
    public List<SchemaBO> getPublishedSchemaByTag(String tag)
            throws AbstractIntegratedException, SQLException {
        // Type "2" schemes of one tag, highest sequence first. The shared mapper does not read
        // FSEQ.
        return dbExecutor.query("select fid,fschemaname,fbiztag,fschematype,fsource,"
                        + "fseq from t_abi_saschema where fbiztag = ? and fschematype = '2' ORDER BY FSEQ DESC , "
                        + "FSCHEMATYPE DESC , FCREATETIME DESC",
                new Object[]{tag}, listResultHandler);
    }

    /**
     * 根据视图方案ID获取记录
     *
     * @param resourceIds 视图方案ID
     * @return 记录列表
     */
    public List<SchemaBO> findSchemaByIds(List<String> resourceIds) throws AbstractIntegratedException, SQLException {
        // An empty id list returns Collections.emptyList(), which is immutable, without running a
        // query.
        if(CollectionUtils.isEmpty(resourceIds)) {
            return Collections.emptyList();
        }
        // The built condition must take one bound value per id, because the ids are passed as
        // parameters in list order.
        InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(resourceIds.size());
        return dbExecutor.query("SELECT T.FID, T.FSCHEMANAME, T.FBIZTAG,"
                        +
                        "T.FSCHEMATYPE, T.FSOURCE, T.FSEQ FROM T_ABI_SASCHEMA T WHERE "
                        + inSqlConditionBuilder.build("T.FID"), resourceIds.toArray(), listResultHandler);
    }

    /**
     * One six-value row per permission: id, scheme, viewer, the type code from the enum, the
     * create time, and the creator id shared by all rows. The rows are handed to
     * executeBatchInsert as lists rather than arrays.
     */
    public void insertShareSchemePerms(List<SchemePermissionInfo> schemePermissionInfos, String creatorId) throws
            SQLException {
        List<List<Object>> params = new ArrayList<>(schemePermissionInfos.size());
        for (SchemePermissionInfo info : schemePermissionInfos) {
            List<Object> param = new ArrayList<>(5);
            param.add(info.getId());
            param.add(info.getSchemeId());
            param.add(info.getViewerId());
            SchemePermissionTypeEnum type = info.getType();
            param.add(type.getType());
            param.add(info.getCreateTime());
            param.add(creatorId);
            params.add(param);
        }
        dbExecutor.executeBatchInsert("INSERT INTO T_ABI_SHARE_SCHEME_PERM (FID, FSCHEMEID, FVIEWERID, FTYPE, " +
                "FCREATETIME, FCREATORID) VALUES (?,?,?,?,?,?)", params, -1);
    }

    /**
     * Removes every permission row of the scheme. Its share records stay until deleteShareInfo
     * removes them.
     */
    public void deleteSharePerm(String schemeId) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute("DELETE FROM T_ABI_SHARE_SCHEME_PERM WHERE FSCHEMEID = ?", new Object[]{schemeId});
    }

    /**
     * Removes the scheme's share records for every receiving user.
     */
    public void deleteShareInfo(String schemeId) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute("DELETE FROM T_ABI_SHARE_SCHEME_INFO WHERE FSCHEMEID = ?", new Object[]{schemeId});
    }

    /**
     * Returns the viewer id and numeric type of each permission row. FTYPE must hold an integer
     * string.
     */
    public List<SchemePermissionInfoVo> loadPermInfos(String schemeId) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT FVIEWERID, FTYPE FROM T_ABI_SHARE_SCHEME_PERM WHERE FSCHEMEID = ?", new Object[]{schemeId}, new ResultHandler<List<SchemePermissionInfoVo>>() {
            @Override
            public List<SchemePermissionInfoVo> handle(ResultSet rs) throws SQLException {
                List<SchemePermissionInfoVo> pairs = new ArrayList<>(DEFAULT_SIZE * 2);
                while (rs.next()) {
                    SchemePermissionInfoVo schemePermissionInfoVo = new SchemePermissionInfoVo();
                    schemePermissionInfoVo.setValue(rs.getString("FVIEWERID"));
                    schemePermissionInfoVo.setType(Integer.parseInt(rs.getString("FTYPE")));
                    pairs.add(schemePermissionInfoVo);
                }
                return pairs;
            }
        });
    }

    /**
     * 加载共享方案是否是被创建方案（且只能是被创建方案）
     *
     * @param schemeId 方案id
     * @param userId 用户id
     * @return 共享方案是否是被创建方案
     * @throws AbstractIntegratedException 分析服务异常
     * @throws SQLException 执行SQL异常
     */
    public boolean isAllowCancelShare(String schemeId, String userId) throws AbstractIntegratedException, SQLException {
        // True when the user has a relation row for the scheme, the same condition
        // checkUserRelation tests.
        Object[] params = new Object[2];
        params[0] = schemeId;
        params[1] = userId;

        return dbExecutor.query("SELECT 1 FROM T_ABI_SARELATION WHERE FSCHEMAID = ? AND FUSERID = ?", params,
                new ResultHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws SQLException {
                        return rs.next();
                    }
                });
    }


    /**
     * 加载具有隐藏标记的共享方案
     *
     * @param bizTag 业务模板标识
     * @param userId 当前用户id
     * @param sourceType 方案来源类型
     * @return 所有的隐藏方案，包含方案id，方案名称，共享用户名称
     * @throws AbstractIntegratedException 分析服务异常
     * @throws SQLException 执行SQL异常
     */
    public List<HiddenSchemeVo> loadHiddenSchemes(String bizTag, String userId, String sourceType)
            throws AbstractIntegratedException, SQLException {
        // Parameters bind tag, source, then the receiving user, in the order the join conditions
        // use them. The second join reads the owner id from the relation row, and that id, not a
        // name, is stored as the sharer. Results are sorted by share sequence, highest first.
        Object[] params = new Object[3];
        params[0] = bizTag;
        params[1] = sourceType;
        params[2] = userId;

        return dbExecutor.query("SELECT FSCHEMEID, TQSN.FUSERID, TQSA.FSCHEMANAME FROM T_ABI_SHARE_SCHEME_INFO " +
                "TQSSI INNER JOIN T_ABI_SASCHEMA TQSA ON TQSSI.FSCHEMEID = TQSA.FID AND TQSA.FBIZTAG = ? AND TQSA" +
                ".FSOURCE = ? AND TQSSI.FSHAREUSERID = ? AND TQSSI.FISHIDDEN = '1' INNER JOIN T_ABI_SARELATION TQSN"
                + " ON TQSSI.FSCHEMEID = TQSN.FSCHEMAID ORDER BY TQSSI.FSEQ DESC", params,
                new ResultHandler<List<HiddenSchemeVo>>() {
                    @Override
                    public List<HiddenSchemeVo> handle(ResultSet rs) throws SQLException {
                        List<HiddenSchemeVo> result = new ArrayList<>(DEFAULT_SIZE);
                        while (rs.next()) {
                            HiddenSchemeVo hiddenSchemeVo = new HiddenSchemeVo();
                            hiddenSchemeVo.setFid(rs.getString("fschemeid"));
                            hiddenSchemeVo.setSharerId(rs.getString("fuserid"));
                            hiddenSchemeVo.setSchemeName(rs.getString("fschemaname"));
                            result.add(hiddenSchemeVo);
                        }
                        return result;
                    }
                });
    }

    /**
     * 将共享方案设为隐藏
     *
     * @param schemeId 方案id
     * @param shareUserId 共享用户id
     * @throws AbstractIntegratedException 分析服务异常
     * @throws SQLException 执行SQL异常
     */
    public void hideScheme(String schemeId, String shareUserId) throws AbstractIntegratedException, SQLException {
        // Hiding also clears the receiver's default flag. getDefaultUserSchemaId skips hidden
        // share records in any case.
        Object[] params = new Object[2];
        params[0] = schemeId;
        params[1] = shareUserId;

        dbExecutor.execute("UPDATE T_ABI_SHARE_SCHEME_INFO SET FISHIDDEN = '1', FISDEFAULT = '0' WHERE FSCHEMEID = ?" +
                " AND FSHAREUSERID = ?",
                params);
    }

    /**
     * 取消隐藏共享方案
     *
     * @param userId 当前用户id
     * @param schemeId 方案id
     * @throws AbstractIntegratedException 分析服务异常
     * @throws SQLException 执行SQL异常
     */
    public void cancelHide(String userId, String schemeId) throws AbstractIntegratedException, SQLException {
        // Clears only the hidden flag. The default flag that hideScheme set to '0' stays '0'.
        Object[] params = new Object[2];
        params[0] = schemeId;
        params[1] = userId;

        dbExecutor.execute("UPDATE T_ABI_SHARE_SCHEME_INFO SET FISHIDDEN = '0' WHERE FSCHEMEID = ? AND FSHAREUSERID " +
                "= ?",
                params);
    }

    /**
     * 加载未接收的共享方案ID
     *
     * @param bizTag 业务模板标识
     * @param userId 当前用户id
     * @param roles 角色ids
     * @return 未接收的共享方案ID
     */
    public List<String> loadNewShareSchemeIds(String bizTag, String userId, Collection<String> roles)
            throws AbstractIntegratedException, SQLException {
        // Finds permissions that grant the scheme to the user directly (type '0') or, when roles
        // are given, to any of those roles (type '1'). Schemes that already have a share record
        // for the user are excluded. "#1" is a marker replaced below.
        String sql = "SELECT TQSSP.FSCHEMEID FROM T_ABI_SHARE_SCHEME_PERM TQSSP INNER JOIN T_ABI_SASCHEMA TQS ON "
                +
                "TQSSP.FSCHEMEID = TQS.FID WHERE TQS.FBIZTAG = ? AND ((TQSSP.FTYPE = '0' AND TQSSP.FVIEWERID = ?) #1) "
                + "AND TQSSP.FSCHEMEID NOT IN ( SELECT TQSSI1.FSCHEMEID FROM T_ABI_SHARE_SCHEME_INFO TQSSI1 INNER "
                +
                "JOIN T_ABI_SASCHEMA TQS1 ON TQSSI1.FSCHEMEID = TQS1.FID WHERE TQS1.FBIZTAG = ? AND TQSSI1" +
                ".FSHAREUSERID = ? ) ORDER BY TQSSP.FCREATETIME ASC";
        String replaceStr = "";

        // With roles, the marker becomes an OR clause holding the builder's condition on the
        // viewer column. Without roles it is replaced by an empty string, leaving only the
        // direct-user test.
        if (!roles.isEmpty()) {
            replaceStr = "or (tqssp.ftype = '1' and #1)";
            InSqlConditionBuilder builder = new InSqlConditionBuilder(roles.size());
            String buildSql = builder.build("tqssp.fviewerid");
            replaceStr = replaceStr.replace("#1", buildSql);
        }
        sql = sql.replace("#1", replaceStr);

        // Parameter order follows the placeholders: tag, user, every role, then tag and user for
        // the subquery. Example: roles [r1, r2] give [tag, user, r1, r2, tag, user].
        List<Object> params = new ArrayList<>(roles.size() + 4);
        params.add(bizTag);
        params.add(userId);
        params.addAll(roles);
        params.add(bizTag);
        params.add(userId);

        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                // The LinkedHashSet drops repeats, such as a scheme matched by both the user and a
                // role, while keeping the oldest-permission-first order.
                Set<String> set = new LinkedHashSet<>(DEFAULT_SIZE * 2);
                while (rs.next()) {
                    set.add(rs.getString("fschemeid"));
                }
                return new ArrayList<>(set);
            }
        });
    }

    /**
     * 加载未授权情况下但是有共享关联的方案
     *
     * @param bizTag 业务模板标识
     * @param userId 当前用户ID
     * @param roles 当前用户角色
     * @return 当前用户未授权但有共享关联关系的方案ID
     * @throws AbstractIntegratedException 分析服务异常
     * @throws SQLException 执行SQL异常
     */
    public List<String> loadNonShareSchemeIds(String bizTag, String userId, Collection<String> roles)
            throws AbstractIntegratedException, SQLException {
        // The opposite set: schemes that have a share record for the user but no longer have any
        // permission granting them to that user or those roles. The same "#1" marker is expanded
        // below.
        String sql = "SELECT TQSSI.FSCHEMEID FROM T_ABI_SHARE_SCHEME_INFO TQSSI INNER JOIN T_ABI_SASCHEMA TQS ON " +
                "TQSSI"
                + ".FSCHEMEID = TQS.FID WHERE TQS.FBIZTAG = ? AND TQSSI.FSHAREUSERID = ? AND TQSSI.FSCHEMEID NOT IN"
                + " ( SELECT TQSSP1.FSCHEMEID FROM T_ABI_SHARE_SCHEME_PERM TQSSP1 INNER JOIN T_ABI_SASCHEMA TQS1 ON"
                + " TQS1.FID = TQSSP1.FSCHEMEID WHERE TQS1.FBIZTAG = ? AND ((TQSSP1.FTYPE = '0' AND TQSSP1.FVIEWERID"
                + " = ?) #1 ) )";
        String replaceStr = "";

        if (!roles.isEmpty()) {
            replaceStr = "or (tqssp1.ftype = '1' and #1)";
            InSqlConditionBuilder builder = new InSqlConditionBuilder(roles.size());
            String buildSql = builder.build("tqssp1.fviewerid");
            replaceStr = replaceStr.replace("#1", buildSql);
        }
        sql = sql.replace("#1", replaceStr);

        // Roles come last here because the role condition sits at the end of the subquery: tag,
        // user, tag, user, then the roles.
        List<Object> params = new ArrayList<>(roles.size() + 4);
        params.add(bizTag);
        params.add(userId);
        params.add(bizTag);
        params.add(userId);
        params.addAll(roles);

        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> result = new ArrayList<>(DEFAULT_SIZE * 2);
                while (rs.next()) {
                    result.add(rs.getString("fschemeid"));
                }
                return result;
            }
        });
    }

    /**
     * 删除共享方案在共享信息中的记录行
     *
     * @param userId 当前用户id
     * @param schemeIds 方案id
     * @throws AbstractIntegratedException 分析服务异常
     * @throws SQLException 执行SQL异常
     */
    public void delSchemeInfos(String userId, List<String> schemeIds) throws AbstractIntegratedException, SQLException {
        // Removes the user's share records for the listed schemes in one statement. The user id is
        // bound first, then the ids in list order.
        InSqlConditionBuilder builder = new InSqlConditionBuilder(schemeIds.size());
        String buildSql = builder.build("fschemeid");
        String sql = "DELETE FROM T_ABI_SHARE_SCHEME_INFO WHERE FSHAREUSERID = ? AND #1";
        sql = sql.replace("#1", buildSql);

        List<Object> params = new ArrayList<>(schemeIds.size() + 1);
        params.add(userId);
        params.addAll(schemeIds);
        dbExecutor.execute(sql, params.toArray());
    }

    /**
     * 获取共享方案顺序值的最大值，无查询结果时为-1
     *
     * @param bizTag 业务模板标识
     * @param shareUserId 用户id
     * @param sourceType 方案来源类型
     * @return 共享方案顺序值的最大值
     */
    public int getShareLastSeq(String bizTag, String shareUserId, String sourceType)
            throws AbstractIntegratedException, SQLException {
        // Values follow the SQL placeholders: tag, source, then the receiving user.
        Object[] params = new Object[3];
        params[0] = bizTag;
        params[1] = sourceType;
        params[2] = shareUserId;

        return dbExecutor.query(
                "SELECT MAX(TQSSI.FSEQ) AS SEQ FROM T_ABI_SHARE_SCHEME_INFO TQSSI INNER JOIN T_ABI_SASCHEMA TQS ON "
                        +
                        "TQSSI.FSCHEMEID = TQS.FID WHERE TQS.FBIZTAG = ? AND TQS.FSOURCE = ? AND TQSSI.FSHAREUSERID = "
                        + "?",
                params, new ResultHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws SQLException {
                        // -1 comes back only when the result set has no row. Otherwise the value
                        // is the MAX over the user's share records within the tag and source.
                        return rs.next() ? rs.getInt("seq") : -1;
                    }
                });
    }

    /**
     * 批量插入共享方案信息
     *
     * @param models 共享方案信息实体
     * @throws AbstractIntegratedException 分析服务异常
     * @throws SQLException 执行SQL异常
     */
    public void batchInsertShareInfo(List<ShareSchemePo> models) throws AbstractIntegratedException, SQLException {
        // Four values per record: id, scheme, receiving user and sequence. Other share columns,
        // such as the hidden and default flags, are not set by this insert.
        List<Object[]> params = new ArrayList<>(models.size());
        for (ShareSchemePo model : models) {
            Object[] param = new Object[DEFAULT_SIZE / 2];
            param[0] = model.getFid();
            param[1] = model.getSchemeId();
            param[2] = model.getShareUserId();
            param[3] = model.getSeq();

            params.add(param);
        }

        dbExecutor.executeBatch("INSERT INTO T_ABI_SHARE_SCHEME_INFO (FID, FSCHEMEID, FSHAREUSERID, FSEQ) VALUES (?, "
                + "?, ?, ?)", params);
    }

    /**
     * 获取方案最大的seq
     *
     * @param bizTag 布局模板id
     * @param source 来源类型
     * @param schemaType 方案类型
     * @param userId 用户id
     * @return 方案最大的seq
     * @throws AbstractIntegratedException 分析服务异常
     * @throws SQLException SQL执行异常
     */
    public int getLastSeq(String bizTag, int source, int schemaType, String userId)
            throws AbstractIntegratedException, SQLException {
        // Highest sequence among schemes of the tag, source and type that have a relation row for
        // the user. Source and type are bound as strings, and -1 comes back only when no row is
        // returned.
        return dbExecutor.query("SELECT MAX(TQS.FSEQ) AS SEQ FROM T_ABI_SASCHEMA TQS INNER JOIN "
                + "T_ABI_SARELATION TQSL ON TQS.FID = TQSL.FSCHEMAID WHERE TQS.FBIZTAG = ? AND TQS.FSOURCE = ? AND"
                + " TQS.FSCHEMATYPE = ? AND TQSL.FUSERID = ?", new Object[] {bizTag, String.valueOf(source),
                String.valueOf(schemaType), userId}, rs -> rs.next() ? rs.getInt("SEQ") : -1);
    }
}
