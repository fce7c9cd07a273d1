/*
 * Stores dashboard models and their outside references in the database, with every row keyed by a
 * source id plus an integer source type. The serialized model is cut into 32768-byte chunks, each
 * kept as a row of T_ABI_TP_DSB_CONTENT with a running FCONTENTINDEX. readBlock puts the chunks
 * back together by reading them in index order. Reference rows live in T_ABI_TP_DSB_REF, and each
 * reference's ModelBook XML is chunked the same way into T_ABI_TP_DSB_REF_CONT. All SQL, id
 * generation and binary parameter creation go through the single injected IDBExecutor. The lookup
 * methods join references to email configuration rows (source type 6) or push configuration rows
 * (source type 2) so they can filter by owning user.
 */
package com.dornemex.abi.publish.target.dsbtimingpush.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.dao.DashboardSerializationUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DsbTimingPushDao {

    /**
     * Shared by every method for queries, updates, batch inserts, id generation and wrapping byte
     * slices as SQL parameters; it is set once in the constructor.
     */
    private IDBExecutor dbExecutor;

    public DsbTimingPushDao(IDBExecutor dbExecutor){
        this.dbExecutor = dbExecutor;
    }

    /**
     * The order of steps matters: the old bytes are read before the DELETE. saveDsbModelContent
     * then reloads from the now-empty rows, so the stream taken here is the only copy of the
     * previous content that reaches the serializer.
     */
    public void updateDsbModelContent(String sourceId, int sourceType, DashboardModel dsbModel) throws AbstractIntegratedException, SQLException, PersistentModelParseException, EncryptedLicenseCheckException {
        // 加载模型二进制
        InputStream dbStream = this.loadDsbModelContentStream(sourceId,sourceType);

        // 清理模型二进制
        this.dbExecutor.execute("DELETE FROM T_ABI_TP_DSB_CONTENT WHERE FSOURCEID=? AND FSOURCETYPE=?", new Object[]{sourceId,sourceType});

        // 模型二进制回存
        this.saveDsbModelContent(sourceId, sourceType, dsbModel,dbStream);
    }

    /**
     * readBlock joins every chunk row for the source in FCONTENTINDEX order. When no rows exist it
     * returns null, and that null is what gets passed to BoxUtil.
     */
    public InputStream loadDsbModelContentStream(String sourceId,int sourceType) throws AbstractIntegratedException, SQLException {
        // 读取 DashboardModel
        byte[] content = this.readBlock("SELECT FCONTENT FROM T_ABI_TP_DSB_CONTENT WHERE FSOURCEID=? AND FSOURCETYPE=? ORDER BY FCONTENTINDEX ASC", new Object[] {sourceId,sourceType});
        return BoxUtil.parseByteToInputStream(content);
    }

    /**
     * 从T_ABI_TP_DSB_CONTENT获取仪表盘模型
     * @param sourceId
     * @return
     */
    public DashboardModel loadDsbModel(String sourceId, int sourceType) throws EncryptedLicenseCheckException, PersistentModelParseException, AbstractIntegratedException, SQLException {
        InputStream dsbModelStream = this.loadDsbModelContentStream(sourceId, sourceType);
        // A null stream returns null straight away and the deserializer is never called.
        if(dsbModelStream == null)
            return null;
        return DashboardSerializationUtil.toModel(dsbModelStream);
    }

    /**
     * 保存仪表盘模型内容
     * @param dsbModel
     */
    public void saveDsbModelContent(String sourceId,int sourceType,  DashboardModel dsbModel, InputStream dsbModelStream) throws AbstractIntegratedException, SQLException, PersistentModelParseException, EncryptedLicenseCheckException {
        // 需要判断仪表盘的扩展性信息是否存在，不存在的话读取数据库表的扩展性信息
        InputStream dbModelStream = this.loadDsbModelContentStream(sourceId, sourceType);
        // The serializer gets the new model, the caller's stream and the stream read just above.
        // When the call comes from updateDsbModelContent, the rows were already deleted, so the
        // caller's stream is the one holding the old stored bytes.
        byte[] dsbModelBytes = DashboardSerializationUtil.toBytes(dsbModel,dsbModelStream,dbModelStream);
        // A null result writes nothing. After updateDsbModelContent's delete, this leaves the
        // source with no content rows.
        if(dsbModelBytes == null)
            return;

        // An empty byte array also writes no rows, because the chunking below runs only when
        // length is above zero.
        int length = dsbModelBytes.length;

        // 拆分数据，防止超长
        if(length > 0){

            // Maximum bytes per FCONTENT row; the model is split across as many rows as needed at
            // this size.
            int chunkSize = 32768;
            // Ceiling division. For 70000 bytes, 70000 % 32768 = 4464, so the count is 70000 /
            // 32768 + 1 = 3. For exactly 65536 bytes the remainder is 0 and the count is 2.
            int blockCount = (length % chunkSize == 0) ? (length / chunkSize) : (length / chunkSize + 1);
            int byteBlockLength = 0, offset = 0;
            List<Object[]> params = new ArrayList<Object[]>(blockCount);
            for (int i = 0; i < blockCount; i++) {

                Object[] param = new Object[5];

                // Every block is a full chunk except the last, which takes what remains. For 70000
                // bytes the blocks are 32768, 32768 and 70000 - 2*32768 = 4464.
                byteBlockLength = (length - i * chunkSize) > chunkSize ? chunkSize : (length - i * chunkSize);

                // Each chunk row gets its own generated primary key; chunks of one model share
                // only source id and type.
                String fid = this.dbExecutor.genStringId("T_ABI_TP_DSB_CONTENT");

                param[0] = fid;
                param[1] = sourceId;
                param[2] = sourceType;
                // The loop counter becomes FCONTENTINDEX. readBlock's ORDER BY on this column is
                // what puts the bytes back in their original order.
                param[3] = i;
                // Wraps the slice [offset, offset + byteBlockLength) of the full array; offset
                // moves forward only after this, so consecutive slices never overlap or leave
                // gaps.
                param[4] = this.dbExecutor.createSqlParameterBytes(dsbModelBytes, offset, byteBlockLength);

                offset += byteBlockLength;
                params.add(param);
            }

            // All chunks go to the database in a single batch call rather than one execute per
            // row.
            this.dbExecutor.executeBatch("INSERT INTO T_ABI_TP_DSB_CONTENT (FID, FSOURCEID, FSOURCETYPE, FCONTENTINDEX, FCONTENT) VALUES(?, ?, ?, ?, ?)",params);
        }
    }

    /**
     * Inserts one reference row for the source and returns its newly generated FID, which
     * loadRefPkId can later find again by source, uid and type.
     */
    public String saveRefInfo(String sourceId,int sourceType, ReferenceMap refItem) throws AbstractIntegratedException, SQLException {
        Object[] param = new Object[7];
        String fid = this.dbExecutor.genStringId("T_ABI_TP_DSB_REF");
        param[0] = fid;
        param[1] = sourceId;
        param[2] = sourceType;
        param[3] = refItem.getUid();
        // A blank RefToId is stored as a single space rather than null or empty. Code that reads
        // FREFTOID back can therefore see " " for references identified by full path.
        param[4] = StringUtils.isNotBlank(refItem.getRefToId()) ? refItem.getRefToId() : " ";
        // 若RefToId为空则用fullpath标识引用，否则fullpath置空
        param[5] = StringUtils.isNotBlank(refItem.getRefToId()) ? null : refItem.getRefToFullPath();
        // The reference type string is stored exactly as given. getRefListForEditDsb later
        // lowercases it and maps it to RefTypeEnum.
        param[6] = refItem.getRefType(); 
        this.dbExecutor.execute("INSERT INTO T_ABI_TP_DSB_REF (FID, FSOURCEID, FSOURCETYPE, FREFUID, FREFTOID, FFULLPATH, FREFTYPE) VALUES(?, ?, ?, ?, ?, ?,?)", param);
        return fid;
    }

    /**
     * Returns the FID of the first matching row, or null when there is none. The query has no
     * ORDER BY, so if duplicate rows exist, which one is returned depends on the database.
     */
    public String loadRefPkId(String sourceId, String uid,int sourceType) throws AbstractIntegratedException, SQLException {
        Object[] params = new Object[3];
        int i = 0;
        params[i++] = sourceId;
        params[i++] = uid;
        params[i++] = sourceType;
        String sql = "SELECT FID FROM T_ABI_TP_DSB_REF WHERE FSOURCEID=? AND FREFUID=? AND FSOURCETYPE=?";
        return this.dbExecutor.query(sql, params, new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                String fid = null;
                if (rs.next()){
                    fid = rs.getString("FID");
                }
                return fid;
            }
        });
    }

    /**
     * Looks up by reference primary key and returns a list, which is empty when the id matches no
     * row. Unlike getRefList, the FID itself is not copied into the result.
     */
    public List<OutsideReference> loadSchemaRef(String fId) throws AbstractIntegratedException, SQLException {
        return this.dbExecutor.query("SELECT FREFTOID, FFULLPATH, FREFTYPE, FREFUID FROM T_ABI_TP_DSB_REF WHERE FID=?", new Object[]{fId}, new ResultHandler<List<OutsideReference>>() {
            @Override
            public List<OutsideReference> handle(ResultSet rs) throws SQLException {
                List<OutsideReference> list = new ArrayList<OutsideReference>(10);
                while (rs.next()) {
                    OutsideReference outsideRef = new OutsideReference();
                    outsideRef.setRefToId(rs.getString("FREFTOID"));
                    outsideRef.setRefToFullPath(rs.getString("FFULLPATH"));
                    outsideRef.setRefType(rs.getString("FREFTYPE"));
                    outsideRef.setUid(rs.getString("FREFUID"));
                    list.add(outsideRef);
                }
                return list;
            }
        });
    }

    /**
     * Serializes the ModelBook to XML bytes and chunks them exactly like saveDsbModelContent,
     * adding FREFUID so each reference's content can be read on its own. Existing rows for the
     * same source and uid are not removed here. If they are still present, loadRefContent returns
     * the old and new chunks together, so callers clear them first, for example with
     * deleteRefAndContent.
     */
    public void saveRefContent(String sourceId,int sourceType, ReferenceMap refItem, ModelBook modelBook) throws AbstractIntegratedException, SQLException {
        byte[] dsbModelBytes =  XmlUtil.toByteArray(modelBook.toXml());
        int length = dsbModelBytes.length;
        if(length > 0){
            int chunkSize = 32768;
            int blockCount = (length % chunkSize == 0) ? (length / chunkSize) : (length / chunkSize + 1);
            int byteBlockLength = 0, offset = 0;
            List<Object[]> params = new ArrayList<Object[]>(blockCount);
            for (int i = 0; i < blockCount; i++) {

                Object[] param = new Object[6];

                byteBlockLength = (length - i * chunkSize) > chunkSize ? chunkSize : (length - i * chunkSize);

                // Ids come from the content table's own generator, separate from the
                // T_ABI_TP_DSB_REF ids.
                String fId = this.dbExecutor.genStringId("T_ABI_TP_DSB_REF_CONT");

                param[0] = fId;
                param[1] = sourceId;
                param[2] = sourceType;
                param[3] = refItem.getUid();
                // Index restarts at 0 for each reference uid, because loadRefContent filters by
                // uid before ordering.
                param[4] = i;
                param[5] = this.dbExecutor.createSqlParameterBytes(dsbModelBytes, offset, byteBlockLength);

                offset += byteBlockLength;
                params.add(param);
            }

            // Nothing is inserted when the XML serializes to zero bytes.
            this.dbExecutor.executeBatch("INSERT INTO T_ABI_TP_DSB_REF_CONT (FID, FSOURCEID, FSOURCETYPE, FREFUID, FCONTENTINDEX, FCONTENT) VALUES(?, ?, ?, ?, ?, ?)",params);
        }
    }

    /**
     * Lists every reference of one source and stores the row's primary key under the map key
     * "FID". updateRef reads "id" instead, so items from this method do not carry the key that
     * updateRef uses.
     */
    public List<ReferenceMap> getRefList(String sourceId, int sourceType) throws AbstractIntegratedException, SQLException {
        return this.dbExecutor.query("SELECT FID, FREFUID, FREFTOID, FFULLPATH, FREFTYPE FROM T_ABI_TP_DSB_REF WHERE FSOURCEID=? AND FSOURCETYPE=?", new Object[]{sourceId,sourceType}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.setUid(rs.getString("FREFUID"));
                    // Mixed-case column labels such as FFullPath work because JDBC getString
                    // lookups by label are case-insensitive.
                    refItem.setRefToFullPath(rs.getString("FFullPath"));
                    refItem.setRefType(rs.getString("FRefType"));
                    refItem.setRefToId(rs.getString("FRefToId"));
                    refItem.put("FID",rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * Produces references for an editing view. Each call creates a fresh random outerRefKey and
     * file key per row, so these values differ between loads and cannot be used to match items
     * across calls. The row key is stored under both "id" and "FID".
     */
    public List<ReferenceMap> getRefListForEditDsb(String sourceId, int sourceType) throws AbstractIntegratedException, SQLException {
        return this.dbExecutor.query("SELECT FID, FREFUID, FREFTOID, FFULLPATH, FREFTYPE " +
                "FROM T_ABI_TP_DSB_REF WHERE FSOURCEID=? AND FSOURCETYPE=?", new Object[]{sourceId, sourceType}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {

                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.put("id",rs.getString("FID"));
                    refItem.put("outerRefKey", UUID.randomUUID().toString());
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFullPath"));
                    refItem.setRefType(rs.getString("FRefType"));

                    // valueOf needs the lowercased stored type to match an enum constant name
                    // exactly. Any other value throws IllegalArgumentException, and a null
                    // FREFTYPE throws NullPointerException when toLowerCase is called.
                    RefTypeEnum refEnum = RefTypeEnum.valueOf(rs.getString("FRefType").toLowerCase());
                    // Only picture references get a widgetSourcePath, derived from their full
                    // path; the other types are left without that key.
                    if (RefTypeEnum.picture == refEnum) {
                        String widgetSourcePath = DashboardModelUtil.parseFullPath(rs.getString("FFullPath"), refEnum);
                        refItem.put("widgetSourcePath", widgetSourcePath);
                    }

                    refItem.setRefToId(rs.getString("FRefToId"));
                    refItem.put("FID", rs.getString("FID"));
                    refItem.setFileKey(UUID.randomUUID().toString());
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * Rebuilds one reference's stored XML bytes from its chunks in index order, or returns null
     * when that uid has no rows.
     */
    public byte[] loadRefContent(String sourceId,int sourceType,String uid) throws AbstractIntegratedException, SQLException {
        return this.readBlock("SELECT FCONTENT FROM T_ABI_TP_DSB_REF_CONT WHERE FSOURCEID=? AND FSOURCETYPE=? AND FREFUID=? ORDER BY FCONTENTINDEX ASC", new Object[] {sourceId,sourceType,uid});
    }


    /**
     * Shared by model and reference content reads. The SQL must select a column named FCONTENT and
     * order the rows by chunk index, because the bytes are joined in result order.
     */
    private byte[] readBlock(String sql, Object[] params) throws AbstractIntegratedException, SQLException {

        return this.dbExecutor.query(sql, params, new ResultHandler<byte[]>() {

            @Override
            public byte[] handle(ResultSet rs) throws SQLException {
                // The first next() tells "no rows", which returns null, apart from "some rows".
                // The do-while then handles the row already advanced to before moving on.
                if (rs.next()) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    do {
                        try {
                            os.write(rs.getBytes("FCONTENT"));
                        } catch (IOException e) {
                            // A write failure is logged and that chunk is skipped, so the loop
                            // goes on with the next row instead of stopping.
                            LogUtil.error(e.getMessage(), e);
                        }
                    } while (rs.next());
                    return os.toByteArray();
                }
                return null;
            }
        });


    }

    /**
     * Removes everything stored for a source: the model chunks, its reference rows and every
     * reference's content chunks.
     */
    public void delete(String sourceId,int sourceType) throws AbstractIntegratedException, SQLException {
        this.dbExecutor.execute("DELETE FROM T_ABI_TP_DSB_CONTENT WHERE FSOURCEID=? AND FSOURCETYPE=?", new Object[]{sourceId,sourceType});
        this.dbExecutor.execute("DELETE FROM T_ABI_TP_DSB_REF WHERE FSOURCEID=? AND FSOURCETYPE=?", new Object[]{sourceId, sourceType});
        this.dbExecutor.execute("DELETE FROM T_ABI_TP_DSB_REF_CONT WHERE FSOURCEID=? AND FSOURCETYPE=?", new Object[]{sourceId,sourceType});
    }

    /**
     * Removes a single reference, identified by uid, together with its content chunks; the model
     * content and the other references stay.
     */
    public void deleteRefAndContent(String sourceId,String refUid,int sourceType) throws AbstractIntegratedException, SQLException {
        this.dbExecutor.execute("DELETE FROM T_ABI_TP_DSB_REF WHERE FSOURCEID=? AND FREFUID=? AND FSOURCETYPE=?", new Object[] {sourceId, refUid, sourceType});
        this.dbExecutor.execute("DELETE FROM T_ABI_TP_DSB_REF_CONT WHERE FSOURCEID=? AND FREFUID=? AND FSOURCETYPE=?", new Object[] {sourceId, refUid, sourceType});
    }

    /**
     * Finds references of source type 6 that point to the given id and belong to the given user
     * through the email configuration row. Because the WHERE clause tests EC.FUSERID, rows with no
     * matching configuration drop out, so the LEFT JOIN acts like an inner join. refType is
     * matched with LIKE, so a caller may pass SQL wildcards.
     */
    public List<ReferenceMap> loadRefListByRefToId(String refToId, String refType, String userId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE FROM T_ABI_TP_DSB_REF R " +
                "LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON R.FSOURCEID = EC.FID " +
                "WHERE R.FREFTOID = ? AND R.FREFTYPE LIKE ? AND EC.FUSERID = ? AND R.FSOURCETYPE = 6";
        return this.dbExecutor.query(sql, new Object[] {refToId, refType, userId}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFULLPATH"));
                    refItem.setRefType(rs.getString("FREFTYPE"));
                    refItem.setRefToId(rs.getString("FREFTOID"));
                    refItem.put("id", rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * Same lookup without the user filter. Here the join adds no condition, and only the reference
     * id, the type pattern and source type 6 select rows.
     */
    public List<ReferenceMap> loadRefListByRefToId(String refToId, String refType) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE FROM T_ABI_TP_DSB_REF R " +
                "LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON R.FSOURCEID = EC.FID " +
                "WHERE R.FREFTOID = ? AND R.FREFTYPE LIKE ? AND R.FSOURCETYPE = 6";
        return this.dbExecutor.query(sql, new Object[] {refToId, refType}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFULLPATH"));
                    refItem.setRefType(rs.getString("FREFTYPE"));
                    refItem.setRefToId(rs.getString("FREFTOID"));
                    refItem.put("id", rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * Variant for the push configuration table and source type 2. refType is compared with =
     * rather than LIKE, so wildcards are taken literally and the type must match exactly.
     */
    public List<ReferenceMap> loadRobotPushRefListByRefToId(String refToId, String refType, String userId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE FROM T_ABI_TP_DSB_REF R " +
                "LEFT JOIN T_ABI_PUSH_CONFIG_INFO EC ON R.FSOURCEID = EC.FID " +
                "WHERE R.FREFTOID = ? AND R.FREFTYPE = ? AND EC.FUSERID = ? AND R.FSOURCETYPE = 2";
        return this.dbExecutor.query(sql, new Object[] {refToId, refType, userId}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFULLPATH"));
                    refItem.setRefType(rs.getString("FREFTYPE"));
                    refItem.setRefToId(rs.getString("FREFTOID"));
                    refItem.put("id", rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }
    /**
     * Push configuration variant without a user filter; the joined table takes no part in the
     * WHERE clause.
     */
    public List<ReferenceMap> loadRobotPushRefListByRefToId(String refToId, String refType) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE FROM T_ABI_TP_DSB_REF R " +
                "LEFT JOIN T_ABI_PUSH_CONFIG_INFO EC ON R.FSOURCEID = EC.FID " +
                "WHERE R.FREFTOID = ? AND R.FREFTYPE = ? AND R.FSOURCETYPE = 2";
        return this.dbExecutor.query(sql, new Object[] {refToId, refType}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFULLPATH"));
                    refItem.setRefType(rs.getString("FREFTYPE"));
                    refItem.setRefToId(rs.getString("FREFTOID"));
                    refItem.put("id", rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * Rewrites the target id and full path of one reference row found by the map's "id" entry. The
     * loaders that set "id" fill it. If "id" is missing, the parameter is null and FID = NULL
     * matches no row.
     */
    public void updateRef(ReferenceMap ref) throws AbstractIntegratedException, SQLException {
        String sql = "UPDATE T_ABI_TP_DSB_REF SET FREFTOID = ?, FFULLPATH = ? " +
                "WHERE FID = ?";

        Object[] param = new Object[3];
        param[0] = ref.getRefToId();
        param[1] = ref.getRefToFullPath();
        // The value comes from the generic map entry, not from a typed getter.
        param[2] = ref.get("id");

        this.dbExecutor.execute(sql, param);
    }

    /**
     * Points a reference at a target id, setting FFULLPATH to null in the same statement.
     */
    public void updateRefToIdByRefId(String fId, String refToId) throws SQLException, AbstractIntegratedException {
        String sql = "UPDATE T_ABI_TP_DSB_REF SET FREFTOID = ?, FFULLPATH = ? " +
                "WHERE FID = ?";

        Object[] param = new Object[3];
        param[0] = refToId;
        // 按refToId引用时清空fullpath
        param[1] = null;
        param[2] = fId;

        this.dbExecutor.execute(sql, param);
    }

    /**
     * Like the email-config lookup by target id, but matches the stored full path. This finds
     * references saved when RefToId was blank. refType is matched with LIKE, and the user must own
     * the joined email configuration.
     */
    public List<ReferenceMap> loadRefListByFullPath(String fullPath, String refType, String userId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE FROM T_ABI_TP_DSB_REF R " +
                "LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON R.FSOURCEID = EC.FID " +
                "WHERE R.FFULLPATH = ? AND R.FREFTYPE LIKE ? AND EC.FUSERID = ? AND R.FSOURCETYPE = 6";
        return this.dbExecutor.query(sql, new Object[] {fullPath, refType, userId}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFULLPATH"));
                    refItem.setRefType(rs.getString("FREFTYPE"));
                    refItem.setRefToId(rs.getString("FREFTOID"));
                    refItem.put("id", rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * Full-path lookup for source type 6 without a user condition; the LEFT JOIN does not narrow
     * the result.
     */
    public List<ReferenceMap> loadRefListByFullPath(String fullPath, String refType) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE FROM T_ABI_TP_DSB_REF R " +
                "LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON R.FSOURCEID = EC.FID " +
                "WHERE R.FFULLPATH = ? AND R.FREFTYPE LIKE ? AND R.FSOURCETYPE = 6";
        return this.dbExecutor.query(sql, new Object[] {fullPath, refType}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFULLPATH"));
                    refItem.setRefType(rs.getString("FREFTYPE"));
                    refItem.setRefToId(rs.getString("FREFTOID"));
                    refItem.put("id", rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * Full-path lookup against push configuration rows, source type 2, with exact type equality
     * and the owning user required.
     */
    public List<ReferenceMap> loadRobotPushRefListByFullPath(String fullPath, String refType, String userId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE FROM T_ABI_TP_DSB_REF R " +
                "LEFT JOIN T_ABI_PUSH_CONFIG_INFO EC ON R.FSOURCEID = EC.FID " +
                "WHERE R.FFULLPATH = ? AND R.FREFTYPE = ? AND EC.FUSERID = ? AND R.FSOURCETYPE = 2";
        return this.dbExecutor.query(sql, new Object[] {fullPath, refType, userId}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFULLPATH"));
                    refItem.setRefType(rs.getString("FREFTYPE"));
                    refItem.setRefToId(rs.getString("FREFTOID"));
                    refItem.put("id", rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }
    /**
     * Full-path lookup for source type 2 without a user condition; only reference columns filter
     * the rows.
     */
    public List<ReferenceMap> loadRobotPushRefListByFullPath(String fullPath, String refType) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE FROM T_ABI_TP_DSB_REF R " +
                "LEFT JOIN T_ABI_PUSH_CONFIG_INFO EC ON R.FSOURCEID = EC.FID " +
                "WHERE R.FFULLPATH = ? AND R.FREFTYPE = ? AND R.FSOURCETYPE = 2";
        return this.dbExecutor.query(sql, new Object[] {fullPath, refType}, new ResultHandler<List<ReferenceMap>>() {
            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = new ReferenceMap();
                    refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFULLPATH"));
                    refItem.setRefType(rs.getString("FREFTYPE"));
                    refItem.setRefToId(rs.getString("FREFTOID"));
                    refItem.put("id", rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }

    /**
     * Returns the same rows as getRefList but as OutsideReference objects. FID is selected in the
     * query but not copied into the result.
     */
    public List<OutsideReference> loadSchemaRef(String sourceId, int sourceType) throws AbstractIntegratedException, SQLException {
        return this.dbExecutor.query("SELECT FID, FREFUID, FREFTOID, FFULLPATH, FREFTYPE FROM T_ABI_TP_DSB_REF WHERE FSOURCEID=? AND FSOURCETYPE=?", new Object[]{sourceId,sourceType}, new ResultHandler<List<OutsideReference>>() {
            @Override
            public List<OutsideReference> handle(ResultSet rs) throws SQLException {

                List<OutsideReference> refItems = new ArrayList<OutsideReference>(10);
                while (rs.next()) {
                    OutsideReference refItem = new OutsideReference();
                    refItem.setUid(rs.getString("FREFUID"));
                    refItem.setRefToFullPath(rs.getString("FFullPath"));
                    refItem.setRefType(rs.getString("FRefType"));
                    refItem.setRefToId(rs.getString("FRefToId"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }
}
