/*
 * Persists a workbench's WorkbenchModel as serialized XML bytes split across rows of
 * T_ABI_WB_MODEL. saveModel deletes the workbench's existing rows, serializes the model with
 * XmlUtil, and writes the bytes as ordered chunks in one batch. loadModel reads the chunks back in
 * FCONTENTIDX order, concatenates them and rebuilds the model from the root XML element. Each
 * chunk row also records the current user from UserContext and its creation time.
 */
package com.dornemex.abi.workbench.dao;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.workbench.model.WorkbenchModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class WorkbenchModelDao {
    private static final String T_ABI_WB_Model = "T_ABI_WB_MODEL"; //$NON-NLS-1$
    
    private static final String SAVE_WORKBENCH_MODEL = "INSERT INTO T_ABI_WB_Model "
            + "(FID, FWORKBENCHID, FCONTENT, FCONTENTIDX, FCREATETIME, FUSERID) VALUES (?,?,?,?,?,?)"; //$NON-NLS-1$
    
    private static final String LOAD_WORKBENCH_MODEL = "SELECT FCONTENT, FCONTENTIDX FROM T_ABI_WB_Model "
            + "WHERE FWORKBENCHID=? ORDER BY FCONTENTIDX ASC"; //$NON-NLS-1$
    
    private static final String DELETE_WORKBENCH_MODEL = "DELETE FROM T_ABI_WB_MODEL WHERE FWORKBENCHID = ?"; //$NON-NLS-1$
    
    private IDBExecutor dbExecutor;
    private UserContext userContext;
    
    public WorkbenchModelDao(IDBExecutor dbExecutor, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }
    
    public void saveModel(String workbenchId, WorkbenchModel model) throws AbstractException, SQLException {
        // Deleting first keeps old chunks from mixing with the new ones; a model smaller than
        // before would otherwise leave stale trailing chunks with higher indexes.
        deleteModel(workbenchId);
        byte[] bytes = XmlUtil.toByteArray(model.toXml());
        saveModelContent(workbenchId, bytes);
    }
    
    public void deleteModel(String workbenchId) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute(DELETE_WORKBENCH_MODEL, new Object[] { workbenchId });
    }
    
    public WorkbenchModel loadModel(String workbenchId) throws XmlParsingException, IOException, AbstractException,
            SQLException {
        byte[] bytes = loadModelContent(workbenchId);
        // No rows, or only null contents, yield an empty array, which is reported as no model
        // rather than reaching the XML parser.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        IXmlElement node = XmlUtil.loadRootElement(stream);
        WorkbenchModel model = new WorkbenchModel();
        model.fromXml(node);
        return model;
    }
    
    // stores the content in chunks of at most 32 KB, one row per chunk
    private void saveModelContent(String workbenchId, final byte[] content) throws AbstractIntegratedException,
            SQLException {
        int length = content.length;
        // An empty byte array writes no rows, so after saveModel the workbench has nothing stored
        // and loadModel returns null.
        if (length > 0) {
            final int EXT_SPLIT_LENGTH = 32 * 1024;
            // Ceiling division: e.g. 70000 bytes give 2 full chunks of 32768 plus one partial
            // chunk, so count is 3.
            int count = length % EXT_SPLIT_LENGTH == 0 ? length / EXT_SPLIT_LENGTH : length / EXT_SPLIT_LENGTH + 1;
            int i = 0, j = 0, contentSize = 0;
            ArrayList<Object[]> params = new ArrayList<Object[]>();
            for (i = 0; i < count; i++) {
                // The last chunk takes only the remainder; with 70000 bytes the sizes are 32768,
                // 32768 and 4464, starting at offsets j of 0, 32768 and 65536.
                contentSize = Math.min(length - i * EXT_SPLIT_LENGTH, EXT_SPLIT_LENGTH);
                Object[] param = new Object[6];
                param[0] = dbExecutor.genUUID();
                param[1] = workbenchId;
                param[2] = dbExecutor.createSqlParameterBytes(content, j, contentSize);
                // The chunk number goes into FCONTENTIDX, which the load query sorts on to restore
                // the byte order.
                param[3] = i;
                param[4] = new Date();
                param[5] = userContext.getUserId();
                j += contentSize;
                params.add(param);
            }
            dbExecutor.executeBatch(SAVE_WORKBENCH_MODEL, params);
        }
    }
    
    private byte[] loadModelContent(String workbenchId) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(LOAD_WORKBENCH_MODEL, new Object[] { workbenchId }, new ResultHandler<byte[]>() {
            @Override
            public byte[] handle(ResultSet rs) throws SQLException {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int iCurrentIdx = 0;
                while (rs.next()) {
                    try {
                        // Rows come sorted by index; a row whose index is below the number of
                        // chunks already appended is skipped, so for indexes 0, 0, 1 the second 0
                        // is dropped and the result holds the first 0 and the 1.
                        if (iCurrentIdx > rs.getInt("FCONTENTIDX")) { //$NON-NLS-1$
                            continue;
                        }
                        // Null content is skipped without advancing the counter.
                        if (rs.getBytes("FCONTENT") == null) { //$NON-NLS-1$
                            continue;
                        } else {
                            os.write(rs.getBytes("FCONTENT")); //$NON-NLS-1$
                        }
                        iCurrentIdx++;
                    } catch (IOException e) {
                        LogUtil.error(e.getMessage(), e);
                    }
                }
                return os.toByteArray();
            }
        });
    }
}
