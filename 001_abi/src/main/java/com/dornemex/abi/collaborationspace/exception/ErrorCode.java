/*
 * Numeric error codes for the collaboration-space module, each built by adding a small offset to
 * one private prefix so every code in the module shares the leading digits 2377. The Javadoc list
 * below maps each resulting number to its user-facing meaning.
 */
package com.dornemex.abi.collaborationspace.exception;

/**
 * 协作空间错误码
 * 
 */
public class ErrorCode {

	/**
	 * 23771001 协作组名称已存在
	 * 23771002 无该协作组权限
	 * 23771003 协作组不存在
	 * 23771004 协作空间刷新锁定，不允许操作
	 * 23771005 协作空间已被删除，请刷新页面
	 * 23771006 你没有删除该协作空间的权限
	 * 23771007 当前协作组权限不足，无法执行上传模型操作
	 * 23771008 您没有导出当前模型的权限，请获取该模型的导出权限后重试
	 * 23771009 当前协作组权限不足，协作组管理员可导出当前模型
	 * 23771010 导入协作组模型数据失败
	 * 23771012 删除数据失败！协作组数据或运行数据被修改
	 * 23771013 导出协作组模型数据失败
	 * 23771014 当前协作空间没有执行记录设置权限
	 * 23771015 请重新选择成员
	 */
    private final static int COLLABORATION_SPACE_PREFIX = 23770000;
    
    /**
     * 23770000 + 1001 gives 23771001, the code listed for an already existing collaboration group
     * name.
     */
    public final static int SPACE_NAME_DUPLICATE = COLLABORATION_SPACE_PREFIX + 1001;
    
    public final static int SPACE_NO_COLLABORATION_PERM = COLLABORATION_SPACE_PREFIX + 1002;
    
    public final static int SPACE_NOT_FOUND = COLLABORATION_SPACE_PREFIX + 1003;

    /**
     * Gives 23771004, the code for a collaboration space that is locked during a refresh and
     * cannot be operated on.
     */
    public final static int LOCK_NOT_ACQUIRED = COLLABORATION_SPACE_PREFIX + 1004;

    /**
     * 23771005 is the code for a space that has already been deleted and needs a page refresh,
     * which is separate from 23771003 for a group that does not exist.
     */
    public final static int SPACE_NOT_EXISTS = COLLABORATION_SPACE_PREFIX + 1005;

	/**
	 * 没有删除协作空间权限
	 */
    public final static int NO_DELETE_PERMISSION = COLLABORATION_SPACE_PREFIX + 1006;

	/**
	 * 当前协作组权限不足，无法执行上传模型操作
	 */
	public final static int SPACE_NO_ADMIN_PERM = COLLABORATION_SPACE_PREFIX + 1007;

	/**
	 * 您没有导出当前模型的权限
	 */
	public final static int SPACE_NO_EXPORT_PERM = COLLABORATION_SPACE_PREFIX + 1008;

	/**
	 * 当前协作组权限不足，协作组管理员可导出当前模型
	 */
	public final static int SPACE_EXPORT_NO_ADMIN_PERM = COLLABORATION_SPACE_PREFIX + 1009;

	/**
	 * 导入协作组模型数据失败
	 */
	public final static int SPACE_IMPORT_ERROR = COLLABORATION_SPACE_PREFIX + 1010;

	/**
	 * 删除数据失败！协作组数据或运行数据被修改
	 */
	public final static int SPACE_DELETE_DATA_ERROR = COLLABORATION_SPACE_PREFIX + 1012;

	/**
	 * 导出协作组模型数据失败
	 */
	public final static int SPACE_EXPORT_ERROR = COLLABORATION_SPACE_PREFIX + 1013;

	/**
	 * 当前协作空间没有执行记录设置权限
	 */
	public final static int SPACE_NO_PUSH_RECORD_SETTING_PERM = COLLABORATION_SPACE_PREFIX + 1014;

	/**
	 * 请重新选择成员
	 */
	public final static int SPACE_MEMBER_NOT_EXIST = COLLABORATION_SPACE_PREFIX + 1015;

}
