/*
 * Plain data holder with no logic. Each getter returns the field as it was last set, and each
 * setter stores its argument without checks, so any field may be null. Nothing here links the
 * original-file fields to the converted qs-file fields or to sourceId and sourceType; callers keep
 * them consistent.
 */
package com.dornemex.abi.table.domain.convertqs;

/**
 * 实体轻表文件：一行 T_ABI_ENTITY_QS_FILE 中原始文件的实体与其转换出的轻表文件
 */
public class EntityQSFilePO {

	/**
	 * Set by callers; nothing in this class generates or validates it.
	 */
	private String id;

	private String originalFileName;

	private String originalFileType;

	private String originalEntityName;

	private String sourceId;

	private String sourceType;

	private String qsFileName;

	private String qsFileType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getOriginalFileType() {
		return originalFileType;
	}

	public void setOriginalFileType(String originalFileType) {
		this.originalFileType = originalFileType;
	}

	public String getOriginalEntityName() {
		return originalEntityName;
	}

	public void setOriginalEntityName(String originalEntityName) {
		this.originalEntityName = originalEntityName;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getQsFileName() {
		return qsFileName;
	}

	public void setQsFileName(String qsFileName) {
		this.qsFileName = qsFileName;
	}

	public String getQsFileType() {
		return qsFileType;
	}

	public void setQsFileType(String qsFileType) {
		this.qsFileType = qsFileType;
	}
}
