package com.dornemex.abi.manage.imexport.model.runtime;

import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.manage.imexport.model.vo.ExportPublishConflictVO;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Import state for one theme: the zip being read, the strategies chosen for conflicts, and maps
 * from original reference paths to the objects they were overwritten with.
 */
public abstract class AbstractThemeImportModel {
	/**
	 * 用作组成部分key的分隔符
	 */
	private static char SPLIT_CHAR = 0x01;

	/**
	 * 保存成功的主推荐使用导入主题组详情
	 */
	private List<String> saveSuccessThemeGroupIDList;

	/**
	 * 冲突的发布模型
	 */
	private List<ExportPublishConflictVO> confilctPublishList;

	/**
	 * 冲突的主题
	 */
	private List<ExportThemeVO> conflictExportThemeList;

	private IFileVisitor zipFile;

	/**
	 * 导出时主题ID
	 */
	private String themeID;

	/**
	 * 主题组名称
	 */
	private String groupName;

	/**
	 * 主题名称
	 */
	private String themeName;

	/**
	 * 用于存储重新填写的主题名称
	 */
	private String themeNewName;

	/**
	 * 主题类型
	 */
	private String themeType;

	/**
	 * 主题描述
	 */
	private String description;

	/**
	 * 导入主题处理策略
	 */
	private String strategy;

	/**
	 * 发布模型冲突时处理策略
	 */
	private String publishStrategy;

	private String sourceStrategy;

	/**
	 * 主推荐使用导入主题组ID
	 */
	private String themeGroupId;

	/**
	 * 主推荐使用导入主题所属命名空间KEY
	 */
	private String nameSpace;

	/**
	 * 保存主题导入的发布模型
	 */
	private Map<String, AbstractPublishImportModel> publishImportModels;

	/**
	 * 主题导入的主题 所属spaceId
	 */
	private String spaceId;

	/**
	 * 通过subject 导入后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	private Map<String, String> importSubjectPathAndId = new HashMap<>();
	/**
	 * 通过card 导入后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	private Map<String, String> importCardPathAndId = new HashMap<>();
	/**
	 * 通过appmenu 导入后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	private Map<String, String> importAppmenuPathAndId = new HashMap<>();
	/**
	 * 通过qingCenter 导入后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	private Map<String, String> importQingCenterPathAndId = new HashMap<>();

	private Set<String> mapPaths;

	public void setZipFile(IFileVisitor zipFile) {
		this.zipFile = zipFile;
	}

	public IFileVisitor getZipFile() {
		return zipFile;
	}

	public void setSaveSuccessThemeGroupIDList(List<String> saveSuccessThemeGroupIDList) {
		this.saveSuccessThemeGroupIDList = saveSuccessThemeGroupIDList;
	}

	public List<String> getSaveSuccessThemeGroupIDList() {
		return saveSuccessThemeGroupIDList;
	}

	/**
	 * 设置confilctPublishList.
	 *
	 * @param confilctPublishList
	 *            the confilctPublishList to set
	 */
	public void setConfilctPublishList(List<ExportPublishConflictVO> confilctPublishList) {
		this.confilctPublishList = confilctPublishList;
	}

	/**
	 * 返回confilctPublishList.
	 *
	 * @return the confilctPublishList
	 */
	public List<ExportPublishConflictVO> getConfilctPublishList() {
		return confilctPublishList;
	}

	/**
	 * 设置conflictExportThemeList.
	 *
	 * @param conflictExportThemeList
	 *            the conflictExportThemeList to set
	 */
	public void setConflictExportThemeList(List<ExportThemeVO> conflictExportThemeList) {
		this.conflictExportThemeList = conflictExportThemeList;
	}

	/**
	 * 返回conflictExportThemeList.
	 *
	 * @return the conflictExportThemeList
	 */
	public List<ExportThemeVO> getConflictExportThemeList() {
		return conflictExportThemeList;
	}

	/**
	 * 设置themeID.
	 *
	 * @param themeID
	 *            the themeID to set
	 */
	public void setThemeID(String themeID) {
		this.themeID = themeID;
	}

	/**
	 * 返回themeID.
	 *
	 * @return the themeID
	 */
	public String getThemeID() {
		return themeID;
	}

	/**
	 * 设置groupName.
	 *
	 * @param groupName
	 *            the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * 返回groupName.
	 *
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * 设置themeName.
	 *
	 * @param themeName
	 *            the themeName to set
	 */
	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	/**
	 * 返回themeName.
	 *
	 * @return the themeName
	 */
	public String getThemeName() {
		return themeName;
	}

	/**
	 * 设置themeNewName.
	 *
	 * @param themeNewName
	 *            the themeNewName to set
	 */
	public void setThemeNewName(String themeNewName) {
		this.themeNewName = themeNewName;
	}

	/**
	 * 返回themeNewName.
	 *
	 * @return the themeNewName
	 */
	public String getThemeNewName() {
		return themeNewName;
	}

	public String getThemePath() {
		// Joins group and theme name with a slash, so group Sales and theme Q1 give Sales/Q1. It
		// uses themeName, not themeNewName, and a null part appears as the text null.
		return this.groupName + "/" + this.themeName;
	}

	/**
	 * 设置themeType.
	 *
	 * @param themeType
	 *            the themeType to set
	 */
	public void setThemeType(String themeType) {
		this.themeType = themeType;
	}

	/**
	 * 返回themeType.
	 *
	 * @return the themeType
	 */
	public String getThemeType() {
		return themeType;
	}

	/**
	 * 设置description.
	 *
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 返回description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 设置strategy.
	 *
	 * @param strategy
	 *            the strategy to set
	 */
	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	/**
	 * 返回strategy.
	 *
	 * @return the strategy
	 */
	public String getStrategy() {
		return strategy;
	}

	/**
	 * 返回publishImportModels.
	 *
	 * @return the publishImportModels
	 */
	public Map<String, AbstractPublishImportModel> getPublishImportModels() {
		return publishImportModels;
	}

	/**
	 * 设置publishImportModels.
	 *
	 * @param publishImportModels
	 *            the publishImportModels to set
	 */
	public void setPublishImportModels(Map<String, AbstractPublishImportModel> publishImportModels) {
		this.publishImportModels = publishImportModels;
	}

	/**
	 * 发布模型是否覆盖
	 *
	 * @return
	 */
	public boolean publishOverwrite() {
		// equals is called on the constant, so a null publishStrategy means no overwrite rather
		// than an exception.
		return ExportThemeVO.PublishConflictStrategy.overwrite.name().equals(publishStrategy);
	}

	/**
	 * 设置publishStrategy.
	 *
	 * @param publishStrategy
	 *            the publishStrategy to set
	 */
	public void setPublishStrategy(String publishStrategy) {
		this.publishStrategy = publishStrategy;
	}

	/**
	 * 返回publishStrategy.
	 *
	 * @return the publishStrategy
	 */
	public String getPublishStrategy() {
		return publishStrategy;
	}

	public Set<String> getMapPath() {
		return mapPaths;
	}

	public void setMapPath(Set<String> mapPaths) {
		this.mapPaths = mapPaths;
	}

	/**
	 * 返回sourceStrategy.
	 *
	 * @return the sourceStrategy
	 */
	public String getSourceStrategy() {
		return sourceStrategy;
	}

	/**
	 * 设置sourceStrategy.
	 *
	 * @param sourceStrategy
	 *            the sourceStrategy to set
	 */
	public void setSourceStrategy(String sourceStrategy) {
		this.sourceStrategy = sourceStrategy;
	}

	/**
	 * 返回 导入主题后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象.
	 * 
	 * @return 导入主题后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	public Map<String, String> getImportSubjectPathAndId() {
		return importSubjectPathAndId;
	}

	/**
	 * 设置 导入主题后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象.
	 * 
	 * @param importSubjectPathAndId
	 *            导入主题后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	public void setImportSubjectPathAndId(Map<String, String> importSubjectPathAndId) {
		// Replaces the default empty map. Passing null makes getPathAndIdByType return null for
		// subject as well.
		this.importSubjectPathAndId = importSubjectPathAndId;
	}

	/**
	 * 返回 导入card后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象.
	 * 
	 * @return 导入card后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	public Map<String, String> getImportCardPathAndId() {
		return importCardPathAndId;
	}

	/**
	 * 设置 导入card后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象.
	 * 
	 * @param importCardPathAndId
	 *            导入card后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	public void setImportCardPathAndId(Map<String, String> importCardPathAndId) {
		this.importCardPathAndId = importCardPathAndId;
	}

	/**
	 * 返回 导入appmenu后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象.
	 * 
	 * @return 导入appmenu后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	public Map<String, String> getImportAppmenuPathAndId() {
		return importAppmenuPathAndId;
	}

	/**
	 * 设置 导入appmenu后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象.
	 * 
	 * @param importAppmenuPathAndId
	 *            导入appmenu后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	public void setImportAppmenuPathAndId(Map<String, String> importAppmenuPathAndId) {
		this.importAppmenuPathAndId = importAppmenuPathAndId;
	}

	/**
	 * 返回 导入qingCenter后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象.
	 * 
	 * @return 导入qingCenter后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	public Map<String, String> getImportQingCenterPathAndId() {
		return importQingCenterPathAndId;
	}

	/**
	 * 设置 导入qingCenter后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象.
	 * 
	 * @param importQingCenterPathAndId
	 *            导入qingCenter后的主题下所有脏数据的映射关系 key,原始引用对象 value 覆盖后引用对象
	 */
	public void setImportQingCenterPathAndId(Map<String, String> importQingCenterPathAndId) {
		this.importQingCenterPathAndId = importQingCenterPathAndId;
	}

	/**
	 * 根据refType获取不同的map
	 * 
	 * @param refType
	 * @return
	 */
	public Map<String, String> getPathAndIdByType(RefTypeEnum refType) {
		// A null refType throws NullPointerException when the switch runs.
		switch (refType) {
			// Both menu variants share one map, so entries from either kind can collide on the
			// same key.
			case appmenu:
			case appmenu_qing:
				return this.importAppmenuPathAndId;
			// Both qingcenter variants share one map in the same way.
			case qingcenter:
			case qingcenter_qing:
				return this.importQingCenterPathAndId;
			case subject:
				return this.importSubjectPathAndId;
			case card:
				return this.importCardPathAndId;
			// Any other reference type has no map. Callers get null and must check for it before
			// use.
			default:
				break;
		}
		return null;
	}

	/**
	 * 返回 主推荐使用导入主题所属命名空间KEY.
	 * 
	 * @return 主推荐使用导入主题所属命名空间KEY
	 */
	public String getNameSpace() {
		return nameSpace;
	}

	/**
	 * 设置 主推荐使用导入主题所属命名空间KEY.
	 * 
	 * @param nameSpace
	 *            主推荐使用导入主题所属命名空间KEY
	 */
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	/**
	 * 返回 主推荐使用导入主题组ID.
	 * 
	 * @return 主推荐使用导入主题组ID
	 */
	public String getThemeGroupId() {
		return themeGroupId;
	}

	/**
	 * 设置 主推荐使用导入主题组ID.
	 * 
	 * @param themeGroupId
	 *            主推荐使用导入主题组ID
	 */
	public void setThemeGroupId(String themeGroupId) {
		this.themeGroupId = themeGroupId;
	}

	/**
	 * 获取导入spaceId
	 * 
	 * @return
	 */
	public String getSpaceId() {
		return spaceId;
	}

	/**
	 * 设置导入spaceId
	 * 
	 * @param spaceId
	 */
	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public String getKey() {
		// Built from themeName, not themeNewName, so entering a new name does not change the key.
		return getKey(groupName, themeType, themeName);
	}

	/**
	 * For example, group G, type T and theme N give G, T and N joined by the 0x01 separator.
	 */
	public static String getKey(String groupName, String themeType, String themeName) {
		// The order is group, then type, then name. Swapping the arguments gives a different key.
		List<String> keyList = new ArrayList<String>();
		keyList.add(groupName);
		keyList.add(themeType);
		keyList.add(themeName);
		return StringUtils.join(keyList, SPLIT_CHAR);
	}

	/**
	 * 转换为用户展现数据
	 * 
	 * @return 导入主题信息
	 */
	public ExportThemeVO toExportThemeVO() {
		// Only the fields shown to the user are copied. themeNewName, nameSpace, spaceId,
		// sourceStrategy and the reference maps are not carried over.
		ExportThemeVO exportThemeVO = new ExportThemeVO();
		exportThemeVO.setThemeID(themeID);
		exportThemeVO.setThemeName(themeName);
		exportThemeVO.setDescription(description);
		exportThemeVO.setThemeType(themeType);

		exportThemeVO.setThemeGroupID(themeGroupId);
		exportThemeVO.setThemeGroupName(groupName);

		exportThemeVO.setStrategy(strategy);
		exportThemeVO.setPublishStrategy(publishStrategy);
		return exportThemeVO;
	}
}
