/*
 * Stored form of one schema's attributes. It adds a business tag, the owning user id and creation
 * and last-update times to the fields SchemaAttrVO also carries. schemaType is a boxed Integer
 * here. IsDefault returns the raw Boolean, so both can be null, unlike in SchemaAttrVO. The Date
 * fields are kept and returned by reference.
 */
package com.dornemex.abi.schema.model;

import java.util.Date;

public class SchemaBO
{
	/**
	 * Held as a String while schemaType is an Integer, so comparing the two needs a conversion
	 * such as Integer.valueOf.
	 */
	public static final String DEFAULT_SCHEMA_TYPE = "2" ;
	private String fId ;
	private String schemaName ;
	private String bizTag ;
	private int source ;
	/**
	 * Boxed, so it can be null; unboxing a null into an int throws NullPointerException.
	 */
	private Integer schemaType ;
	private java.util.Date createTime ;
	private java.util.Date lastUpdateTime ;
	private String userId ;
	/**
	 * Nullable. Unlike SchemaAttrVO.IsDefault, IsDefault here returns null when the flag was never
	 * set.
	 */
	private Boolean isDefault ;
	private int seq;
	private boolean sharedScheme;
	private boolean shared;
	private boolean hidden;
	private String holderName;
	private int lockType;
	private boolean isUserAcquiredLock;

	public Date getCreateTime()
	{
		// Returns the stored Date object itself, so a caller who mutates it changes this bean's
		// value.
		return createTime;
	}

	public void setCreateTime(Date createTime)
	{
		// Keeps the caller's Date instance; later changes to that object show up here.
		this.createTime = createTime;
	}

	public Date getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime)
	{
		this.lastUpdateTime = lastUpdateTime;
	}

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

	public String getBizTag()
	{
		return bizTag;
	}

	public void setBizTag(String bizTag)
	{
		this.bizTag = bizTag;
	}

	public int getSource()
	{
		return source;
	}

	public void setSource(int source)
	{
		this.source = source;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public Integer getSchemaType()
	{
		return schemaType;
	}

	public void setSchemaType(Integer schemaType)
	{
		this.schemaType = schemaType;
	}

	public Boolean IsDefault()
	{
		// May return null; use Boolean.TRUE.equals(...) rather than unboxing directly.
		return isDefault;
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

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isShared() {
		return shared;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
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
