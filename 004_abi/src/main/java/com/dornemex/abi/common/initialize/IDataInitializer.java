/*
 * Defines what a data initializer gives DataInitializeManager: a key that fixes its version and
 * run order, and an initialize step run against one account's database. SpaceBatchInitializer
 * buffers collaboration-space insert rows and sends them to executeBatch in groups of up to 1000.
 * A caller adds rows with initializeSpace and must finish with end, which flushes the rest.
 */
package com.dornemex.abi.common.initialize;

import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.util.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据初始化器接口，由各模块实现该接口的`initialize`方法并通过`DataInitializeManager`注册，即可初始化各账套下的数据
 *
 */
public interface IDataInitializer {

    /**
     * 获取该数据初始化器对应的键，所有的键在定义的时候都需要定义其对应的版本和顺序。初始化完成之后会记录该版本，版本一致的数据初始化器不会重复执行。
     * 多个数据初始化器会按照顺序字段排序后再进行初始化操作，顺序小的数据初始化器先执行。
     *
     * @return 该数据初始化器对应的键，不能返回 null
     */
    DataInitializeKeyEnum getKey();

    /**
     * 用于初始化各账套下的数据。
     *
     * @param dbExecutor 用于执行SQL的执行器，如果需要批量新增数据，可以调用 {@link IDBExecutor#executeBatch}
     *                   进行批量的新增。
     * @throws AbstractIntegratedException 业务异常或者系统异常
     * @throws SQLException                SQL执行异常时可以直接往上抛出
     */
    void initialize(IDBExecutor dbExecutor) throws AbstractIntegratedException, SQLException;

    /**
     * 空间的批量新增方式，封装之后使用类似数据库批量新增的使用方式进行新增
     *
     */
    class SpaceBatchInitializer {
        /**
         * 空间的新增SQL语句
         */
        private static final String SPACE_INSERT_SQL = "INSERT INTO T_ABI_COLLABORATION_SPACE (FID, FNAME, FSPACETYPE, FCREATORID, FMODIFIERID) VALUES (?, ?, ?, ?, ?)";
        /**
         * 批量初始化参数
         */
        private List<Object[]> params;

        /**
         * 单次批量初始化的最大数量
         */
        private int maxBatchInitializeNum = 1000;

        /**
         * 初始化空间时所使用的执行器
         */
        private IDBExecutor initializeDBExecutor;

        /**
         * The buffer is presized to the batch limit; maxBatchInitializeNum is already 1000 here
         * because field initializers run before the constructor body.
         */
        public SpaceBatchInitializer(IDBExecutor initializeDBExecutor) {
            this.params = new ArrayList<Object[]>(maxBatchInitializeNum);
            this.initializeDBExecutor = initializeDBExecutor;
        }

        /**
         * 批量初始化空间
         *
         * @param userId
         * @param spaceType
         * @throws AbstractIntegratedException
         * @throws SQLException
         */
        public void initializeSpace(String userId, SpaceType spaceType) throws AbstractIntegratedException, SQLException {
            // Values follow SPACE_INSERT_SQL's column order: the user id fills FID, FCREATORID and
            // FMODIFIERID, the space type's name fills FNAME, and its getValue fills FSPACETYPE.
            Object[] rowData = new Object[5];
            int index = 0;
            rowData[index++] = userId;
            rowData[index++] = spaceType.name();
            rowData[index++] = spaceType.getValue();
            rowData[index++] = userId;
            rowData[index++] = userId;
            params.add(rowData);
            // Flushes exactly at the limit; for example, 2500 calls send batches at the 1000th and
            // 2000th row, and end sends the last 500.
            if (params.size() == maxBatchInitializeNum) {
                batchInitializeSpace(false);
            }
        }

        /**
         * 初始化完成之后，必须调用该方法，否则可能出现前面初始化的空间丢失的问题
         *
         * @throws SQLException
         */
        public void end() throws AbstractIntegratedException, SQLException {
            batchInitializeSpace(true);
        }

        /**
         * 初始化空间
         *
         * @throws AbstractIntegratedException
         * @throws SQLException
         */
        private void batchInitializeSpace(boolean end) throws AbstractIntegratedException, SQLException {
            // An empty buffer sends nothing, so end after an exact multiple of 1000 rows issues no
            // extra batch.
            if (CollectionUtils.isEmpty(params)) {
                return;
            }
            initializeDBExecutor.executeBatch(SPACE_INSERT_SQL, params);
            // After the final flush the buffer is dropped instead of renewed, so no rows can be
            // added after end.
            if (end) {
                params = null;
            } else {
                params = new ArrayList<Object[]>(maxBatchInitializeNum);
            }
        }
    }
}
