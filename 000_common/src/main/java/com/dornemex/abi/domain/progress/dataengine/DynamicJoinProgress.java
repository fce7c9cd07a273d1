/*
 * Records the joins of a multi-table analysis for progress display. The append methods add an
 * entry under the lock and return it, and the join's runner then updates that entry through
 * markStart, setRows and markFinished. Readers on other threads use getJoin or getJoins and see
 * the entries' volatile fields without locking.
 */
package com.dornemex.abi.domain.progress.dataengine;

import java.util.ArrayList;
import java.util.List;

/**
 * The progress of the joins of a multi-table analysis: one entry per join, in the order they are
 * planned, with the tables joined and the rows read and written.
 */
public class DynamicJoinProgress {

    /**
     * Only the synchronized methods touch this list, and getJoins hands out a copy of it.
     */
    private final List<JoinProgress> joins = new ArrayList<JoinProgress>();

    public JoinProgress appendInnerJoin(String leftTable, String rightTable, String leftTables, String rightTables) {
        return append("INNER", leftTable, rightTable, leftTables, rightTables);
    }

    public JoinProgress appendLeftJoin(String leftTable, String rightTable, String leftTables, String rightTables) {
        return append("LEFT", leftTable, rightTable, leftTables, rightTables);
    }

    public JoinProgress appendOuterJoin(String leftTable, String rightTable, String leftTables, String rightTables) {
        return append("OUTER", leftTable, rightTable, leftTables, rightTables);
    }

    /**
     * Synchronized so that joins appended from several threads keep a consistent order. The
     * returned entry is updated later without this lock.
     */
    private synchronized JoinProgress append(String joinType, String leftTable, String rightTable, String leftTables,
            String rightTables) {
        JoinProgress join = new JoinProgress(joinType, leftTable, rightTable, leftTables, rightTables);
        joins.add(join);
        return join;
    }

    /**
     * The first join of the two tables, or null.
     */
    public synchronized JoinProgress getJoin(String leftTable, String rightTable) {
        // Scans from the first entry, so when the same pair is joined twice only the earlier join
        // is found; null table names never match.
        for (JoinProgress join : joins) {
            if (join.leftTable != null && join.leftTable.equals(leftTable) && join.rightTable != null
                    && join.rightTable.equals(rightTable)) {
                return join;
            }
        }
        return null;
    }

    public synchronized List<JoinProgress> getJoins() {
        // A copy, so callers can iterate while joins are being appended; the entries themselves
        // are shared.
        return new ArrayList<JoinProgress>(joins);
    }

    /**
     * One join: not started, running (rows so far) or finished.
     */
    public static class JoinProgress {

        private final String joinType;
        private final String leftTable;
        private final String rightTable;
        private final String leftTables;
        private final String rightTables;
        /**
         * Moves from WAITING to RUNNING through markStart, then to FINISHED through markFinished.
         * volatile lets other threads read the latest value without the lock.
         */
        private volatile String state = "WAITING";
        /**
         * startTime is 0 until markStart and endTime is 0 until markFinished, so an elapsed time
         * is only meaningful after both calls.
         */
        private volatile long startTime;
        private volatile long endTime;
        private volatile long leftRows;
        private volatile long rightRows;
        private volatile long resultRows;

        JoinProgress(String joinType, String leftTable, String rightTable, String leftTables, String rightTables) {
            this.joinType = joinType;
            this.leftTable = leftTable;
            this.rightTable = rightTable;
            this.leftTables = leftTables;
            this.rightTables = rightTables;
        }

        public void markStart() {
            startTime = System.currentTimeMillis();
            // The time is written before the state, so a reader that sees RUNNING also sees the
            // start time.
            state = "RUNNING";
        }

        /**
         * Each count is a separate volatile write; the three are not written as one unit.
         */
        public void setRows(long leftRows, long rightRows, long resultRows) {
            this.leftRows = leftRows;
            this.rightRows = rightRows;
            this.resultRows = resultRows;
        }

        public void markFinished() {
            endTime = System.currentTimeMillis();
            // As in markStart, endTime is written before FINISHED, so a reader that sees FINISHED
            // also sees the end time.
            state = "FINISHED";
        }

        public String getJoinType() {
            return joinType;
        }

        public String getLeftTable() {
            return leftTable;
        }

        public String getRightTable() {
            return rightTable;
        }

        public String getLeftTables() {
            return leftTables;
        }

        public String getRightTables() {
            return rightTables;
        }

        public String getState() {
            return state;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getLeftRows() {
            return leftRows;
        }

        public long getRightRows() {
            return rightRows;
        }

        public long getResultRows() {
            return resultRows;
        }
    }
}
