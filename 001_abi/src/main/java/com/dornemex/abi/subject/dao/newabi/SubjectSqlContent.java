/*
 * Holds the SQL used by the subject and subject-directory data access code as constants with
 * positional parameters. Most statements scoped by space bind FSPACEID alongside the row id, and
 * the list queries return the newest rows first by creation time. The two statements ending in
 * WHERE or AND are prefixes that the caller completes with an IN condition on FID before binding
 * its ids.
 */
package com.dornemex.abi.subject.dao.newabi;

public class SubjectSqlContent {

    public static final String INSERT_SUBJECT =
            "INSERT INTO T_ABI_SUBJECT (FID, FSUBJECTDIRECTORYID, FNAME, FDESCRIPTION, FSPACEID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Placeholders bind name, description, directory id, modifier and modified time, then id and
     * space id; a row whose space differs from the bound one is left unchanged. Creator and
     * creation time are never rewritten.
     */
    public static final String UPDATE_SUBJECT =
            "UPDATE T_ABI_SUBJECT SET FNAME=?, FDESCRIPTION=?, FSUBJECTDIRECTORYID=?, FMODIFIERID=?, FMODIFIEDTIME=? WHERE FID=? AND FSPACEID=?";

    public static final String GET_SUBJECT_BY_ID =
            "SELECT FID, FSUBJECTDIRECTORYID, FNAME, FDESCRIPTION, FSPACEID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_SUBJECT WHERE FID=? ";

    /**
     * Filters by space and name only, so same-named subjects in different directories of one space
     * all match; getByName keeps just the first row read.
     */
    public static final String GET_SUBJECT_BY_NAME =
            "SELECT FID, FSUBJECTDIRECTORYID, FNAME, FDESCRIPTION, FSPACEID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_SUBJECT WHERE FSPACEID=? AND FNAME=?";

    /**
     * Incomplete on its own: listByIds appends the IN condition on FID and then binds the ids in
     * list order.
     */
    public static final String LIST_SUBJECT_BY_IDS =
            "SELECT FID, FSUBJECTDIRECTORYID, FNAME, FDESCRIPTION, FSPACEID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_SUBJECT WHERE ";

    public static final String LIST_SUBJECT_BY_SPACE =
            "SELECT FID, FSUBJECTDIRECTORYID, FNAME, FDESCRIPTION, FSPACEID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_SUBJECT WHERE FSPACEID=? ORDER BY FCREATETIME DESC";

    public static final String LIST_SUBJECT_BY_DIRECTORY =
            "SELECT FID, FSUBJECTDIRECTORYID, FNAME, FDESCRIPTION, FSPACEID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_SUBJECT WHERE FSPACEID=? AND FSUBJECTDIRECTORYID=? ORDER BY FCREATETIME DESC";

    public static final String DELETE_SUBJECT =
            "DELETE FROM T_ABI_SUBJECT WHERE FID=? AND FSPACEID=?";

    /**
     * The space id placeholder comes before the appended IN condition, so it must be bound first;
     * for ids a and b the parameters are space, a, b.
     */
    public static final String DELETE_SUBJECT_BY_IDS_PREFIX =
            "DELETE FROM T_ABI_SUBJECT WHERE FSPACEID=? AND ";

    public static final String CHECK_SUBJECT_NAME_EXIST_FOR_SAVE =
            "SELECT COUNT(1) FROM T_ABI_SUBJECT WHERE FSPACEID=? AND FSUBJECTDIRECTORYID=? AND FNAME=?";

    /**
     * Same as the save check but leaves out the row with the given FID, so a subject updated under
     * its unchanged name is not counted against itself.
     */
    public static final String CHECK_SUBJECT_NAME_EXIST_FOR_UPDATE =
            "SELECT COUNT(1) FROM T_ABI_SUBJECT WHERE FSPACEID=? AND FSUBJECTDIRECTORYID=? AND FNAME=? AND FID != ?";

    public static final String UPDATE_SUBJECT_MODIFY_TIME =
            "UPDATE T_ABI_SUBJECT SET FMODIFIEDTIME=? WHERE FID=?";

    public static final String EXIST_SUBJECT_BY_ID =
            "SELECT COUNT(1) FROM T_ABI_SUBJECT WHERE FID=?";

    /**
     * Matches on FID alone and rewrites space, directory and modified time together, so one
     * statement carries a subject into another space.
     */
    public static final String MOVE_SUBJECT_TO_DIRECTORY =
            "UPDATE T_ABI_SUBJECT SET FSUBJECTDIRECTORYID=?, FSPACEID=?, FMODIFIEDTIME=? WHERE FID=?";

    // ==================== SubjectDirectory 相关SQL ====================

    public static final String INSERT_DIRECTORY =
            "INSERT INTO T_ABI_SUBJECT_DIRECTORY (FID, FNAME, FSPACEID, FPARENTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    public static final String UPDATE_DIRECTORY =
            "UPDATE T_ABI_SUBJECT_DIRECTORY SET FNAME=?, FPARENTID=?, FMODIFIERID=?, FMODIFIEDTIME=? WHERE FID=? AND FSPACEID=?";

    public static final String GET_DIRECTORY_BY_ID =
            "SELECT FID, FNAME, FSPACEID, FPARENTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_SUBJECT_DIRECTORY WHERE FID=? AND FSPACEID=?";

    public static final String LIST_DIRECTORY_BY_PARENT =
            "SELECT FID, FNAME, FSPACEID, FPARENTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_SUBJECT_DIRECTORY WHERE FSPACEID=? AND FPARENTID=? ORDER BY FCREATETIME DESC";

    public static final String LIST_DIRECTORY_BY_SPACE =
            "SELECT FID, FNAME, FSPACEID, FPARENTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_SUBJECT_DIRECTORY WHERE FSPACEID=? ORDER BY FCREATETIME DESC";

    public static final String DELETE_DIRECTORY =
            "DELETE FROM T_ABI_SUBJECT_DIRECTORY WHERE FID=? AND FSPACEID=?";

    public static final String DELETE_DIRECTORY_BY_IDS_PREFIX =
            "DELETE FROM T_ABI_SUBJECT_DIRECTORY WHERE FSPACEID=? AND ";

    /**
     * Unlike the subject checks, name is bound before parent id here, and the FID exclusion is
     * always part of the statement.
     */
    public static final String CHECK_DIRECTORY_NAME_EXIST =
            "SELECT COUNT(1) FROM T_ABI_SUBJECT_DIRECTORY WHERE FSPACEID=? AND FNAME=? AND FPARENTID=? AND FID != ?";

    /**
     * Reads the subject table, not the directory table, counting subjects filed directly under one
     * directory of a space.
     */
    public static final String COUNT_SUBJECTS_BY_DIRECTORY =
            "SELECT COUNT(1) FROM T_ABI_SUBJECT WHERE FSPACEID=? AND FSUBJECTDIRECTORYID=?";
}
