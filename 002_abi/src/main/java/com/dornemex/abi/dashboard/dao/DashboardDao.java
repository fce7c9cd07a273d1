/*
 * Stores and retrieves dashboards and their external references through the injected IDBExecutor.
 * A dashboard's serialized bytes go into T_ABI_Dsb_Content, and each reference's bytes go into
 * T_ABI_Dsb_Ref_Content. Both are split into rows of 32768 bytes numbered by FContentIndex, and
 * readBlock rebuilds them by reading the rows in index order and joining them. Reference metadata
 * lives in T_ABI_Dsb_Ref, where a row carries either a real FRefToId or a full path, with a single
 * space standing in for the other; several queries filter on that rule. Saving dashboard content
 * first deletes the old rows, so saveDsbContent reads the stored stream before that delete, and
 * some loaders join T_ABI_THEME to restrict references to one user's dashboards.
 */
package com.dornemex.abi.dashboard.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Instances keep no per-dashboard state; the dashboard id is passed into each call, so one
 * instance can serve many dashboards over the same executor.
 */
public class DashboardDao {

    /**
     * Lower-case table names; the same strings appear as literals in the genStringId calls below,
     * whose result becomes each new row's FID.
     */
    public static final String T_ABI_DSB_CONTENT = "t_abi_dsb_content";

    public static final String T_ABI_DSB_REF = "t_abi_dsb_ref";

    public static final String T_ABI_DSB_REF_CONTENT = "t_abi_dsb_ref_content";

    private IDBExecutor dbExecutor;

    /**
     * Reference type that loadRefList excludes; nothing in this class reassigns it.
     */
    private String refType = "Map";

    /**
     * Shared row mapper for both getRefList overloads. Each call to handle gives every reference a
     * new random fileKey and outerRefKey, so these keys differ between two loads of the same row
     * and cannot match rows across calls. The dashboard id is stored under the key FDsbId, unlike
     * the dsbId key that loadRef and the loadRefListBy methods fill and that updateRef reads.
     */
    private ResultHandler<List<ReferenceMap>> refListHandler = new ResultHandler<List<ReferenceMap>>() {

        @Override
        public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
            List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
            while (rs.next()) {
                ReferenceMap refItem = new ReferenceMap();
                String fileKey = UUID.randomUUID().toString();
                String outerRefKey = UUID.randomUUID().toString();
                refItem.put("id", rs.getString("FID"));
                refItem.put("outerRefKey", outerRefKey);
                refItem.setUid(rs.getString("FUID"));
                refItem.setRefToFullPath(rs.getString("FFullPath"));
                // FRefType is lower-cased before valueOf, so a stored value such as Picture or
                // PICTURE maps to RefTypeEnum.picture; a value with no matching constant makes
                // valueOf throw IllegalArgumentException and aborts the whole mapping.
                RefTypeEnum refEnum = RefTypeEnum.valueOf(rs.getString("FRefType").toLowerCase());
                // Only picture references get a widgetSourcePath, derived from the full path by
                // DashboardModelUtil; for other types that key stays absent.
                if (RefTypeEnum.picture == refEnum) {
                    String widgetSourcePath = DashboardModelUtil.parseFullPath(rs.getString("FFullPath"), refEnum);
                    refItem.put("widgetSourcePath", widgetSourcePath);
                }
                refItem.setRefType(rs.getString("FRefType"));
                refItem.setRefToId(rs.getString("FRefToId"));
                refItem.setFileKey(fileKey);
                refItem.put("FDsbId", rs.getString("FDsbId"));
                refItems.add(refItem);
            }
            return refItems;
        }
    };



    private IThemeDao themeDao;

    /**
     * Created on first use with the same executor as this DAO, so the encrypted-status update in
     * saveDsbContentByte goes through the same dbExecutor as the content writes.
     */
    private IThemeDao getThemeDao() {
        if (themeDao == null) {
            themeDao = new ThemeDaoImpl(this.dbExecutor);
        }
        return themeDao;
    }

    /**
     * The executor is used as given for every query, and getThemeDao later passes it on to
     * ThemeDaoImpl.
     */
    public DashboardDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 根据dashboard Id获取 dasbhoard id 中的所有外部引用
     *
     * @param dsbId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<ReferenceMap> getRefList(String dsbId) throws AbstractIntegratedException, SQLException {
        // Returns every reference row of one dashboard, mapped by refListHandler; FDSBID is
        // selected so the handler can copy it into the FDsbId key.
        return dbExecutor.query(
                "SELECT FID, FUID,FRefToId,FFullPath,FRefType,FDSBID  FROM T_ABI_Dsb_Ref WHERE FDSBID=?", new Object[]{dsbId}, refListHandler);
    }

    /**
     * Batch form. An empty list returns Collections.emptyList() without querying, and that list is
     * immutable, so callers must not add to the result in that case.
     */
    public List<ReferenceMap> getRefList(List<String> dsbIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(dsbIds)) {
            return Collections.emptyList();
        }

        // The condition is built for exactly dsbIds.size() values, matching the array bound as
        // parameters; three ids means three bound values in list order.
        InSqlConditionBuilder builder = new InSqlConditionBuilder(dsbIds.size());
        String sql = "SELECT FID, FUID,FREFTOID,FFULLPATH,FREFTYPE,FDSBID  FROM T_ABI_DSB_REF WHERE " + builder.build("FDSBID");
        return dbExecutor.query(sql, dsbIds.toArray(), refListHandler);
    }

    /**
     * Loads one reference by dashboard id and reference uid. When no row matches, the handler
     * still returns a new empty ReferenceMap rather than null, so callers must check its content,
     * not its nullity. Only the first row is read.
     */
    public ReferenceMap loadRef(String dsbId, final String uid) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
                "SELECT FID, FUID,FRefToId,FFullPath,FRefType  FROM T_ABI_Dsb_Ref WHERE FDSBID=? AND FUID = ?",
                new Object[]{dsbId, uid}, new ResultHandler<ReferenceMap>() {

                    @Override
                    public ReferenceMap handle(ResultSet rs) throws SQLException {
                        ReferenceMap refItem = new ReferenceMap();
                        if (rs.next()) {
                            refItem.put("id", rs.getString("FID"));
                            refItem.setUid(uid);
                            refItem.setRefToFullPath(rs.getString("FFullPath"));
                            refItem.setRefType(rs.getString("FRefType"));
                            refItem.setRefToId(rs.getString("FRefToId"));
                            // The dashboard id goes under dsbId, the key updateRef reads back, so
                            // a map from here can be passed straight to updateRef after its target
                            // is changed.
                            refItem.put("dsbId", dsbId);
                        }
                        return refItem;
                    }
                });
    }


    /**
     * Returns the rebuilt bytes of one reference's content, or null when no chunk rows exist for
     * that uid and dashboard.
     */
    public byte[] loadShemaContent(String uid, String dsbId) throws SQLException, AbstractIntegratedException {
        return readBlock(
                "SELECT FCONTENT FROM T_ABI_Dsb_Ref_Content WHERE FREFUID=? AND FDSBID=? ORDER BY FCONTENTINDEX ASC",
                new Object[]{uid, dsbId});
    }

    /**
     * Same rebuild as loadShemaContent, but type chooses the source. Type 0 reads rows keyed by
     * FPUBLISHID, type 1 reads rows keyed by FSOURCEID, and any other value reads the working
     * table keyed by FDSBID. The dsbId argument is bound to whichever of those id columns is
     * chosen.
     */
    public byte[] loadExecutionShemaContent(final String uid, final String dsbId, int type)
            throws SQLException, AbstractIntegratedException {

        String sqlContent;

        switch (type) {
            case 0:
                sqlContent = "SELECT FCONTENT FROM t_abi_pub_dsb_ref_cont WHERE FREFUID=? AND FPUBLISHID=? ORDER BY FCONTENTINDEX ASC";
                break;
            case 1:
                sqlContent = "SELECT FCONTENT FROM t_abi_tp_dsb_ref_cont WHERE FREFUID = ? and FSOURCEID = ? ORDER BY FCONTENTINDEX ASC";
                break;
            default:
                sqlContent =
                        "SELECT FCONTENT FROM T_ABI_Dsb_Ref_Content WHERE FREFUID=? AND FDSBID=? ORDER BY FCONTENTINDEX ASC";
                break;
        }

        return readBlock(sqlContent, new Object[]{uid, dsbId});
    }

    /**
     * 保存ref的详细信息，其中id字段将自动映射到传入的refItem中
     *
     * @param refItem
     * @param dsbId
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void saveRefInfo(ReferenceMap refItem, String dsbId) throws AbstractIntegratedException, SQLException {
        // Parameter order follows the INSERT column list: FID, FUID, FDsbID, FRefToID, FFullPath,
        // FRefType.
        Object[] param = new Object[6];
        String fId = dbExecutor.genStringId("t_abi_dsb_ref");
        param[0] = fId;
        param[1] = refItem.getUid();
        param[2] = dsbId;
        // Exactly one of FRefToID and FFullPath carries a value. With a non-blank refToId, the id
        // is stored and the path becomes a single space; with a blank refToId, the id becomes a
        // single space and the full path is stored. loadRefList and
        // loadRefListByFullPathWidthoutUserId rely on that space.
        param[3] = StringUtils.isBlank(refItem.getRefToId()) ? " " : refItem.getRefToId();
        param[4] = StringUtils.isBlank(refItem.getRefToId()) ? refItem.getRefToFullPath() : " ";
        param[5] = refItem.getRefType();
        dbExecutor.execute(
                "INSERT INTO T_ABI_Dsb_REF (FID,FUID,FDsbID,FRefToID,FFullPath,FRefType) VALUES(?,?,?,?,?,?)", param);
        // The generated id is written back only after execute returns, so if the insert throws,
        // refItem keeps its previous id entry.
        refItem.put("id", fId);
    }

    /**
     * 保存ref内容，将传送进来的map模板byte[]存数据库
     *
     * @param refItem
     * @param dsbModelBytes
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void saveRefSource(ReferenceMap refItem, byte[] dsbModelBytes, String dsbId)
            throws AbstractIntegratedException, SQLException {
        // An empty array writes nothing. Otherwise the bytes are cut into chunks of 32768 bytes,
        // each inserted as one row with its chunk number in FContentIndex so readBlock can rebuild
        // them in order. Existing chunks for this uid are not removed here.
        int length = dsbModelBytes.length;
        if (length > 0) {
            // Ceiling of length / 32768. For example, 70000 bytes gives 2 full chunks plus a
            // remainder of 4464, so count is 3, while exactly 65536 bytes gives count 2.
            int count = length % 32768 == 0 ? length / 32768 : (length / 32768)
                    + 1;
            int contentSize = 0;
            int offset = 0;
            List<Object[]> params = new ArrayList<Object[]>(count);
            for (int i = 0; i < count; i++) {
                Object[] param = new Object[5];
                // Full chunks hold 32768 bytes and the last holds the rest: for 70000 bytes the
                // sizes are 32768, 32768 and 4464, at offsets 0, 32768 and 65536.
                contentSize = length - i * 32768 > 32768 ? 32768 : length - i
                        * 32768;
                String fId = dbExecutor.genStringId("t_abi_dsb_ref_content");
                param[0] = fId;
                param[1] = refItem.getUid();
                // Chunk index i is the value the loaders sort on with ORDER BY FCONTENTINDEX ASC.
                param[2] = i;
                param[3] = dbExecutor.createSqlParameterBytes(dsbModelBytes, offset, contentSize);
                param[4] = dsbId;
                offset += contentSize;
                params.add(param);
            }
            // All chunk rows go in one batch call, each with its own generated FID.
            dbExecutor
                    .executeBatch(
                            "INSERT INTO T_ABI_Dsb_REF_CONTENT (FID,FRefUID,FContentIndex,FContent,FDSBID) VALUES(?,?,?,?,?)",
                            params);
        }
    }

    /**
     * 保存ref内容，将传送进来的map模板byte[]存数据库
     *
     * @param refItem
     * @param modelBook
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void saveRefSource(ReferenceMap refItem, ModelBook modelBook, String dsbId)
            throws AbstractIntegratedException, SQLException {
        // Serializes the model book to XML bytes and stores them with the byte[] overload, so the
        // same chunking rules apply.
        byte[] dsbModelBytes = XmlUtil.toByteArray(modelBook.toXml());
        this.saveRefSource(refItem, dsbModelBytes, dsbId);
    }

    /**
     * 将dashboard模型序列化后存入数据库
     *
     * @param dsbId
     * @param dsbModel
     * @param dsbModelOriginalBytes
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws EncryptedLicenseCheckException
     * @throws PersistentModelParseException
     */
    public void saveDsbContent(String dsbId, DashboardModel dsbModel, InputStream dsbModelOriginalBytes)
            throws AbstractIntegratedException, SQLException, EncryptedLicenseCheckException, PersistentModelParseException {
        // The stored dashboard is read before saveDsbContentByte deletes it. Swapping these steps
        // would hand the serializer a null stream, because loadDashboardStream returns null once
        // no rows are left.
        InputStream dbStream = this.loadDashboardStream(dsbId);
        // The serializer receives the model, the original input and the stored stream, and returns
        // the bytes that are then persisted.
        byte[] dsbModelBytes = DashboardSerializationUtil.toBytes(dsbModel, dsbModelOriginalBytes, dbStream);
        this.saveDsbContentByte(dsbId, dsbModelBytes);

    }

    public void saveImportDsbContent(String dsbId, InputStream dsbOriginalStream)
            throws AbstractIntegratedException, SQLException, IOException {
        byte[] dsbModelBytes = null;
        // Imported content is stored as given, without the serializer; the stream is read fully
        // into memory and closed in finally even when reading fails.
        try {
            dsbModelBytes = IOUtils.toByteArray(dsbOriginalStream);
        } finally {
            dsbOriginalStream.close();
        }

        this.saveDsbContentByte(dsbId, dsbModelBytes);

    }

    private void saveDsbContentByte(String dsbId, byte[] dsbModelBytes)
            throws AbstractIntegratedException, SQLException {
        // Old chunk rows are deleted before the null and empty check, so passing null or an empty
        // array clears the dashboard's stored content and writes nothing new.
        deleteDsbContent(dsbId);
        if (dsbModelBytes != null && dsbModelBytes.length > 0) {
            int length = dsbModelBytes.length;

            //首字节不是'<'则视为已加密
            byte[] modelStartByte = new byte[1];
            // Only the first byte is copied and decoded. Content starting with the ASCII byte 0x3C
            // decodes to "<"; any other first byte, including the lead byte of a multi-byte UTF-8
            // character, decodes to something else.
            System.arraycopy(dsbModelBytes, 0, modelStartByte, 0, 1);
            try {
                String magicFlag = new String(modelStartByte, "UTF-8");
                // The theme row that shares the dashboard's id gets encrypted status 1 through the
                // lazily created theme DAO.
                if (!"<".equals(magicFlag)) {
                    //更新主题加密状态
                    getThemeDao().updateThemeEncryptedStatus(dsbId, 1);
                }
            } catch (UnsupportedEncodingException e) {
                LogUtil.error(e.getMessage(), e);
            }

            // Same ceiling division and chunk sizing as saveRefSource: 32768 bytes gives one row,
            // and 32769 bytes gives two rows of 32768 and 1.
            int count = length % 32768 == 0 ? length / 32768 : (length / 32768)
                    + 1;
            int contentSize = 0;
            int offset = 0;
            List<Object[]> params = new ArrayList<Object[]>(count);
            for (int i = 0; i < count; i++) {
                Object[] param = new Object[4];
                contentSize = length - i * 32768 > 32768 ? 32768 : length - i
                        * 32768;
                // Each chunk row gets its own generated id, and its FContentIndex i is what
                // loadDashboardStream orders by.
                String fid = dbExecutor.genStringId("t_abi_dsb_content");
                param[0] = fid;
                param[1] = dsbId;
                param[2] = i;
                param[3] = dbExecutor.createSqlParameterBytes(dsbModelBytes, offset, contentSize);
                offset += contentSize;
                params.add(param);
            }

            dbExecutor.executeBatch(
                    "INSERT INTO T_ABI_Dsb_Content (FID,FDsbID,FContentIndex,FContent) VALUES(?,?,?,?)", params);
        }
    }

    public DashboardModel loadDashboard(String dsbId)
            throws PersistentModelParseException, AbstractIntegratedException, SQLException, EncryptedLicenseCheckException {
        // Returns null when the dashboard has no stored content rows; otherwise it deserializes
        // the rebuilt bytes.
        InputStream dsbStream = loadDashboardStream(dsbId);
        if (dsbStream == null) {
            return null;
        }
        return DashboardSerializationUtil.toModel(dsbStream);
    }


    /**
     * 加载序列化数据，返回输入流
     *
     * @param dsbId
     * @return
     */
    public InputStream loadDashboardStream(String dsbId) throws AbstractIntegratedException, SQLException {
        // Chunks are read in FContentIndex order, so the join in readBlock restores the bytes in
        // the order saveDsbContentByte split them.
        byte[] dsbBytes = readBlock(
                "SELECT FCONTENT FROM T_ABI_Dsb_Content WHERE FDSBID=? ORDER BY FCONTENTINDEX ASC", new Object[]{dsbId});
        if (dsbBytes == null) {
            return null;
        }
        return BoxUtil.parseByteToInputStream(dsbBytes);
    }

    /**
     * Shared reader for chunked content: it runs the query and appends the FCONTENT column of
     * every row, in the order the SQL returns them, into one byte array. It returns null, not an
     * empty array, when the query yields no rows; that is how loadDashboard and
     * loadDashboardStream detect a missing dashboard.
     */
    private byte[] readBlock(String sql, Object[] params) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(sql, params, new ResultHandler<byte[]>() {

            @Override
            public byte[] handle(ResultSet rs) throws SQLException {
                // The first next() decides between null and a result; the do-while then consumes
                // that already positioned row before advancing, so no chunk is skipped.
                if (rs.next()) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    do {
                        // An IOException from the write is only logged, and the loop goes on with
                        // the next chunk.
                        try {
                            os.write(rs.getBytes("FCONTENT"));
                        } catch (IOException e) {
                            LogUtil.error(e.getMessage(), e);
                        }
                    } while (rs.next());

                    return os.toByteArray();
                }
                return null;
            }
        });
    }

    public void deleteDsbContent(String dsbId) throws AbstractIntegratedException, SQLException {
        // A null id skips the delete. Only content rows are removed here, and reference rows stay.
        if (dsbId != null) {
            dbExecutor.execute("DELETE FROM T_ABI_Dsb_Content WHERE FDsbID=?", new Object[]{dsbId});
        }
    }

    /**
     * 根据dsbid和uid删除这个外部关联
     *
     * @param dsbId
     * @param uid
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deleteDsbRef(String dsbId, String uid) throws AbstractIntegratedException, SQLException {
        // The reference's content chunks go first, then its metadata row, both matched by
        // dashboard id and uid.
        dbExecutor.execute("DELETE FROM T_ABI_Dsb_REF_CONTENT WHERE FDSBID=? AND FREFUID=?", new Object[]{dsbId, uid});
        dbExecutor.execute("DELETE FROM T_ABI_Dsb_REF WHERE FDSBID=? AND FUID=?",
                new Object[]{dsbId, uid});
    }

    public void deleteDashboard(String dsbId) throws AbstractIntegratedException, SQLException {
        // Removes three kinds of rows for the dashboard, each with its own execute call: content
        // chunks, then reference content chunks, then reference rows.
        dbExecutor.execute("DELETE FROM T_ABI_Dsb_Content WHERE FDsbID=?", new Object[]{dsbId});
        dbExecutor.execute("DELETE FROM T_ABI_Dsb_REF_CONTENT WHERE FDSBID=? ", new Object[]{dsbId});
        dbExecutor.execute("DELETE FROM T_ABI_Dsb_REF WHERE FDSBID=?", new Object[]{dsbId});
    }

    public void deleteDashboard(List<String> dsbIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(dsbIds)) {
            return;
        }

        // One condition and one parameter array serve all three deletes, because each table is
        // filtered on FDSBID with the ids in list order; an empty list returns without running any
        // statement.
        InSqlConditionBuilder builder = new InSqlConditionBuilder(dsbIds.size());
        String dsbIdInCondition = builder.build("FDSBID");
        Object[] params = dsbIds.toArray();

        String deleteDsbContentSql = "DELETE FROM T_ABI_DSB_CONTENT WHERE " + dsbIdInCondition;
        dbExecutor.execute(deleteDsbContentSql, params);

        String deleteDsbRefSql = "DELETE FROM T_ABI_DSB_REF_CONTENT WHERE " + dsbIdInCondition;
        dbExecutor.execute(deleteDsbRefSql, params);

        String deleteDsbSql = "DELETE FROM T_ABI_DSB_REF WHERE " + dsbIdInCondition;
        dbExecutor.execute(deleteDsbSql, params);
    }

    /**
     * 更新外部关联的refId
     *
     * @param ref
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    public void updateRef(ReferenceMap ref) throws SQLException, AbstractIntegratedException {
        // Sets the target id and full path of the reference found by uid and dashboard id. The
        // dashboard id is read from the dsbId key, which loadRef and the loadRefListBy and
        // loadRefList loaders fill; refListHandler fills FDsbId instead.
        Object[] param = new Object[4];
        param[0] = ref.getRefToId();
        param[1] = ref.getRefToFullPath();
        param[2] = ref.getUid();
        param[3] = ref.get("dsbId");
        dbExecutor.execute("UPDATE T_ABI_Dsb_REF SET FREFTOID = ?, FFULLPATH = ? WHERE FUID = ? AND FDSBID = ?", param);
    }

    /**
     * 重新设置外部引用的refId
     *
     * @param mapId 需要设置的mapId
     * @param fId   外部引用id
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    public void updateOutSideRef(String mapId, String fId) throws SQLException, AbstractIntegratedException {
        Object[] param = new Object[3];
        //更新外联之后refId设为 mapId
        param[0] = mapId;
        //更新外联之后refFullPath设为 null
        param[1] = null;
        param[2] = fId;
        // Keyed by the reference row's FID, not by uid. It runs the same statement as
        // updateRefToIdByRefId, which takes its arguments in the opposite order.
        dbExecutor.execute("UPDATE T_ABI_Dsb_REF SET FRefToId = ?, FFullPath = ? WHERE FID = ?", param);
    }

    /**
     * 根据refToId,RefType 查询数据库中的引用id列表
     *
     * @param refToId
     * @param refType
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<String> loadRefListByRefToIdAndRefType(String refToId, String refType) throws AbstractIntegratedException, SQLException {

        // Matches the target id and the type exactly; of the selected columns, only FID is read
        // into the result.
        return dbExecutor.query("SELECT FId, FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF WHERE FRefToId = ? AND FRefType = ?", new Object[]{refToId, refType}, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> refIds = new ArrayList<String>(10);
                while (rs.next()) {
                    refIds.add(rs.getString("FID"));
                }
                return refIds;
            }
        });
    }

    /**
     * 根据refToId, refType 获取该用户下引用该id的引用列表
     *
     * @param refToId
     * @param refType
     * @param userId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<ReferenceMap> loadRefListByRefToId(String refToId, String refType, final String userId) throws AbstractIntegratedException, SQLException {

        // The type becomes a prefix pattern for LIKE: a refType of A matches every stored type
        // that begins with A. A percent sign or underscore inside refType also acts as a wildcard.
        String refTypeCondition = refType + "%";

        // Although this is a left join, the WHERE test on TH.FUserId drops references whose
        // dashboard has no theme row or belongs to another user, since a missing theme leaves
        // FUserId null. Each map gets a fresh random fileKey.
        return dbExecutor.query("SELECT R.FID,FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF R left join T_ABI_THEME TH ON R.FDsbId = TH.FID WHERE R.FRefToId = ? AND R.FRefType LIKE ? AND TH.FUserId = ?", new Object[]{refToId, refTypeCondition, userId}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    String fileKey = UUID.randomUUID().toString();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FUID"));
                    refItem.setRefToFullPath(rs.getString("FFullPath"));
                    refItem.setRefType(rs.getString("FRefType"));
                    refItem.setRefToId(rs.getString("FRefToId"));
                    refItem.put("dsbId", rs.getString("FDsbId"));
                    refItem.setFileKey(fileKey);
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     *  根据refToId, refType 获取引用该id的引用列表
     * @param refToId
     * @param refType
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<ReferenceMap> loadRefListByRefToId(String refToId, String refType) throws AbstractIntegratedException, SQLException {

        String refTypeCondition = refType + "%";

        // Same mapping as the user-filtered overload but without the user condition, so references
        // from every user's dashboards are returned; the theme join filters nothing here.
        return dbExecutor.query("SELECT R.FID,FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF R left join T_ABI_THEME TH ON R.FDsbId = TH.FID WHERE R.FRefToId = ? AND R.FRefType LIKE ?", new Object[]{refToId, refTypeCondition},  new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    String fileKey = UUID.randomUUID().toString();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FUID"));
                    refItem.setRefToFullPath(rs.getString("FFullPath"));
                    refItem.setRefType(rs.getString("FRefType"));
                    refItem.setRefToId(rs.getString("FRefToId"));
                    refItem.put("dsbId", rs.getString("FDsbId"));
                    refItem.setFileKey(fileKey);
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }


    /**
     * 根据fullPath获取该用户下的引用列表
     *
     * @param fullPath
     * @param refType
     * @param userId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<ReferenceMap> loadRefListByFullPath(String fullPath, String refType, final String userId) throws AbstractIntegratedException, SQLException {
        // Unlike loadRefListByRefToId, refType is passed to LIKE unchanged, so it matches exactly
        // unless the caller includes wildcards. FID is not selected, so these maps carry no id
        // entry.
        return dbExecutor.query("SELECT FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF R left join T_ABI_THEME TH ON R.FDsbId = TH.FID WHERE R.FFullPath = ? AND R.FRefType LIKE ? AND TH.FUserId = ?", new Object[]{fullPath, refType, userId}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    String fileKey = UUID.randomUUID().toString();
                    refItem.setUid(rs.getString("FUID"));
                    refItem.setRefToFullPath(rs.getString("FFullPath"));
                    refItem.setRefType(rs.getString("FRefType"));
                    refItem.setRefToId(rs.getString("FRefToId"));
                    refItem.put("dsbId", rs.getString("FDsbId"));
                    refItem.setFileKey(fileKey);
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * 根据 fullpath 获取引用列表
     * @param fullPath
     * @param refType
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<ReferenceMap> loadRefListByFullPath(String fullPath, String refType) throws AbstractIntegratedException, SQLException {
        // Same query without the user filter; references whose dashboard has no theme row are
        // included, because nothing tests the joined columns.
        return dbExecutor.query("SELECT FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF R left join T_ABI_THEME TH ON R.FDsbId = TH.FID WHERE R.FFullPath = ? AND R.FRefType LIKE ?", new Object[]{fullPath, refType}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    String fileKey = UUID.randomUUID().toString();
                    refItem.setUid(rs.getString("FUID"));
                    refItem.setRefToFullPath(rs.getString("FFullPath"));
                    refItem.setRefType(rs.getString("FRefType"));
                    refItem.setRefToId(rs.getString("FRefToId"));
                    refItem.put("dsbId", rs.getString("FDsbId"));
                    refItem.setFileKey(fileKey);
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * 获取dasbhoard 导出需要的相关引用的refToId
     */

    public List<String> getDsbRelativeIdForExport(String dsbId, String refType)throws SQLException, AbstractIntegratedException{
        // DISTINCT returns each target id once, even when several references in the dashboard
        // point at it; the type must match exactly.
        String sql = "SELECT DISTINCT FREFTOID FROM T_ABI_DSB_REF WHERE FDSBID = ? AND FREFTYPE = ?";
        Object[] param = new Object[]{dsbId, refType};
        return dbExecutor.query(sql, param, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> refToId = new ArrayList<String>(10);
                while (rs.next()) {
                    refToId.add(rs.getString("FRefToId"));
                }
                return refToId;
            }
        });
    }

    /**
     * 加载该用户下所有的引用列表
     * @param userId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<ReferenceMap> loadRefList(final String userId) throws AbstractIntegratedException, SQLException {
        // Excludes references whose type equals the refType field, and those whose full path is
        // null or a single space. Only references stored by path (see saveRefInfo) remain, limited
        // to the user's themes.
        return dbExecutor.query("SELECT FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_Ref DSBREF left join T_ABI_Theme theme on DSBREF.FDsbId = theme.FId WHERE theme.FUserId=? AND DSBREF.FFullPath is not null AND DSBREF.FFullPath !=' ' AND DSBREF.FRefType != ?", new Object[]{userId, refType}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    String fileKey = UUID.randomUUID().toString();
                    refItem.setUid(rs.getString("FUID"));
                    refItem.setRefToFullPath(rs.getString("FFullPath"));
                    refItem.setRefType(rs.getString("FRefType"));
                    refItem.setRefToId(rs.getString("FRefToId"));
                    refItem.put("dsbId", rs.getString("FDsbId"));
                    refItem.setFileKey(fileKey);
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * 获取图片被引用的次数
     *
     * @param imageFileName
     * @return
     */
    public int getRefTimeOfImage(String imageFileName) throws AbstractIntegratedException, SQLException {
        // Counts rows by walking the result set instead of using SQL COUNT. The type is not
        // checked, so references of any type with this target id are counted, and no rows gives 0.
        return dbExecutor.query("SELECT FID FROM T_ABI_Dsb_REF WHERE FRefToId = ?", new Object[]{imageFileName}, new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                int refTimes = 0;
                while (rs.next()) {
                    refTimes++;
                }
                return refTimes;
            }
        });
    }

    /**
     * Maps each reference row of a dashboard into an OutsideReference; loadExecutionSchemaRef with
     * any type other than 0 or 1 runs the same query.
     */
    public List<OutsideReference> loadSchemaRef(String fId) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
                "SELECT FUID,FRefToId,FFullPath,FRefType FROM T_ABI_Dsb_Ref WHERE FDsbId = ?", new Object[]{fId}, new ResultHandler<List<OutsideReference>>() {
                    @Override
                    public List<OutsideReference> handle(ResultSet rs) throws SQLException {
                        List<OutsideReference> list = new ArrayList<OutsideReference>(10);
                        while (rs.next()) {
                            OutsideReference outsideRef = new OutsideReference();
                            outsideRef.setRefToId(rs.getString("FRefToId"));
                            outsideRef.setRefToFullPath(rs.getString("FFullPath"));
                            outsideRef.setRefType(rs.getString("FRefType"));
                            outsideRef.setUid(rs.getString("FUID"));
                            list.add(outsideRef);
                        }
                        return list;
                    }
                });
    }

    public List<OutsideReference> loadExecutionSchemaRef(String fId, int type) throws AbstractIntegratedException, SQLException {

        String sqlContent;

        switch (type) {
            case 0:
                sqlContent = "SELECT FUID,FRefToId,FFullPath,FRefType FROM T_ABI_PUB_DSB_REF WHERE fpublishid = ?";
                break;
            case 1:
                // The alias makes this table's FREFUID readable as FUID, so one handler serves all
                // three queries; the other columns are read by label, which JDBC matches without
                // regard to case.
                sqlContent = "SELECT FREFUID AS FUID,FREFTOID,FFULLPATH,FREFTYPE FROM T_ABI_TP_DSB_REF WHERE fsourceid=?";
                break;
            default:
                sqlContent = "SELECT FUID,FRefToId,FFullPath,FRefType FROM T_ABI_Dsb_Ref WHERE FDsbId = ?";
                break;
        }

        return dbExecutor.query(
                sqlContent, new Object[]{fId}, new ResultHandler<List<OutsideReference>>() {
                    @Override
                    public List<OutsideReference> handle(ResultSet rs) throws SQLException {
                        List<OutsideReference> list = new ArrayList<OutsideReference>(10);
                        while (rs.next()) {
                            OutsideReference outsideRef = new OutsideReference();
                            outsideRef.setRefToId(rs.getString("FRefToId"));
                            outsideRef.setRefToFullPath(rs.getString("FFullPath"));
                            outsideRef.setRefType(rs.getString("FRefType"));
                            outsideRef.setUid(rs.getString("FUID"));
                            list.add(outsideRef);
                        }
                        return list;
                    }
                });
    }

    public void deleteOuterRef(String fId) throws AbstractIntegratedException, SQLException {
        // Removes only the dashboard's reference metadata rows; chunk rows in
        // T_ABI_Dsb_Ref_Content are not touched by this statement.
        dbExecutor.execute("DELETE FROM T_ABI_Dsb_Ref WHERE FDSBID = ?", new Object[]{fId});
    }

    public List<String> loadRefListByFullPathWidthoutUserId(String fullPath, String refType) throws AbstractIntegratedException, SQLException {
        // Finds references stored by path only, meaning the single-space FRefToId that saveRefInfo
        // writes when no target id is given. Path and type must match exactly, and the owner is
        // ignored.
        return dbExecutor.query("SELECT FId,FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF WHERE FFullPath = ? AND FRefToId =' ' AND FRefType = ?", new Object[]{fullPath, refType}, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> refIds = new ArrayList<String>(10);
                while (rs.next()) {
                    refIds.add(rs.getString("FID"));
                }
                return refIds;
            }
        });
    }

    public void updateRefToIdByRefId(String fId, String mapId) throws SQLException, AbstractIntegratedException {
        Object[] param = new Object[3];
        //更新外联之后refId设为 mapId
        param[0] = mapId;
        //更新外联之后refFullPath设为 null
        param[1] = null;
        param[2] = fId;
        // Switches a reference from path form to id form; FFullPath becomes null rather than a
        // space, and loadRefList excludes both.
        dbExecutor.execute("UPDATE T_ABI_Dsb_REF SET FRefToId = ?, FFullPath = ? WHERE FId = ?", param);
    }

    public void updateRefFullPathByRefId(String fId, String mapPath) throws SQLException, AbstractIntegratedException {
        Object[] param = new Object[3];
        //更新外联之后refId设为 ” “
        param[0] = " ";
        //更新外联之后refFullPath设为 mapPath
        param[1] = mapPath;
        param[2] = fId;
        // Reverse of updateRefToIdByRefId: it restores the path form with the single-space
        // FRefToId that loadRefListByFullPathWidthoutUserId searches for.
        dbExecutor.execute("UPDATE T_ABI_Dsb_REF SET FRefToId = ?, FFullPath = ? WHERE FId = ?", param);
    }
}
