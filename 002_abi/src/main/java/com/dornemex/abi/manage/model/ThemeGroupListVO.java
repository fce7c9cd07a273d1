/*
 * Holds a list of theme groups, exposed through a getter only.
 */
package com.dornemex.abi.manage.model;

import java.util.List;

public class ThemeGroupListVO {
    private List<ThemeGroupVO> themeGroupList;

    public List<ThemeGroupVO> getThemeGroupList() {
        return themeGroupList;
    }

}
