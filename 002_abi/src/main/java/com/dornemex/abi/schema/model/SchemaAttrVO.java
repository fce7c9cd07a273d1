/*
 * Holds the display attributes of one schema: identity, name, source, type, default and sharing
 * flags, sort position and lock details. Public int constants give the values that schemaType and
 * the default marker take. Every field is a plain value behind a getter and setter. The one
 * exception is the default flag, a nullable Boolean that IsDefault reports as false when it is
 * unset.
 */
package com.dornemex.abi.schema.model;

public class SchemaAttrVO
{
	//用户定义方案
	public static final int SCHEMATYPE_USERDEFINED = 1 ;
    //系统生成方案
	public static final int SCHEMATYPE_SYSTEM = 2 ;
	//模板方案
	public static final int SCHEMATYPE_TEMPLATE = 3 ;
	
	//默认方案标记
	public static final int SCHEMASTATE_DEFAULT = 1 ;
	
	private String fId ;
	private String schemaName ;
	private int source ;
	/**
	 * Meant to hold SCHEMATYPE_USERDEFINED, SCHEMATYPE_SYSTEM or SCHEMATYPE_TEMPLATE. The setter
	 * does not check the value, and an unset type reads 0.
	 */
	private int schemaType ;
	/**
	 * Stays null until setIsDefault is called, so read it through IsDefault rather than the field.
	 */
	private Boolean isDefault ;
	/**
	 * Sort position; it reads 0 until set.
	 */
	private int seq;
	private String creatorName;
	/**
	 * sharedScheme and shared are two separate flags. Each is set on its own and neither changes
	 * the other.
	 */
	private boolean sharedScheme;
	private boolean shared;
	private boolean hidden;
	
	private String holderName;
	/**
	 * Lock details: the holder's name, an int lock type and whether the current user has the lock.
	 * All three start as null, 0 and false.
	 */
	private int lockType;
	private boolean isUserAcquiredLock;

	public String getfId()
	{
		return fId;
	}
	public void setfId(String fId)
	{
		this.fId = fId;
	}
	public String getSchemaName()
	{
		return schemaName;
	}
	public void setSchemaName(String schemaName)
	{
		this.schemaName = schemaName;
	}
	public int getSource()
	{
		return source;
	}
	public void setSource(int source)
	{
		this.source = source;
	}
	public int getSchemaType()
	{
		return schemaType;
	}
	public void setSchemaType(int schemaType)
	{
		this.schemaType = schemaType;
	}
	public Boolean IsDefault()
	{
		// Turns null into false. A fresh object answers Boolean.FALSE, and after
		// setIsDefault(true) it answers TRUE.
		return isDefault == null ? Boolean.FALSE : isDefault;
	}
	public void setIsDefault(Boolean isDefault)
	{
		this.isDefault = isDefault;
	}
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public boolean isSharedScheme() {
		return sharedScheme;
	}
	public void setSharedScheme(boolean sharedScheme) {
		this.sharedScheme = sharedScheme;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isShared() {
		return shared;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public int getLockType() {
		return lockType;
	}

	public void setLockType(int lockType) {
		this.lockType = lockType;
	}

	public boolean isUserAcquiredLock() {
		return isUserAcquiredLock;
	}

	public void setUserAcquiredLock(boolean userAcquiredLock) {
		isUserAcquiredLock = userAcquiredLock;
	}
}
