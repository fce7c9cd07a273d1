/*
 * Stores and reads the bill-subscription filter of a push configuration in T_ABI_PUB_EMAIL_BILL.
 * One filter byte array is split across rows of at most 32768 bytes, numbered by FFILTERINDEX.
 * insertBill writes the chunks in one batch, and loadFilterContent joins them back in index order.
 * loadBillInfo reads the control key, and delete removes every row of a configuration, all through
 * the injected IDBExecutor.
 */
package com.dornemex.abi.publish.target.email.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.TimingPushBillPO;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 推送计划-单据订阅dao
 */
public class EmailBillDao {
    private IDBExecutor dbExecutor;

    public EmailBillDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public byte[] loadFilterContent(String configId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FCTRLKEY, FFILTER FROM T_ABI_PUB_EMAIL_BILL WHERE FCONFIGID = ? ORDER BY FFILTERINDEX ASC";

        // Rows come back ordered by FFILTERINDEX, so appending each FFILTER chunk rebuilds the
        // original bytes; null chunks are skipped, and no rows yields an empty array.
        return dbExecutor.query(sql, new Object[] { configId }, new ResultHandler<byte[]>() {
            @Override
            public byte[] handle(ResultSet rs) throws SQLException {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                while (rs.next()) {
                    try {
                        // The catch is needed because OutputStream.write(byte[]) declares
                        // IOException; a failed write is only logged and the loop goes on to the
                        // next row.
                        byte[] bytes = rs.getBytes("FFILTER");
                        if (bytes != null) {
                            os.write(bytes);
                        }
                    } catch (IOException e) {
                        LogUtil.error(e.getMessage(), e);
                    }
                }
                return os.toByteArray();
            }
        });
    }

    public void insertBill(TimingPushBillPO emailBill) throws AbstractIntegratedException, SQLException {
        String blockSql = "INSERT INTO T_ABI_PUB_EMAIL_BILL(FID, FCONFIGID, FFILTER, FFILTERINDEX, FCTRLKEY) VALUES (?,?,?,?,?)";
        byte[] blockData = emailBill.getFilterContent();
        // A null filter counts as one byte, so one row is still inserted.
        Integer length = (blockData == null ? 1 : blockData.length);
        // Chunk count rounds up: 70000 bytes gives 70000/32768 = 2 remainder 4464, so 3 rows,
        // while exactly 65536 bytes gives 2 rows.
        int count =
                (length % 32768 == 0) ? length / 32768
                        : length / 32768 + 1;

        int contentSize = 0;
        int offset = 0;
        List<Object[]> params = new ArrayList<Object[]>();
        for (int i = 0; i < count; i++) {
            Object[] param = new Object[5];
            // Every chunk is full except the last: for 70000 bytes the sizes are 32768, 32768 and
            // 4464, and offset advances by each size in turn.
            contentSize =
                    length - i * 32768 > 32768 ? 32768 : length
                            - i * 32768;
            // Each chunk row gets its own generated id, while the config id and control key repeat
            // on every row.
            param[0] = dbExecutor.genStringId("T_ABI_PUB_EMAIL_BILL");
            param[1] = emailBill.getConfigId();
            param[2] = dbExecutor.createSqlParameterBytes(blockData, offset, contentSize);
            param[3] = i;
            param[4] = emailBill.getCtrKey();
            offset += contentSize;
            params.add(param);
        }
        dbExecutor.executeBatch(blockSql, params);

    }

    public TimingPushBillPO loadBillInfo(String configId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FCTRLKEY, FFILTER FROM T_ABI_PUB_EMAIL_BILL WHERE FCONFIGID = ? ORDER BY FFILTERINDEX ASC";

        return dbExecutor.query(sql, new Object[] { configId }, new ResultHandler<TimingPushBillPO>() {
            public TimingPushBillPO handle(ResultSet rs) throws SQLException {
                TimingPushBillPO bill = new TimingPushBillPO();
                // Only the first row's FCTRLKEY is read; with no rows the returned object is empty
                // rather than null.
                if (rs.next()) {
                    bill.setCtrKey(rs.getString("FCTRLKEY"));
                }
                return bill;
            }
        });
    }

    public void delete(String configId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_PUB_EMAIL_BILL WHERE FCONFIGID=?";
        dbExecutor.execute(sql, new Object[] { configId });
    }

}
