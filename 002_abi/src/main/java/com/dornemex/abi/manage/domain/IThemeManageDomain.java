/*
 * Declares the domain operations on themes: deleting one theme with an option to send it to the
 * recycle bin, deleting several themes at once with a list of ids to skip, and copying a theme
 * from a map of options, which returns the new ThemeVO.
 */
package com.dornemex.abi.manage.domain;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.subject.exception.SubjectNotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IThemeManageDomain {
	/**
	 * 删除主题
	 * @param spaceID
	 * @param themeId
	 * @param isRecycle
	 * @throws ThemeManagementException,AbstractIntegratedException
	 * */
	public List<String> deleteTheme(String spaceID, String themeId, boolean isRecycle) throws ThemeManagementException,
			AbstractIntegratedException;
	
	/**
	 * 复制主题
	 * @param copyOptions
	 * @throws ThemeManagementException,AbstractIntegratedException, SubjectNotFoundException
	 * */
	public ThemeVO copyTheme(Map<String, String> copyOptions) throws ThemeManagementException,
			AbstractIntegratedException, SubjectNotFoundException;
	
	/**
	 * Takes the space, the themes to delete, the recycle option and ids to skip, and returns a
	 * collection of ThemeVO.
	 */
	public Collection<ThemeVO> batchDeleteTheme(String spaceId, List<ThemeVO> themes, boolean isRecycle, List<String> ignoreIds) throws ThemeManagementException,
		AbstractIntegratedException;
}
