/*
 * Defines the theme type codes and maps each one to a lowercase name.
 */
package com.dornemex.abi.manage.model;

public class ThemeType {
    public static final String Subject = "0";
    public static final String Dashboard = "1";
    public static final String ProgramableCard = "2";
    /**
     * "0" gives "subject", "1" gives "dashboard" and "2" gives "programableCard". Because equals
     * is called on the constant, a null argument does not fail early: it reaches the final branch
     * and throws a RuntimeException like any unknown code.
     */
    public static String getThemeTypeName(String themeType){
        if(ThemeType.Subject.equals(themeType)){
            return "subject";
        } else if (ThemeType.Dashboard.equals(themeType)){
            return "dashboard";
        } else if (ThemeType.ProgramableCard.equals(themeType)){
            return "programableCard";
        } else{
            throw new RuntimeException("error themeType");
        }
    }
}
