/*
 * Stores published dashboards and their external references in database tables, all through one
 * IDBExecutor. Binary payloads are split into chunks of at most BLOB_SIZE bytes, one row per chunk
 * with a running index. These payloads are the serialized dashboard model, a reference's XML
 * content and per-user reference content. readBlock joins the chunks back together in the order
 * the query's ORDER BY gives. Reference metadata rows sit in T_ABI_Pub_Dsb_Ref and its per-user
 * twin, and most query methods copy each result row into a ReferenceMap or OutsideReference. Apart
 * from the executor and the refType filter, the class keeps no state between calls.
 */
package com.dornemex.abi.publish.dao;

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
import com.dornemex.abi.publish.util.PublishUtil;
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

/**
 * Each method sends its own statements through the shared executor. Methods that run more than one
 * statement, such as deleteRefAndContent, run them one after another and handle no transaction
 * here, so a failure between them can leave the first change applied.
 */
public class DashboardPublishDao {
    
    /**
     * 单个BLOB字段的数据量为32K。如果要存储的数据量大于32K,则需要拆分多个数据块保存。
     */
    private static final int BLOB_SIZE = 32*1024;
    
    /**
     * 数据访问执行器对象。
     */
    private IDBExecutor dbExecutor;
    
    /**
     * Used only by loadRefList, which drops references whose FREFTYPE equals this value.
     * getDsbRelativeIdForExport declares a local with the same name that hides this field.
     */
    private String refType = "Map";

    /**
     * Constructor.
     * @param dbExecutor 数据访问执行器对象。
     */
    public DashboardPublishDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }
    
    /**
     * 保存驾驶舱对象，对象保存为二进制数据。
     * 
     * @param publishId 发布的驾驶舱ID。
     * @param dsbModel 驾驶舱对象。
     * @param dsbModelOrignalStream 驾驶舱模型原始数据流
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    public void saveDsbModelContent(String publishId, DashboardModel dsbModel,InputStream dsbModelOrignalStream) throws AbstractIntegratedException, SQLException 
    		,PersistentModelParseException, EncryptedLicenseCheckException{
    	// Stays null when the id is not accepted as published, so the serializer then gets no
    	// stored content to work from.
    	InputStream dbStream = null;
    	// Only when PublishUtil.isPublish accepts the id is the content already stored for it read
    	// back and passed to the serializer, along with the caller's original stream.
    	if (PublishUtil.isPublish(publishId)) {
			dbStream = loadDsbModelContentStream(publishId);
		}
        // The serializer merges the model with the two optional streams. A null result means
        // nothing is written and the method returns without error.
        byte[] dsbModelBytes = DashboardSerializationUtil.toBytes(dsbModel,dsbModelOrignalStream,dbStream);
        if(dsbModelBytes == null)
        	return;
        int length = dsbModelBytes.length;
        // An empty byte array also writes no rows, so a later load for this id returns null rather
        // than an empty stream.
        if (length > 0) {
            // 根据要存储数据的总量，计算数据将要被存入的数据库表行数
            int count = length % BLOB_SIZE == 0 ? 
                    length / BLOB_SIZE : length / BLOB_SIZE + 1;
            int contentSize = 0;
            int offset = 0;
            // Capacity is exactly the chunk count, so the list never grows while it is filled.
            List<Object[]> params = new ArrayList<Object[]>(count);
            for (int i = 0; i < count; i++) {
                Object[] param = new Object[4];
                // Every chunk except the last is full. The last takes the remainder: for length
                // 70000 at i=2, 70000-65536=4464, which is not more than 32768, so 4464 bytes.
                contentSize = length - i * BLOB_SIZE > BLOB_SIZE ? 
                        BLOB_SIZE : length - i * BLOB_SIZE;
                
                // 生成主键，设置数据编号。并且将此数据块加入批量写入参数。
                String fid = dbExecutor.genStringId(
                        "T_ABI_Pub_Dsb_Content");
                param[0] = fid;
                param[1] = publishId;
                // The chunk index is what ORDER BY FCONTENTINDEX in loadDsbModelContentStream uses
                // to put the bytes back in order. Without it, the join would follow whatever order
                // the database returns.
                param[2] = i;
                param[3] = dbExecutor.createSqlParameterBytes(
                        dsbModelBytes, offset, contentSize);
                // Moving the offset by the chunk size keeps the slices back to back with no
                // overlap. After the loop, offset equals length.
                offset += contentSize;
                params.add(param);
            }
            // All chunks go in as one batch. Existing rows for this publishId are not removed
            // here; updatePublishedDsbContent deletes them before calling, and other callers must
            // do the same or the old and new chunks will mix.
            dbExecutor.executeBatch("INSERT INTO T_ABI_Pub_Dsb_Content "
                    + "(FID, FPUBLISHID, FCONTENTINDEX, FCONTENT) "
                    + "VALUES(?, ?, ?, ?)", params);
        }
    }
    
    /**
     * 获取指定发布的驾驶舱模型的数据流。
     * @param publishId 指定发布的驾驶舱ID。
     * @return 驾驶舱对象数据流。
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public InputStream loadDsbModelContentStream(String publishId) 
            throws AbstractIntegratedException, SQLException {
        // readBlock joins every chunk row for the id, ordered by index, into one array.
        byte[] dsbBytes = readBlock("SELECT FCONTENT FROM T_ABI_Pub_Dsb_Content "
                + "WHERE FPUBLISHID=? ORDER BY FCONTENTINDEX ASC", 
                new Object[]{publishId});
        // Null means no content rows exist for the id. Otherwise the joined bytes are wrapped as a
        // stream.
        if (dsbBytes == null) {
            return null;
        }
        return BoxUtil.parseByteToInputStream(dsbBytes);
        
    }
    
    /**	
     * 保存驾驶舱对象中的组件或模块涉及的主题、报表引用。
     * @param refItem
     * @param publishId
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void saveRefInfo(final ReferenceMap refItem,final String publishId)
            throws AbstractIntegratedException, SQLException {
    	// The array order must match the column list in the INSERT below: key, uid, publish id,
    	// target id, path, type.
    	Object[] param = new Object[6];
        String fid = dbExecutor.genStringId("T_ABI_Pub_Dsb_Ref");
        param[0] = fid;
        param[1] = refItem.getUid();
        param[2] = publishId;
        // Exactly one of FREFTOID and FFULLPATH holds a real value, and the other holds a single
        // space. refToId "abc" stores "abc" and " ". A blank refToId stores " " and the full path.
        // Other methods depend on this single-space marker, such as
        // loadRefListByFullPathWidthoutUserId and the FFULLPATH != ' ' filter in loadRefList.
        param[3] = StringUtils.isNotBlank(refItem.getRefToId()) ? refItem.getRefToId() : " ";
        param[4] = StringUtils.isNotBlank(refItem.getRefToId()) ? " " : refItem.getRefToFullPath();
        param[5] = refItem.getRefType();
        dbExecutor.execute("INSERT INTO T_ABI_Pub_Dsb_Ref (FID, " +
        		"FUID, FPUBLISHID, FREFTOID, FFULLPATH, FREFTYPE) " +
        		"VALUES( ?, ?, ?, ?, ?,?)", param);
    	// The generated key is written back into the caller's map under "id" only after the insert
    	// returns. If execute throws, the map is left unchanged.
    	refItem.put("id", fid);
    }
    
    /**
     * Same layout and the same single-space rule as saveRefInfo, but the row goes into the
     * per-user table T_ABI_Pub_Dsb_Ref_u. The row stores no user id, so it is keyed only by
     * publish id and uid.
     */
    public void saveRefInfoOfUser(final ReferenceMap refItem,final String publishId)
            throws AbstractIntegratedException, SQLException {
        Object[] param = new Object[6];
        String fid = dbExecutor.genStringId("T_ABI_Pub_Dsb_Ref_u");
        param[0] = fid;
        param[1] = refItem.getUid();
        param[2] = publishId;
        param[3] = StringUtils.isNotBlank(refItem.getRefToId()) ? refItem.getRefToId() : " ";
        param[4] = StringUtils.isNotBlank(refItem.getRefToId()) ? " " : refItem.getRefToFullPath();
        param[5] = refItem.getRefType();
        dbExecutor.execute("INSERT INTO T_ABI_Pub_Dsb_Ref_u (FID, " +
                "FUID, FPUBLISHID, FREFTOID, FFULLPATH, FREFTYPE) " +
                "VALUES( ?, ?, ?, ?, ?,?)", param);
        // As in saveRefInfo, the map gets the new key under "id" only after a successful insert.
        refItem.put("id", fid);
    }
    
    /**
     * Serializes the ModelBook to XML bytes and stores them in chunks in T_ABI_Pub_Dsb_Ref_Cont,
     * keyed by publish id and reference uid. loadRefContent reads them back in index order.
     */
    public void saveRefContent(final String publishId, final String uid, ModelBook modelBook)
            throws AbstractIntegratedException, SQLException {
        byte[] dsbModelBytes = XmlUtil.toByteArray(modelBook.toXml());
        int length = dsbModelBytes.length;
        // Empty XML output writes no rows, so loadRefContent then returns null for this uid.
        if (length > 0) {
            // 根据要存储数据的总量，计算数据将要被存入的数据库表行数
            int count = length % BLOB_SIZE == 0 ? 
                    length / BLOB_SIZE : length / BLOB_SIZE + 1;
            int contentSize = 0;
            int offset = 0;
            List<Object[]> params = new ArrayList<Object[]>(count);
            for (int i = 0; i < count; i++) {
                Object[] param = new Object[5];
                // Full chunks first, then the remainder in the last row.
                contentSize = length - i * BLOB_SIZE > BLOB_SIZE ? 
                        BLOB_SIZE : length - i * BLOB_SIZE;
                
                // 生成主键，设置数据编号。并且将此数据块加入批量写入参数。
                String fId = dbExecutor.genStringId("T_ABI_Pub_Dsb_Ref_Cont");
                param[0] = fId;
                param[1] = publishId;
                param[2] = uid;
                // This index is the sort key that loadRefContent orders by.
                param[3] = i;
                param[4] = dbExecutor.createSqlParameterBytes(
                        dsbModelBytes, offset, contentSize);
                offset += contentSize;
                params.add(param);
            }
            // Adds rows without removing earlier ones for the same publish id and uid.
            // deleteRefAndContent, deletePublishedSchemaContent or
            // overwriteDeletePublishedContentByPublishId clear them.
            dbExecutor.executeBatch("INSERT INTO T_ABI_Pub_Dsb_Ref_Cont (FID, "
                    + "FPUBLISHID, FREFUID, FCONTENTINDEX, FCONTENT) "
                    + "VALUES(?, ?, ?, ?, ?)", params);
        }
    }
    
    /**
     * 获取指定已发布的驾驶舱涉及的外部引用列表，包括主题和报表引用。
     * @param publishId 指定已发布的驾驶舱
     * @return 引用项列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<ReferenceMap> getRefList(String publishId)
            throws AbstractIntegratedException, SQLException {
        
        // Lists every shared reference of one publish. The row key is stored under both "id" and
        // "FID", and picture references also get a widgetSourcePath.
        return dbExecutor.query("SELECT FID, FUID, FREFTOID, FFULLPATH, FREFTYPE FROM " +
        		"T_ABI_Pub_Dsb_Ref WHERE FPUBLISHID=?", new Object[] { publishId }, 
        		new ResultHandler<List<ReferenceMap>>() {

            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                	ReferenceMap refItem = new ReferenceMap();
                	refItem.put("id", rs.getString("FID"));
                    refItem.setUid(rs.getString("FUID"));
                    // JDBC matches column labels without regard to case, so "FFullPath" reads the
                    // FFULLPATH column selected above.
                    refItem.setRefToFullPath(rs.getString("FFullPath"));
                    refItem.setRefType(rs.getString("FRefType"));
                    // The stored type is lowercased and looked up by constant name. A type with no
                    // matching RefTypeEnum constant throws IllegalArgumentException, and a null
                    // type throws NullPointerException, which ends the whole listing.
                    RefTypeEnum refEnum = RefTypeEnum.valueOf(rs.getString("FRefType").toLowerCase());
                    // Only picture references get a widgetSourcePath, derived from the stored full
                    // path by DashboardModelUtil.
                    if (RefTypeEnum.picture == refEnum) {
                        String widgetSourcePath = DashboardModelUtil.parseFullPath(rs.getString("FFullPath"), refEnum);
                        refItem.put("widgetSourcePath", widgetSourcePath);
                    }
                    refItem.setRefToId(rs.getString("FRefToId"));
                    refItem.put("FID", rs.getString("FID"));
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }
    
    /**
     * 获取指定已发布的驾驶舱涉及的外部引用列表，包括主题和报表引用。
     * @param publishId 指定已发布的驾驶舱
     * @return 引用项列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<ReferenceMap> getRefListForEditDsb(String publishId)
            throws AbstractIntegratedException, SQLException {
        // Runs the same query as getRefList but builds each entry with getReferenceMap. So every
        // entry gets new random outerRefKey and fileKey values and a "FUID" entry in place of
        // "FID".
        return dbExecutor.query("SELECT FID, FUID, FREFTOID, FFULLPATH, FREFTYPE FROM " +
                "T_ABI_Pub_Dsb_Ref WHERE FPUBLISHID=?", new Object[] { publishId }, 
                new ResultHandler<List<ReferenceMap>>() {

            @Override
            public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
                List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
                while (rs.next()) {
                    ReferenceMap refItem = getReferenceMap(rs);
                    refItems.add(refItem);
                }
                return refItems;
            }
        });
    }
    /**
     * 获取引用的ReferenceMap
     * @param publishId dashboardid
     * @param uid mapid
     * @param userRef 是否为用户引用
     * @return ReferenceMap
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public ReferenceMap getRefMapForEditDsb(String publishId, String uid, boolean userRef)
            throws AbstractIntegratedException, SQLException {
       // By default this reads the shared reference table. When userRef is true, it reads the
       // per-user table, which has the same columns.
       String sql = "SELECT FID, FUID, FREFTOID, FFULLPATH, FREFTYPE FROM " +
                "T_ABI_Pub_Dsb_Ref WHERE FPUBLISHID=? AND FUID=?";
        if (userRef) {
        	sql = "SELECT FID, FUID, FREFTOID, FFULLPATH, FREFTYPE FROM " +
            "T_ABI_Pub_Dsb_Ref_u WHERE FPUBLISHID=? AND FUID=?";
        }
        return dbExecutor.query(sql, new Object[] { publishId,uid }, 
                new ResultHandler<ReferenceMap>() {

            @Override
            public ReferenceMap handle(ResultSet rs) throws SQLException {
                ReferenceMap refMap = null;
                // The loop keeps the last matching row and returns null when none match. With no
                // ORDER BY, which of several rows for the same publish id and uid comes last is up
                // to the database.
                while (rs.next()) {
                    refMap = getReferenceMap(rs);
                }
                return refMap;
            }
        });
    }
    /**
     * 获取refMap
     * @param rs 结果集
     * @return refMap
     * @throws SQLException
     */
    private ReferenceMap getReferenceMap(ResultSet rs) throws SQLException {
        // Builds one map from the current row without moving the cursor. The caller must already
        // have positioned it with rs.next().
        ReferenceMap refMap = new ReferenceMap();
        refMap.put("id", rs.getString("FID"));
        // A new random key on each call, so reading the same row twice gives different outerRefKey
        // values.
        refMap.put("outerRefKey", UUID.randomUUID().toString());
        refMap.setUid(rs.getString("FUID"));
        refMap.setRefToFullPath(rs.getString("FFullPath"));
        refMap.setRefType(rs.getString("FRefType"));
        // Same lookup as in getRefList: an unmatched or null FREFTYPE throws and aborts the
        // caller's loop.
        RefTypeEnum refEnum = RefTypeEnum.valueOf(rs.getString("FRefType").toLowerCase());
        if (RefTypeEnum.picture == refEnum) {
            String widgetSourcePath = DashboardModelUtil.parseFullPath(rs.getString("FFullPath"), refEnum);
            refMap.put("widgetSourcePath", widgetSourcePath);
        }
        refMap.setRefToId(rs.getString("FRefToId"));
        refMap.put("FUID", rs.getString("FUID"));
        // fileKey is random in the same way, so it is never the same across two reads of one row.
        refMap.setFileKey(UUID.randomUUID().toString());
        return refMap;
    }
    
    /**
     * 获取指定已发布的驾驶舱涉及的指定主题或报表。
     * @param publishId 指定已发布的驾驶舱ID
     * @param uid 指定引用的ID
     * @return 获取到的主题对象或报表文件的字节数组
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public byte[] loadRefContent(final String publishId, final String uid)
            throws AbstractIntegratedException, SQLException {
        // Returns the joined chunks that saveRefContent wrote for this uid, or null when there are
        // none.
        return readBlock("SELECT FCONTENT FROM T_ABI_Pub_Dsb_Ref_Cont WHERE FPUBLISHID=? AND FREFUID=?"
                + " ORDER BY FCONTENTINDEX ASC", new Object[] { publishId, uid });
    }
    
    public byte[] selectRefContentUser(String userId, String publishId, String uid)
            throws AbstractIntegratedException, SQLException {
        // Reads the per-user content rows written by saveRefContentUser, filtered on publish id,
        // uid and user. Returns null when no row matches.
        return readBlock("SELECT FCONTENT FROM T_ABI_Pub_Dsb_Ref_Cont_u WHERE FPUBLISHID=? AND FREFUID=?"
                + " AND FUSERID=? ORDER BY FCONTENTINDEX ASC", new Object[] { publishId, uid, userId });
    }
    /**
     * 从数据库中读取数据。
     * @param sql 构建的SQL语句。
     * @param params SQL语句中使用到的参数。
     * @return 符合条件的所有数据。
     * @throws SQLException 如果数据库相关操作发生异常，则抛出此异常。
     * @throws AbstractIntegratedException 如果数据库相关执行抛出异常，则产生此异常。
     */
    private byte[] readBlock(String sql, Object[] params)
            throws AbstractIntegratedException, SQLException{
        // Shared reader for every chunked table. The sql must select an FCONTENT column and order
        // by the chunk index, because bytes are appended in the order the rows arrive.
        return dbExecutor.query(sql,
                params, new ResultHandler<byte[]>() {

            @Override
            public byte[] handle(ResultSet rs) throws SQLException {
                // With no rows at all the result is null, not an empty array, and callers use this
                // to tell missing content apart from stored content.
                if (rs.next()) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    do {
                        try {
                            // OutputStream.write declares IOException, so it is caught and logged.
                            // The loop then goes on to the next chunk.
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
    
    /**
     * 删除指定的驾驶舱模型中的引用相关信息。
     * @param publishId 已发布的驾驶舱编号。
     * @param uid 需要删除的引用编号。
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deleteRefAndContent(String publishId, String uid) 
            throws AbstractIntegratedException, SQLException {
        // Removes the reference row first and then all of its content chunks, as two separate
        // statements.
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref WHERE FPUBLISHID=? AND FUID=?", 
                new Object[]{publishId, uid});
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref_Cont WHERE FPUBLISHID=? AND FREFUID=?", 
                new Object[]{publishId, uid});
    }
    
    public void deleteRefContentUser(String userId, String publishId, String uid) 
            throws AbstractIntegratedException, SQLException {
        // Removes only the per-user content chunks for one user, publish and uid. Per-user
        // reference rows stay.
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref_Cont_u WHERE FPUBLISHID=? AND FREFUID=?"
                + " AND FUSERID=?", 
                new Object[]{publishId, uid, userId});
    }
    
    public void saveRefContentUser(final String userId, final String publishId, 
            final ReferenceMap refItem, final byte[] refContentBytes)
                    throws AbstractIntegratedException, SQLException {
        // refContentBytes must not be null. An empty array writes nothing.
        int length = refContentBytes.length;
        if (length > 0) {
            // 根据要存储数据的总量，计算数据将要被存入的数据库表行数
            int count = length % BLOB_SIZE == 0 ? 
                    length / BLOB_SIZE : length / BLOB_SIZE + 1;
            int contentSize = 0;
            int offset = 0;
            List<Object[]> params = new ArrayList<Object[]>(count);
            for (int i = 0; i < count; i++) {
                Object[] param = new Object[6];
                // The last chunk gets the remainder, and all earlier chunks are full.
                contentSize = length - i * BLOB_SIZE > BLOB_SIZE ? 
                        BLOB_SIZE : length - i * BLOB_SIZE;
                
                // 生成主键，设置数据编号。并且将此数据块加入批量写入参数。
                String fId = dbExecutor.genStringId("T_ABI_Pub_Dsb_Ref_Cont_u");
                param[0] = fId;
                param[1] = userId;
                param[2] = publishId;
                // Only the uid is read from refItem. Nothing else in the map is stored.
                param[3] = refItem.getUid();
                param[4] = i;
                param[5] = dbExecutor.createSqlParameterBytes(
                        refContentBytes, offset, contentSize);
                offset += contentSize;
                params.add(param);
            }
            // Rows already stored for this user, publish and uid are not replaced.
            // deleteRefContentUser clears them first.
            dbExecutor.executeBatch("INSERT INTO T_ABI_Pub_Dsb_Ref_Cont_u (FID, FUSERID, "
                    + "FPUBLISHID, FREFUID, FCONTENTINDEX, FCONTENT) "
                    + "VALUES(?, ?, ?, ?, ?, ?)", params);
        }
    }
    
    /**
     * 更新已发布的驾驶舱模型内容。
     * @param publishId 已发布的驾驶舱编号。
     * @param model 更新后的驾驶舱模型。
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws PersistentModelParseException
     * @throws EncryptedLicenseCheckException 
     */
    public void updatePublishedDsbContent(
            String publishId, DashboardModel model) 
            throws AbstractIntegratedException, SQLException, PersistentModelParseException, EncryptedLicenseCheckException {
    	// The stored content must be read before the delete below, because it is passed to the
    	// serializer as the original-stream argument. The load that saveDsbModelContent runs after
    	// the delete finds no rows and gets null.
    	InputStream dsbStream = loadDsbModelContentStream(publishId);
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Content WHERE FPUBLISHID=?", 
                new Object[]{publishId});
        saveDsbModelContent(publishId, model,dsbStream);
    }

    /**
     * 删除指定的驾驶舱模型中的Content及引用相关信息。
     * @param publishId 已发布的驾驶舱编号。
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deletePublishedByPublishId(String publishId) 
            throws AbstractIntegratedException, SQLException {
        // Removes the model chunks and the shared reference rows. Reference content and all
        // per-user tables are left for deletePublishedSchemaContent and deleteOuterRefOfUser.
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Content WHERE FPUBLISHID=?", 
                new Object[]{publishId});
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref WHERE FPUBLISHID=?", 
                new Object[]{publishId});
    }
    
    /**
     * 删除指定的驾驶舱模型中的引用内容及用户引用内容。
     * @param publishId 已发布的驾驶舱编号。
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deletePublishedSchemaContent(String publishId) 
            throws AbstractIntegratedException, SQLException {
        // Removes shared and per-user reference content for the publish. Reference rows in
        // T_ABI_Pub_Dsb_Ref and T_ABI_Pub_Dsb_Ref_u are kept.
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref_Cont WHERE FPUBLISHID=?", 
                new Object[]{publishId});
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref_Cont_u WHERE FPUBLISHID=?", 
                new Object[]{publishId});
    }
    
    /**
     * 删除指定的驾驶舱模型中的Content及引用内容。
     * @param publishId 已发布的驾驶舱编号。
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void overwriteDeletePublishedContentByPublishId(String publishId) 
            throws AbstractIntegratedException, SQLException {
        // Removes the model chunks and the shared reference content. The reference rows and all
        // per-user data are kept.
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Content WHERE FPUBLISHID=?", 
                new Object[]{publishId});
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref_Cont WHERE FPUBLISHID=?", 
                new Object[]{publishId});
    }

    /**
     * 获取指定的驾驶舱模型中具有指定的引用标识的引用项主键。
     * @param publishId 已发布的驾驶舱编号。
     * @param refUid 指定的引用标识。
     * @return 引用表中引用项的主键。
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public String getRefPK(final String publishId, final String refUid)
            throws AbstractIntegratedException, SQLException {
        // Returns the key of the first matching row, or null. The other selected columns are not
        // read.
        return dbExecutor.query("SELECT FID, FUID, FREFTOID, "
                + "FFULLPATH, FREFTYPE FROM " +
                "T_ABI_Pub_Dsb_Ref WHERE FPUBLISHID=? AND FUID=?", 
                new Object[] { publishId, refUid }, 
                new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getString("FID");
                }
                return null;
            }
        });
    }
    
    /**
     * 获取指定已发布的驾驶舱中的引用项主键。
     * @param publishId 已发布的驾驶舱编号。
     * @return 引用表中引用项的主键列表。
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<String> getRefPKList(final String publishId)
            throws AbstractIntegratedException, SQLException {
        // Collects only the FID of each shared reference of the publish. The list is empty, not
        // null, when there are none.
        return dbExecutor.query("SELECT FID, FUID, FREFTOID, FFULLPATH, FREFTYPE FROM " +
                    "T_ABI_Pub_Dsb_Ref WHERE FPUBLISHID=?", new Object[] { publishId }, 
                new ResultHandler<List<String>>() {

            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> refPKs = new ArrayList<String>(10);
                while (rs.next()) {
                    refPKs.add(rs.getString("FID"));
                }
                return refPKs;
            }
        });
    }
    
    /**
     * 更新数据库中驾驶舱模型中引用相关信息。
     * @param ref
     * @throws SQLException 
     * @throws AbstractIntegratedException 
     */
    public void updateRef(ReferenceMap ref) throws SQLException, AbstractIntegratedException {
        Object[] param = new Object[4];
        // Applies the same single-space rule as saveRefInfo. A non-blank refToId clears the path
        // to " ", and a blank one stores the path with " " as the id. FREFTYPE is never changed.
        param[0] = StringUtils.isNotBlank(ref.getRefToId()) ? ref.getRefToId() : " ";
        param[1] = StringUtils.isNotBlank(ref.getRefToId()) ? " " : ref.getRefToFullPath();
        param[2] = ref.getUid();
        // The publish id comes from the map entry "publishId", which loadRefList and the
        // loadRefListBy methods fill in. If it is missing, the WHERE compares FPUBLISHID with
        // NULL, which matches no row, so nothing is updated.
        param[3] = ref.get("publishId");
        dbExecutor.execute("UPDATE T_ABI_Pub_Dsb_REF SET FREFTOID = ?, FFULLPATH = ? " +
                "WHERE FUID = ? AND FPUBLISHID = ?", param);
    }
    /**
     * 更新数据库中外部引用，往数据库更新内部引用信息
     * @param mapId 
     * @param fId 引用主键
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    public void updateOutSideRef(String mapId, String fId) throws SQLException, AbstractIntegratedException {
        // Points one reference, selected by its key, at mapId and sets FFullPath to SQL NULL, not
        // the single-space marker. loadRefList then skips that row through its IS NOT NULL check.
        Object[] param = new Object[3];
        param[0] = mapId;
        param[1] = null;
        param[2] = fId;
        dbExecutor.execute("UPDATE T_ABI_Pub_Dsb_REF SET FRefToId = ?, " +
                "FFullPath = ? WHERE FId = ?", param);
    }
    /**
     * 加载数据库中userId发布的所有驾驶舱中带路径且非Map类型的引用
     * @param userId 用户标识
     * @return List 引用MAP列表
     * @throws SQLException, AbstractIntegratedException
     */
    public List<ReferenceMap> loadRefList(String userId) throws
    		AbstractIntegratedException, SQLException {
    	// The join brings in the owner column so rows can be filtered by user. The WHERE on
    	// FOWNERID drops rows that have no matching publish row. Rows whose path is NULL or the
    	// single-space marker are left out, as are rows whose type equals the refType field.
    	return dbExecutor.query("SELECT DSBREF.FID, FPUBLISHID, FUID, FREFTOID, FFULLPATH, FREFTYPE " +
    			"FROM T_ABI_PUB_DSB_REF DSBREF LEFT JOIN T_ABI_PUBLISH PUB " +
    			"ON DSBREF.FPUBLISHID=PUB.FID " +
    			"WHERE FOWNERID=? AND DSBREF.FFULLPATH IS NOT NULL AND " +
    			"DSBREF.FFULLPATH !=' ' AND DSBREF.FREFTYPE != ?", new Object[] { userId, refType}, 
    			new ResultHandler<List<ReferenceMap>>() {
    		
	    	@Override
	        public List<ReferenceMap> handle(ResultSet rs) throws SQLException {
	            List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
	            while (rs.next()) {
	            	// These maps carry no "id" or fileKey entries, only uid, path, type, target id
	            	// and "publishId".
	            	ReferenceMap refItem = new ReferenceMap();
	                refItem.setUid(rs.getString("FUID"));
	                refItem.setRefToFullPath(rs.getString("FFullPath"));
	                refItem.setRefType(rs.getString("FRefType"));
	                refItem.setRefToId(rs.getString("FRefToId"));
	                refItem.put("publishId", rs.getString("FPUBLISHID"));
	                refItems.add(refItem);
	            }
	            return refItems;
	        }
    	});
    }
    /**
     * 获取dsb中所有主题的id
     * @param dsbId dashboard的id
     * @return List 引用id列表
     * @throws SQLException, AbstractIntegratedException
     */
    public List<String> getDsbRelativeIdForExport(String dsbId) throws
    		SQLException, AbstractIntegratedException {
    	// The enum constant name "subject" is the FREFTYPE value compared against in the query.
    	String refType = RefTypeEnum.subject.name();
    	// DISTINCT means a subject referenced from several publishes sharing the same FTAGID
    	// appears only once.
    	String sql = "SELECT DISTINCT DSBREF.FREFTOID " +
    			"FROM " +
    			"T_ABI_PUB_DSB_REF DSBREF " +
    			"LEFT JOIN T_ABI_PUBLISH PUB " +
    			"ON DSBREF.FPUBLISHID = PUB.FID " +
    			"WHERE PUB.FTAGID = ? AND DSBREF.FREFTYPE = ?";
    	Object[] param = { dsbId, refType };
    	return dbExecutor.query(sql, param, new ResultHandler<List<String>>(){
    		@Override
    		public List<String> handle(ResultSet rs) throws SQLException {
    			List<String> refToId = new ArrayList<String>(10);
    			while (rs.next()) {
    	            refToId.add(rs.getString("FREFTOID"));
    	        }
   	            return refToId;
    		}
    	});
    }
    /**
     * 获取图片在数据库中被引用的次数
     * @param imageFileName 图片名称
     * @return int 相同图片的数据库中的个数
     * @throws SQLException, AbstractIntegratedException
     */
    public int getRefTimeOfImage(String imageFileName) throws 
    		AbstractIntegratedException, SQLException {
    	// Counts matching shared reference rows by walking the result set. The image name is
    	// compared with FRefToId, and per-user references are not counted.
    	String sql = "SELECT FID FROM T_ABI_PUB_DSB_REF WHERE FRefToId = ?";
    	Object[] param = new Object[] {imageFileName};
    	return dbExecutor.query(sql, param, new ResultHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				// Returns 0 when no row matches.
				int refTimes = 0;
				while (rs.next()) {
					refTimes++;
				}
				return refTimes;
			}
    	});
    }
    
    public List<ReferenceMap> loadRefListByRefToId(String refToId, String refType, String userId) throws 
    		AbstractIntegratedException, SQLException {
    	// refType is compared with LIKE, so a caller may pass a pattern with % or _. A plain value
    	// acts as equality. The owner filter drops rows whose publish row is missing.
    	String sql = "SELECT R.FID, FUID,FRefToId,FFullPath,FRefType,FPublishId " +
    			"FROM T_ABI_PUB_DSB_REF R left join T_ABI_PUBLISH B " +
    			"ON R.FPUBLISHID = B.FID " +
    			"WHERE R.FREFTOID = ? AND R.FREFTYPE LIKE ? AND B.FOWNERID = ?";
    	Object[] param = new Object[] { refToId, refType, userId };
    	return dbExecutor.query(sql, param, new ResultHandler<List<ReferenceMap>>() {

			@Override
			public List<ReferenceMap> handle(ResultSet rs)
					throws SQLException {
				List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
	            while (rs.next()) {
	            	ReferenceMap refItem = new ReferenceMap();
	            	// A new random fileKey is made for each row, and FID is stored under "id".
	            	String fileKey = UUID.randomUUID().toString();
	            	refItem.put("id", rs.getString("FID"));
	                refItem.setUid(rs.getString("FUID"));
	                refItem.setRefToFullPath(rs.getString("FFullPath"));
	                refItem.setRefType(rs.getString("FRefType"));
	                refItem.setRefToId(rs.getString("FRefToId"));
	                refItem.put("publishId", rs.getString("FPublishId"));
	                refItem.setFileKey(fileKey);
	                refItems.add(refItem);
	            }
	            return refItems;
			}
    		
    	});
    }
    /**
     * load所有符合条件的引用ReferenceMap
     * @param refToId 引用标识
     * @param refType 引用类型
     * @return List 符合条件的引用ReferenceMap
     * @throws SQLException, AbstractIntegratedException
     */
    public List<ReferenceMap> loadRefListByRefToId(String refToId, String refType) throws 
			AbstractIntegratedException, SQLException {
		// Same as the overload above but with no owner filter. Because B is not used in the WHERE,
		// rows without a matching publish row are still returned.
		String sql = "SELECT R.FID, FUID,FRefToId,FFullPath,FRefType,FPublishId " +
				"FROM T_ABI_PUB_DSB_REF R left join T_ABI_PUBLISH B " +
				"ON R.FPUBLISHID = B.FID " +
				"WHERE R.FREFTOID = ? AND R.FREFTYPE LIKE ?";
		Object[] param = new Object[] { refToId, refType };
		return dbExecutor.query(sql, param, new ResultHandler<List<ReferenceMap>>() {

			@Override
			public List<ReferenceMap> handle(ResultSet rs)
					throws SQLException {
				List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
				while (rs.next()) {
					ReferenceMap refItem = new ReferenceMap();
					// Each row again gets its own random fileKey.
					String fileKey = UUID.randomUUID().toString();
					refItem.put("id", rs.getString("FID"));
					refItem.setUid(rs.getString("FUID"));
					refItem.setRefToFullPath(rs.getString("FFullPath"));
					refItem.setRefType(rs.getString("FRefType"));
					refItem.setRefToId(rs.getString("FRefToId"));
					refItem.put("publishId", rs.getString("FPublishId"));
					refItem.setFileKey(fileKey);
					refItems.add(refItem);
				}
				return refItems;
			}

		});
	}
    /**
     * 加载所有符合条件的引用保存为List
     * @param fullPath 文件路径
     * @param refType 引用类型
     * @param userId 用户标识
     * @return List 符合条件的引用MAP
     * @throws SQLException, AbstractIntegratedException
     */
    public List<ReferenceMap> loadRefListByFullPath(String fullPath, String refType, String userId) throws
    		AbstractIntegratedException, SQLException {
    	// Matches on the stored full path with a LIKE type pattern and an owner filter. FID is not
    	// selected, so the maps have no "id" entry.
    	String sql = "SELECT FUID,FRefToId,FFullPath,FRefType,FPublishId " +
    			"FROM T_ABI_PUB_DSB_REF R left join T_ABI_PUBLISH B " +
    			"ON R.FPUBLISHID = B.FID " +
    			"WHERE R.FFULLPATH = ? AND R.FREFTYPE LIKE ? AND B.FOWNERID = ?";
    	Object[] param = new Object[] { fullPath, refType, userId };
    	return dbExecutor.query(sql, param, new ResultHandler<List<ReferenceMap>>() {

			@Override
			public List<ReferenceMap> handle(ResultSet rs)
					throws SQLException {
				List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
	            while (rs.next()) {
	            	ReferenceMap refItem = new ReferenceMap();
	            	// A random fileKey is made for each row, as in loadRefListByRefToId.
	            	String fileKey = UUID.randomUUID().toString();
	                refItem.setUid(rs.getString("FUID"));
	                refItem.setRefToFullPath(rs.getString("FFullPath"));
	                refItem.setRefType(rs.getString("FRefType"));
	                refItem.setRefToId(rs.getString("FRefToId"));
	                refItem.put("publishId", rs.getString("FPublishId"));
	                refItem.setFileKey(fileKey);
	                refItems.add(refItem);
	            }
	            return refItems;
			}
    		
    	});
    }
    /**
     * 加载所有符合条件的ReferenceMap，不限用户
     * @param fullPath 文件路径
     * @param refType 引用类型
     * @return List 符合条件的ReferenceMap
     * @throws SQLException, AbstractIntegratedException
     */
    public List<ReferenceMap> loadRefListByFullPath(String fullPath, String refType) throws
			AbstractIntegratedException, SQLException {
		// Same as the overload above with no owner filter, so references from every publish that
		// use this path are returned.
		String sql = "SELECT FUID,FRefToId,FFullPath,FRefType,FPublishId " +
				"FROM T_ABI_PUB_DSB_REF R left join T_ABI_PUBLISH B " +
				"ON R.FPUBLISHID = B.FID " +
				"WHERE R.FFULLPATH = ? AND R.FREFTYPE LIKE ?";
		Object[] param = new Object[] { fullPath, refType };
		return dbExecutor.query(sql, param, new ResultHandler<List<ReferenceMap>>() {

			@Override
			public List<ReferenceMap> handle(ResultSet rs)
					throws SQLException {
				List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
				while (rs.next()) {
					ReferenceMap refItem = new ReferenceMap();
					String fileKey = UUID.randomUUID().toString();
					refItem.setUid(rs.getString("FUID"));
					refItem.setRefToFullPath(rs.getString("FFullPath"));
					refItem.setRefType(rs.getString("FRefType"));
					refItem.setRefToId(rs.getString("FRefToId"));
					refItem.put("publishId", rs.getString("FPublishId"));
					refItem.setFileKey(fileKey);
					refItems.add(refItem);
				}
				return refItems;
			}

		});
	}
    /**
     * 通过主键来删除引用
     * @param id
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deleteRefById(String id) 
            throws AbstractIntegratedException, SQLException {
        // Deletes one shared reference row by its key. Content chunks keyed by its uid in
        // T_ABI_Pub_Dsb_Ref_Cont are not touched.
        dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref WHERE FID=?", 
                new Object[]{id});
    }
    
    /**
     * 是否存在引用信息
     * @param refUid 引用标识
     * @param publishId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public boolean isExistRefInfo(String refUid, String publishId) 
    		throws AbstractIntegratedException, SQLException {
    	List<Object> params = new ArrayList<Object>();
    	params.add(refUid);
    	params.add(publishId);
    	// Returns true as soon as one row exists for the uid and publish pair, and false when none
    	// does.
    	return dbExecutor.query("SELECT 1 FROM T_ABI_Pub_Dsb_Ref " +
    			"WHERE FUID = ? AND FPUBLISHID = ?", params.toArray(), 
    			new ResultHandler<Boolean>() {
    		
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
     * 加载所有外部引用
     * @param fId 发布标识
     * @return List 外部引用
     * @throws SQLException, AbstractIntegratedException
     */
    public List<OutsideReference> loadSchemaRef(final String fId) throws
    		AbstractIntegratedException, SQLException {
    	// Maps each shared reference of the publish to an OutsideReference with uid, target id,
    	// path and type. The row key is not carried over.
    	String sql = "SELECT FUID,FRefToId,FFullPath,FRefType " +
    			"FROM T_ABI_PUB_DSB_REF WHERE FPublishId = ?";
    	Object[] param = new Object[] { fId };
    	return dbExecutor.query(sql, param, new ResultHandler<List<OutsideReference>>() {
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
    public List<OutsideReference> loadSchemaRefOfUser(final String fId) throws
    		AbstractIntegratedException, SQLException {
    	// Same mapping as loadSchemaRef, read from the per-user table.
    	return dbExecutor.query("SELECT FUID,FREFTOID,FFULLPATH,FREFTYPE" +
    			" FROM T_ABI_Pub_Dsb_Ref_u WHERE FPUBLISHID = ?", new Object[] {fId}, new ResultHandler<List<OutsideReference>>() {

    		@Override
    		public List<OutsideReference> handle(ResultSet rs) throws SQLException {
    			List<OutsideReference> list = new ArrayList<OutsideReference>(10);
    			while (rs.next()) {
    				OutsideReference outsideRef = new OutsideReference();
    				outsideRef.setRefToId(rs.getString("FREFTOID"));
    				outsideRef.setRefToFullPath(rs.getString("FFULLPATH"));
    				outsideRef.setRefType(rs.getString("FREFTYPE"));
    				outsideRef.setUid(rs.getString("FUID"));
    				list.add(outsideRef);
    			}
    			return list;
    		}
    	});
    }
    /**
     * 删除数据库外部引用信息
     * @param fId 发布标识
     * @throws SQLException, AbstractIntegratedException
     */
    public void deleteOuterRef(String fId) throws
    		AbstractIntegratedException, SQLException {
    	// Deletes every shared reference row of the publish. Their content chunks stay in
    	// T_ABI_Pub_Dsb_Ref_Cont.
    	String sql = "DELETE FROM T_ABI_PUB_DSB_REF WHERE FPublishId = ?";
    	Object[] param = new Object[] { fId };
    	dbExecutor.execute(sql, param);
    }
    public void deleteOuterRefOfUser(String fId) throws
    		AbstractIntegratedException, SQLException {
    	// Deletes every per-user reference row of the publish.
    	dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref_u WHERE FPUBLISHID = ?", new Object[] {fId});
    }
    public void deleteOuterRefOfUser(String publishId, String uid) 
            throws AbstractIntegratedException, SQLException {
    	// Deletes one per-user reference row, selected by publish id and uid.
    	dbExecutor.execute("DELETE FROM T_ABI_Pub_Dsb_Ref_u WHERE FPUBLISHID=? AND FUID=?",
    			new Object[]{publishId, uid});
    }
    
    /**
     * 根据file路径加载refList
     * @param fullPath file路径
     * @param refType 引用类型
     * @return List 符合条件的FId列表
     * @throws SQLException, AbstractIntegratedException
     */
    public List<String> loadRefListByFullPathWidthoutUserId(String fullPath, String refType) 
    		throws AbstractIntegratedException, SQLException {
    	// Matches only rows whose FRefToId is the single-space marker, which the save methods
    	// write when a reference has just a path. The type must match exactly, not as a LIKE
    	// pattern.
    	String sql = "SELECT FId,FUID,FRefToId,FFullPath,FRefType " +
    			"FROM T_ABI_PUB_DSB_REF WHERE FFullPath = ? AND " +
    			"FRefToId =' ' AND FRefType = ?";
    	Object[] param = new Object[] {fullPath,refType};
    	return dbExecutor.query(sql, param, new ResultHandler<List<String>>() {

			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> refIds = new ArrayList<String>(10);
				while (rs.next()) {
					// Only the keys are collected, and they are meant for updateRefToIdByRefId or
					// updateRefFullPathByRefId.
					refIds.add(rs.getString("FId"));
				}
				return refIds;
			}
		});
    }
    public void updateRefToIdByRefId(String fId, String mapId) throws 
    		SQLException, AbstractIntegratedException {
    	// Does the same as updateOutSideRef with the arguments in reverse order: the key comes
    	// first, then the new target id, and FFullPath is set to SQL NULL.
    	Object[] param = new Object[3];
    	param[0] = mapId;
    	param[1] = null;
    	param[2] = fId;
    	dbExecutor.execute("UPDATE T_ABI_PUB_DSB_REF " +
    			"SET FRefToId = ?, FFullPath = ? WHERE FId = ?", param);
    }
    /**
     * 根据refToId和refType找refList
     * @param refToId 引用标识
     * @param refType 引用类型
     * @return List 符合条件的FId
     * @throws SQLException, AbstractIntegratedException
     */
    public List<String> loadRefListByRefToIdAndRefType(String refToId, String refType) throws
    		AbstractIntegratedException, SQLException {
    	// Exact equality on both target id and type. Returns an empty list when nothing matches.
    	String sql = "SELECT FId, FUID,FRefToId,FFullPath,FRefType " +
    			"FROM T_ABI_PUB_DSB_REF WHERE FRefToId = ? AND FRefType = ?";
    	Object[] param = new Object[] {refToId, refType};
    	return dbExecutor.query(sql, param, new ResultHandler<List<String>>() {

			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> refIds = new ArrayList<String>(10);
				while (rs.next()) {
					refIds.add(rs.getString("FId"));
				}
				return refIds;
			}
    		
    	});
    }
    public void updateRefFullPathByRefId(String fId, String mapPath) throws SQLException, AbstractIntegratedException {
    	// The reverse of updateRefToIdByRefId. It resets FRefToId to the single-space marker and
    	// stores the path, the same layout saveRefInfo writes for a reference with a blank target
    	// id.
    	Object[] param = new Object[3];
    	param[0] = " ";
    	param[1] = mapPath;
    	param[2] = fId;
    	dbExecutor.execute("UPDATE T_ABI_PUB_DSB_REF " +
    			"SET FRefToId = ?, FFullPath = ? WHERE FId = ?", param);
    }
}
