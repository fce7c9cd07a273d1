/*
 * Holds a list of theme entries, exposed through a getter only.
 */
package com.dornemex.abi.manage.model;

import java.util.List;

public class ThemeListVO {
    private List<ThemeVO> themeList;

    public List<ThemeVO> getThemeList() {
        return themeList;
    }

}
