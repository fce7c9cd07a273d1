/*
 * Stores byte content as rows of at most 32768 bytes in T_ABI_DATA_TABLE (per data table) and
 * T_ABI_TABLE_SOURCE (per table source), and rebuilds it by reading a key's rows in FCONTENTINDEX
 * order and joining their bytes. Each save first deletes every existing row for its key, so a save
 * replaces earlier content, and empty content leaves no rows at all. Data table rows carry an
 * FSOURCEID that points at a table source; the lookup, count and summary queries follow that link.
 * batchLoadTableSources rebuilds several sources in one query and parses each as XML into an
 * AbstractSource. All SQL runs through the injected IDBExecutor.
 */
package com.dornemex.abi.table.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.table.dao.IDataTableDao;
import com.dornemex.abi.table.model.SourceTableSummaryVO;
import com.dornemex.abi.table.util.BoxUtil;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataTableDaoImpl implements IDataTableDao {

    /**
     * 内容分块大小
     */
    private static final int BLOB_SIZE = 32768;

    /**
     * 数据库操作执行器
     */
    private final IDBExecutor dbExecutor;

    /**
     * The executor is the only path to the database; every method below builds SQL and parameters
     * and hands them to it.
     */
    public DataTableDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void saveDataTable(String tableId, String type, String sourceId,
        byte[] content) throws AbstractIntegratedException, SQLException {
        // 0.删除可能存在的原有数据
        String deleteSql = "DELETE FROM T_ABI_DATA_TABLE WHERE FTABLEID = ?";
        // The delete runs before the length check, so saving an empty array still clears a table's
        // old content. It also removes every old chunk, so a shorter new save leaves no trailing
        // rows from a longer earlier one. content must not be null, since content.length is read
        // right after this.
        dbExecutor.execute(deleteSql, new Object[] {tableId});
        // 1.计算分块数量
        int length = content.length;
        // 如果内容为空,则不插入数据
        if(length == 0) {
            // With no rows stored, the load methods find nothing and pass null to
            // BoxUtil.parseByteToInputStream.
            return;
        }
        // 如果整除BLOB_SIZE,则直接整除即可;否则需要+1
        int count = (length % BLOB_SIZE == 0) ? (length / BLOB_SIZE) : (length / BLOB_SIZE + 1);
        // 2.循环插入
        String insertSql = "INSERT INTO T_ABI_DATA_TABLE (" +
            "FID, FTABLEID, FTYPE, FSOURCEID, FCONTENTINDEX, FCONTENT)" +
            " VALUES (?,?,?,?,?,?)";
        // offset is the start in content of the next chunk. For 70000 bytes, count is 70000 /
        // 32768 = 2 with remainder 4464, so 3 chunks.
        int offset = 0;
        List<Object[]> params = new ArrayList<>(count);
        // One ID is generated per chunk in a single call, and the loop takes them by chunk index,
        // so the array needs at least count entries.
        String[] fIDs = dbExecutor.genStringId("T_ABI_DATA_TABLE", count);
        for(int i = 0; i < count; i++) {
            // The chunk size is the remaining length, capped at BLOB_SIZE. For 70000 bytes, i=0
            // and i=1 give 32768 each and i=2 gives 70000 - 65536 = 4464. The sizes add up to
            // length, and offset ends at length.
            int contentSize = length - i * BLOB_SIZE > BLOB_SIZE ? BLOB_SIZE : length - i * BLOB_SIZE;
            Object[] param = new Object[6];
            param[0] = fIDs[i];
            param[1] = tableId;
            param[2] = type;
            param[3] = sourceId;
            // The chunk index goes into FCONTENTINDEX, which the loaders sort by to restore the
            // byte order.
            param[4] = i;
            // The executor gets the whole array plus this chunk's start and size, not a copied
            // sub-array.
            param[5] = dbExecutor.createSqlParameterBytes(content, offset, contentSize);
            offset += contentSize;
            params.add(param);
        }
        // All chunk rows are sent to the executor as one batch, after the delete above.
        dbExecutor.executeBatch(insertSql, params);
    }

    @Override
    public InputStream loadDataTableStream(String tableId) throws AbstractIntegratedException, SQLException {
        // Sorting by FCONTENTINDEX puts the chunks back in the order saveDataTable wrote them, so
        // joining them gives the original bytes.
        String querySql = "SELECT FCONTENT FROM T_ABI_DATA_TABLE WHERE FTABLEID = ? ORDER BY FCONTENTINDEX"
            + " ASC";
        // 读取文件片段
        byte[] content = dbExecutor.query(
            querySql,
            new Object[] {tableId},
            new ResultHandler<byte[]>() {
                @Override
                public byte[] handle(ResultSet rs) throws SQLException {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    while(rs.next()) {
                        try {
                            // The catch is needed only because OutputStream.write(byte[]) declares
                            // IOException. A failure is logged and that chunk is skipped, not
                            // rethrown.
                            outputStream.write(rs.getBytes("FCONTENT"));
                        } catch(IOException e) {
                            LogUtil.error(e.getMessage(), e);
                        }
                    }
                    // No rows gives null rather than an empty array, so a missing table and a
                    // table saved with empty content look the same to callers.
                    return outputStream.size() > 0 ? outputStream.toByteArray() : null;
                }
            });
        return BoxUtil.parseByteToInputStream(content);
    }

    @Override
    public InputStream loadDataTableStreamBySource(String tableId, String sourceId)
        throws AbstractIntegratedException, SQLException {
        // Only the chunks saved with this sourceId are joined. Rows for the same table under
        // another source are left out.
        String querySql = "SELECT FCONTENT FROM T_ABI_DATA_TABLE WHERE FTABLEID = ? AND FSOURCEID = ?"
            + " ORDER BY FCONTENTINDEX ASC";
        byte[] content = dbExecutor.query(
            querySql,
            new Object[] {tableId, sourceId},
            new ResultHandler<byte[]>() {
                @Override
                public byte[] handle(ResultSet rs) throws SQLException {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    while(rs.next()) {
                        try {
                            outputStream.write(rs.getBytes("FCONTENT"));
                        } catch(IOException e) {
                            LogUtil.error(e.getMessage(), e);
                        }
                    }
                    return outputStream.size() > 0 ? outputStream.toByteArray() : null;
                }
            });
        return BoxUtil.parseByteToInputStream(content);
    }

    @Override
    public void deleteDataTable(String tableId) throws AbstractIntegratedException, SQLException {
        String deleteSql = "DELETE FROM T_ABI_DATA_TABLE WHERE FTABLEID = ?";
        // Removes every chunk of the table, whatever its FSOURCEID.
        dbExecutor.execute(deleteSql, new Object[] {tableId});
    }

    @Override
    public void deleteDataTableBySource(String tableId, String sourceId) throws AbstractIntegratedException,
        SQLException {
        // Leaves any chunks of the same table stored under another source.
        String deleteSql = "DELETE FROM T_ABI_DATA_TABLE WHERE FTABLEID = ? AND FSOURCEID = ?";
        dbExecutor.execute(deleteSql, new Object[] {tableId, sourceId});
    }

    @Override
    public List<String> findTableIdsByType(String type) throws AbstractIntegratedException, SQLException {
        // DISTINCT is needed because a table stored as several chunks has one row per chunk with
        // the same FTABLEID.
        String querySql = "SELECT DISTINCT FTABLEID FROM T_ABI_DATA_TABLE WHERE FTYPE = ?";
        return dbExecutor.query(
            querySql,
            new Object[] {type},
            new ResultHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    List<String> ids = new ArrayList<>(10);
                    while(rs.next()) {
                        ids.add(rs.getString("FTABLEID"));
                    }
                    return ids;
                }
            });
    }

    // ========== T_ABI_TABLE_SOURCE 表操作 ==========

    @Override
    public void saveTableSource(String tableSourceId, String type, byte[] content)
        throws AbstractIntegratedException, SQLException {
        // 0.删除可能存在的原有数据
        String deleteSql = "DELETE FROM T_ABI_TABLE_SOURCE WHERE FTABLESOURCEID = ?";
        // The same replace-by-delete rule as saveDataTable: an empty array clears the source, and
        // content must not be null.
        dbExecutor.execute(deleteSql, new Object[] {tableSourceId});

        // 1.计算分块数量
        int length = content.length;
        if (length == 0) {
            return;
        }
        // The same chunk count as saveDataTable, for example 65536 bytes gives exactly 2 chunks
        // with no remainder.
        int count = (length % BLOB_SIZE == 0) ? (length / BLOB_SIZE) : (length / BLOB_SIZE + 1);

        // 2.循环插入
        String insertSql = "INSERT INTO T_ABI_TABLE_SOURCE (" +
            "FID, FTABLESOURCEID, FTYPE, FCONTENTINDEX, FCONTENT)" +
            " VALUES (?,?,?,?,?)";
        int offset = 0;
        List<Object[]> params = new ArrayList<>(count);
        // IDs are keyed to this table's name and fetched together, one per chunk.
        String[] fIDs = dbExecutor.genStringId("T_ABI_TABLE_SOURCE", count);
        for(int i = 0; i < count; i++) {
            int contentSize = length - i * BLOB_SIZE > BLOB_SIZE ? BLOB_SIZE : length - i * BLOB_SIZE;
            Object[] param = new Object[5];
            param[0] = fIDs[i];
            param[1] = tableSourceId;
            param[2] = type;
            param[3] = i;
            param[4] = dbExecutor.createSqlParameterBytes(content, offset, contentSize);
            offset += contentSize;
            params.add(param);
        }
        dbExecutor.executeBatch(insertSql, params);
    }

    @Override
    public InputStream loadTableSourceStream(String tableSourceId) throws AbstractIntegratedException,
        SQLException {
        // Sorting by chunk index restores the order saveTableSource wrote.
        String querySql = "SELECT FCONTENT FROM T_ABI_TABLE_SOURCE WHERE FTABLESOURCEID = ?"
            + " ORDER BY FCONTENTINDEX ASC";
        byte[] content = dbExecutor.query(
            querySql,
            new Object[] {tableSourceId},
            new ResultHandler<byte[]>() {
                @Override
                public byte[] handle(ResultSet rs) throws SQLException {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    while(rs.next()) {
                        try {
                            outputStream.write(rs.getBytes("FCONTENT"));
                        } catch(IOException e) {
                            LogUtil.error(e.getMessage(), e);
                        }
                    }
                    return outputStream.size() > 0 ? outputStream.toByteArray() : null;
                }
            });
        // As with data tables, a source with no rows reaches BoxUtil as null.
        return BoxUtil.parseByteToInputStream(content);
    }

    @Override
    public void deleteTableSourceBySourceId(String tableSourceId) throws AbstractIntegratedException,
        SQLException {
        String deleteSql = "DELETE FROM T_ABI_TABLE_SOURCE WHERE FTABLESOURCEID = ?";
        // Deletes only the source's own chunks. Data table rows whose FSOURCEID names this source
        // are not touched.
        dbExecutor.execute(deleteSql, new Object[] {tableSourceId});
    }

    @Override
    public String findTableSourceIdByTableId(String tableId) throws AbstractIntegratedException, SQLException {
        // Reads the source link from the data table's chunk rows. DISTINCT collapses the chunks,
        // and only the first result row is used.
        String querySql = "SELECT DISTINCT FSOURCEID FROM T_ABI_DATA_TABLE WHERE FTABLEID = ?";
        return dbExecutor.query(
            querySql,
            new Object[] {tableId},
            new ResultHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws SQLException {
                    if(rs.next()) {
                        return rs.getString("FSOURCEID");
                    }
                    // null when the table has no stored chunks.
                    return null;
                }
            });
    }

    @Override
    public int countOtherTableIdsByTableSourceId(String tableSourceId, String excludeTableId)
        throws AbstractIntegratedException, SQLException {
        // Counts other data tables that still use this source. If tables A, B and C point to
        // source S and A is excluded, the result is 2. DISTINCT stops a table with several chunks
        // from being counted more than once.
        String querySql = "SELECT COUNT(DISTINCT FTABLEID) FROM T_ABI_DATA_TABLE WHERE FSOURCEID = ? AND FTABLEID <> ?";
        Integer result = dbExecutor.query(
            querySql,
            new Object[] {tableSourceId, excludeTableId},
            new ResultHandler<Integer>() {
                @Override
                public Integer handle(ResultSet rs) throws SQLException {
                    if(rs.next()) {
                        return rs.getInt(1);
                    }
                    // Without GROUP BY, COUNT gives a single row, so this fallback only covers an
                    // empty result.
                    return 0;
                }
            });
        // The handler never returns null, so unboxing into int here always gets a value.
        return result;
    }

    @Override
    public List<String> findTableSourceIdsByType(String type) throws AbstractIntegratedException, SQLException {
        // DISTINCT collapses the chunk rows of each source to one ID.
        String querySql = "SELECT DISTINCT FTABLESOURCEID FROM T_ABI_TABLE_SOURCE WHERE FTYPE = ?";
        return dbExecutor.query(
            querySql,
            new Object[] {type},
            new ResultHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    List<String> ids = new ArrayList<>(10);
                    while(rs.next()) {
                        ids.add(rs.getString("FTABLESOURCEID"));
                    }
                    return ids;
                }
            });
    }

    @Override
    public boolean existsTableSource(String tableSourceId) throws AbstractIntegratedException, SQLException {
        // Counts the source's chunk rows, so any stored chunk means it exists. A source saved with
        // empty content has none and reports false.
        String querySql = "SELECT COUNT(1) FROM T_ABI_TABLE_SOURCE WHERE FTABLESOURCEID = ?";
        return dbExecutor.query(
            querySql,
            new Object[] {tableSourceId},
            new ResultHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws SQLException {
                    if (rs.next()) {
                        return rs.getInt(1) > 0;
                    }
                    return false;
                }
            });
    }

    @Override
    public Date getLatestExtractTime(String resourceId) throws AbstractIntegratedException, SQLException {
        // Reads the file records table, not the chunk tables. MAX over no matching rows gives one
        // row holding NULL, so this returns null when the resource has no file records.
        String querySql = "SELECT MAX(FMODIFIEDTIME) FROM T_ABI_DATA_TABLE_FILE WHERE FRESOURCEID = ?";
        return dbExecutor.query(
            querySql,
            new Object[] {resourceId},
            new ResultHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws SQLException {
                    if (rs.next()) {
                        return rs.getTimestamp(1);
                    }
                    return null;
                }
            });
    }

    @Override
    public List<SourceTableSummaryVO> listSourceTableSummary(String subjectId)
        throws AbstractIntegratedException, SQLException {
        // The inner join keeps only resources that have at least one data table chunk. The left
        // join keeps them even when the linked source has no rows, and then SOURCEID and
        // SOURCETYPE are null. GROUP BY turns the many chunk rows into one row per resource and
        // source pair. It also lists FCREATETIME so the ORDER BY can use it.
        String querySql = "SELECT R.FID AS TABLEID, R.FNAME AS TABLENAME, R.FTYPE AS RESOURCETYPE, "
            + "TS.FTABLESOURCEID AS SOURCEID, TS.FTYPE AS SOURCETYPE "
            + "FROM T_ABI_RESOURCE R "
            + "INNER JOIN T_ABI_DATA_TABLE DT ON DT.FTABLEID = R.FID "
            + "LEFT JOIN T_ABI_TABLE_SOURCE TS ON TS.FTABLESOURCEID = DT.FSOURCEID "
            + "WHERE R.FSUBJECTID = ? AND R.FTYPE IN ('0','1') "
            + "GROUP BY R.FID, R.FNAME, R.FTYPE, R.FCREATETIME, TS.FTABLESOURCEID, TS.FTYPE "
            + "ORDER BY R.FCREATETIME DESC";
        return dbExecutor.query(
            querySql,
            new Object[] {subjectId},
            new ResultHandler<List<SourceTableSummaryVO>>() {
                @Override
                public List<SourceTableSummaryVO> handle(ResultSet rs) throws SQLException {
                    List<SourceTableSummaryVO> list = new ArrayList<>();
                    while (rs.next()) {
                        SourceTableSummaryVO vo = new SourceTableSummaryVO();
                        vo.setTableId(rs.getString("TABLEID"));
                        vo.setTableName(rs.getString("TABLENAME"));
                        vo.setResourceType(rs.getString("RESOURCETYPE"));
                        vo.setSourceId(rs.getString("SOURCEID"));
                        // For resources whose source did not join, fromCode receives null.
                        vo.setSourceType(SourceType.fromCode(rs.getString("SOURCETYPE")));
                        list.add(vo);
                    }
                    return list;
                }
            });
    }

    @Override
    public Map<String, AbstractSource> batchLoadTableSources(List<String> sourceIds)
        throws AbstractIntegratedException, SQLException {
        // An empty list returns early, before an IN clause with no placeholders is built.
        if (sourceIds == null || sourceIds.isEmpty()) {
            return new HashMap<>();
        }
        // 构建IN条件
        StringBuilder sb = new StringBuilder(
            "SELECT FTABLESOURCEID, FCONTENT FROM T_ABI_TABLE_SOURCE WHERE FTABLESOURCEID IN (");
        Object[] params = new Object[sourceIds.size()];
        // One placeholder per ID, comma-separated, with params in the same order. Three IDs give
        // "IN (?,?,?)".
        for (int i = 0; i < sourceIds.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
            params[i] = sourceIds.get(i);
        }
        // Sorting by chunk index within each source means the chunks of every source are appended
        // to its own stream in saved order.
        sb.append(") ORDER BY FTABLESOURCEID, FCONTENTINDEX ASC");

        // 一次查询所有源的 BLOB 分块，按 FTABLESOURCEID 分组拼接字节后解析源对象
        // key: FTABLESOURCEID -> ByteArrayOutputStream
        Map<String, ByteArrayOutputStream> streamMap = dbExecutor.query(
            sb.toString(),
            params,
            new ResultHandler<Map<String, ByteArrayOutputStream>>() {
                @Override
                public Map<String, ByteArrayOutputStream> handle(ResultSet rs) throws SQLException {
                    Map<String, ByteArrayOutputStream> map = new HashMap<>();
                    while (rs.next()) {
                        String sourceId = rs.getString("FTABLESOURCEID");
                        byte[] chunk = rs.getBytes("FCONTENT");
                        // Rows with a null ID or null content are skipped, so they add nothing to
                        // any source's bytes.
                        if (sourceId == null || chunk == null) {
                            continue;
                        }
                        // The first chunk of a source creates its stream, and later chunks append
                        // to it.
                        ByteArrayOutputStream out = map.get(sourceId);
                        if (out == null) {
                            out = new ByteArrayOutputStream();
                            map.put(sourceId, out);
                        }
                        try {
                            out.write(chunk);
                        } catch (IOException e) {
                            LogUtil.error("Failed to write source content chunk, sourceId=" + sourceId, e);
                        }
                    }
                    return map;
                }
            });

        // 解析每个源的 XML 内容为 AbstractSource 对象
        Map<String, AbstractSource> result = new HashMap<>(streamMap.size());
        // Requested IDs with no rows, and sources whose XML fails to parse, are both absent from
        // the result. Callers must expect missing keys rather than null values.
        for (Map.Entry<String, ByteArrayOutputStream> entry : streamMap.entrySet()) {
            String sourceId = entry.getKey();
            byte[] content = entry.getValue().toByteArray();
            InputStream stream = BoxUtil.parseByteToInputStream(content);
            try {
                IXmlElement sourceXml = XmlUtil.loadRootElement(stream);
                AbstractSource source = SourceFactory.instanceFromXml(sourceXml);
                result.put(sourceId, source);
            } catch (Exception e) {
                // 解析失败时跳过该源，在日志中记录警告信息
                LogUtil.warn("Failed to parse source XML for sourceId=" + sourceId + ", " + e.getMessage());
            } finally {
                // The stream is closed in finally, whether or not parsing succeeded.
                CloseUtil.close(new Closeable[] {stream});
            }
        }
        return result;
    }

}
