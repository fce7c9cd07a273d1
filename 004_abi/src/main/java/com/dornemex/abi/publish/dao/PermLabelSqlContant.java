package com.dornemex.abi.publish.dao;

/**
 * 权限标签sql常量类
 */

public class PermLabelSqlContant {
    /**
     * insert into permission label
     */
    public static final String INSERT_PERMISSSION_LABEL = "INSERT INTO T_ABI_PUBLISH_PERM_LABEL(FID, FNAME, FCREATORID, " +
            "FCREATETIME, FSPACEID, FMODIFIERID, FMODIFYTIME) VALUES(?,?,?,?,?,?,?) ";

    /**
     * 更新权限标签名称及修改人
     */
    public static final String UPDATE_PERMISSION_LABEL = "UPDATE T_ABI_PUBLISH_PERM_LABEL SET FNAME=?, " +
    		"FMODIFIERID=?, FMODIFYTIME=? WHERE FID = ? ";

    /**
     * 通过ids删除权限标签
     */
    public static final String DELETE_PERM_LABEL_BY_IDS = "DELETE FROM T_ABI_PUBLISH_PERM_LABEL WHERE FID " +
            "IN " ;

    /**
     * 删除权限标签关联的发布映射记录
     */
    public static final String DELETE_PERM_LABEL_PUBLISH_REF = "DELETE FROM T_ABI_PERMPUBLISH WHERE FTYPE = '4' AND " +
            "FVIEWERID IN  ";

    /**
     * 删除权限标签关联的快照权限表
     */
    public static final String DELETE_PERM_LABEL_SNAP_REF ="DELETE FROM T_ABI_RPT_SNAPPERM WHERE FTYPE = '2' AND " +
            "FVIEWERID IN ";

    /**
     * 依据权限标签的ids 加载权限标签信息
     */
    public static final String LOAD_PERM_LABEL_BY_IDS = "SELECT FID, FNAME, FCREATETIME, FCREATORID, FSPACEID FROM " +
            "T_ABI_PUBLISH_PERM_LABEL WHERE FID IN ";


    /**
     * 基于空间加载权限标签
     */
    public static final String LOAD_PERM_LABEL_BY_SPACE_ID = "SELECT DISTINCT T1.FID, T1.FNAME, T1.FCREATETIME, " +
            "T1.FCREATORID, T1.FSPACEID, T1.FMODIFIERID, T1.FMODIFYTIME FROM " +
            "T_ABI_PUBLISH_PERM_LABEL T1 LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T2 ON T1.FID = T2.FPERMLABELID WHERE " +
            "T1.FSPACEID = ?";


    /**
     * 依据名称加载权限标签ID
     */
    public static final String LOAD_PERM_LABEL_BY_NAME = "SELECT FID FROM T_ABI_PUBLISH_PERM_LABEL WHERE " +
            "FNAME = ? AND FSPACEID = ? ";

    /**
     * 插入成员 或者 组织机构标签
     */
    public static final String INSERT_PERMISSION_TARGET = "INSERT INTO T_ABI_PUBLISH_PERM_TARGET(FID, " +
            "FPERMLABELID, FTARGETID, FTARGETTYPE) VALUES(?,?,?,?) ";

    /**
     * 通过权限标签ids删除权限目标
     */
    public static final String DELETE_PERM_TARGET_BY_LABEL_IDS = "DELETE FROM T_ABI_PUBLISH_PERM_TARGET WHERE " +
            "FPERMLABELID IN ";

    /**
     * 加载权限标签与标签所对应的用户成员
     */
    public static final String LOAD_PERM_TARGET_BY_LABEL_ID = "SELECT FID, FTARGETID, FTARGETTYPE FROM " +
            "T_ABI_PUBLISH_PERM_TARGET WHERE FPERMLABELID = ? ";

    /**
     * 加载权限标签与标签所对应的用户成员以及组织机构
     */
    public static final String LOAD_PERM_TARGET_BY_LABEL_IDS= "SELECT FID, FPERMLABELID, FTARGETID, " +
            "FTARGETTYPE FROM T_ABI_PUBLISH_PERM_TARGET WHERE FPERMLABELID IN ";

    /**
     * 新增权限标签对应的权限场景管控级别
     */
    public static final String INSERT_OPERATE_PERMISSION = "INSERT INTO T_ABI_PUBLISH_PERM_OPERATE(FID, FPERMLABELID" +
            ", FSCENETYPE, FOPERATETYPE, FNOPERMVALUE) VALUES(?,?,?,?,?) ";

    /**
     * 依据权限标签ids加载操作权限
     */
    public static final String LOAD_OPERATE_PERM = "SELECT T.FID, T.FPERMLABELID, T.FSCENETYPE, " +
            "T.FOPERATETYPE, T.FNOPERMVALUE FROM T_ABI_PUBLISH_PERM_OPERATE T WHERE T.FPERMLABELID IN ";

    /**
     * 依据权限标签的listIds 删除权限标签下的操作权限
     */
    public static final String DELETE_OPERATE_PERM_BY_LABEL_IDS ="DELETE T_ABI_PUBLISH_PERM_OPERATE WHERE " +
            "FPERMLABELID IN ";

    /**
     * 加载存在操作权限记录的权限标签id
     */
    public static final String LOAD_AVAILABLE_ID = "SELECT DISTINCT FPERMLABELID FROM " +
            "T_ABI_PUBLISH_PERM_OPERATE WHERE FPERMLABELID IN ";
    /**
     * 加载标签的Name
     */
    public static final String LOAD_LABEL_NAME = "SELECT FID, FNAME FROM T_ABI_PUBLISH_PERM_LABEL WHERE FSPACEID = ?";

    /**
     * 更新权限标签的修改人
     */
    public static final String UPDATE_PERM_LABEL_MODIFIER_BY_IDS = "UPDATE T_ABI_PUBLISH_PERM_LABEL SET " +
    		"FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID IN ";

}
