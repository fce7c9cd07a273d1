/*
 * Carries one theme's identity, grouping and conflict-handling choices for an export or import,
 * and turns them into a runtime import model. toImportModel uses the type code to pick the model
 * subclass, then copies the strategy, publish strategy, group name, theme name and type across.
 * The two nested enums list the accepted strategy names and convert between a constant and its
 * stored name. Both strategies are held as plain strings, so nothing in this class checks them
 * against the enums.
 */
package com.dornemex.abi.manage.imexport.model.vo;

import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.ProgramableCardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectImportModel;
import com.dornemex.abi.util.LogUtil;

public class ExportThemeVO {
    private String themeID;
    private String themeName;
    private String description;
    private String themeType;
    private String themeGroupID;
    private String themeGroupName;

    /**
     * Stored as free text, so a value that matches no StrategyType or PublishConflictStrategy
     * constant is kept as it is and passed on unchanged by toImportModel.
     */
    private String strategy;
    private String publishStrategy;
    /**
     * Starts as true and changes only through setOverridable; toImportModel does not copy it, so
     * the import model never sees this flag.
     */
    private boolean overridable = true;

    public String getThemeID() {
        return themeID;
    }


    public void setThemeID(String themeID) {
        this.themeID = themeID;
    }


    public String getThemeName() {
        return themeName;
    }


    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getThemeType() {
        return themeType;
    }


    public void setThemeType(String themeType) {
        this.themeType = themeType;
    }


    public String getThemeGroupID() {
        return themeGroupID;
    }


    public void setThemeGroupID(String themeGroupID) {
        this.themeGroupID = themeGroupID;
    }


    public String getThemeGroupName() {
        return themeGroupName;
    }


    public void setThemeGroupName(String themeGroupName) {
        this.themeGroupName = themeGroupName;
    }


    public String getStrategy() {
        return strategy;
    }


    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }


    public String getPublishStrategy() {
        return publishStrategy;
    }


    public void setPublishStrategy(String publishStrategy) {
         this.publishStrategy = publishStrategy;
    }


    public boolean isOverridable() {
        return overridable;
    }


    public void setOverridable(boolean overridable) {
        this.overridable = overridable;
    }


    /**
     * getPublishStrategyOfString returns the constant's name, so rename gives "rename"; renaming a
     * constant changes the string it produces.
     */
    public static enum PublishConflictStrategy{
        noDisposal,overwrite,rename;
        public String getPublishStrategyOfString(){
            return name();
        }
    }

    /**
     * toPersistance stores the constant's name, so renaming a constant would stop fromPersistance
     * from reading back strings stored under the old name.
     */
    public static enum StrategyType{
        ignore, overwrite, rename;
        public String toPersistance(){
            return name();
        }
        /**
         * valueOf needs an exact, case-sensitive match: "overwrite" gives overwrite, while
         * "Overwrite", an unknown name or null throws, and the catch logs it and returns null, so
         * callers must check for null.
         */
        public static StrategyType fromPersistance(String name){
            try{
               return valueOf(name);
            }catch(Exception e){
                LogUtil.error("StrategyType Error, name:"+name);
                return null;
            }
        }
    }

    /**
     * Calls equals on themeType, so a null type throws NullPointerException. "1" gives a
     * DashboardImportModel and "2" a ProgramableCardImportModel; every other value, "0" included,
     * falls through to SubjectImportModel. themeID, description, themeGroupID and overridable are
     * not copied, so the caller must set them on the model if it needs them.
     */
    public AbstractThemeImportModel toImportModel() {
        AbstractThemeImportModel importModel = null;
        if(themeType.equals("1")){
            importModel = new DashboardImportModel();
        } else if (themeType.equals("2")){
            importModel =  new ProgramableCardImportModel();
        } else {
            importModel = new SubjectImportModel();
        }
        importModel.setStrategy(strategy);
        importModel.setPublishStrategy(publishStrategy);
        importModel.setGroupName(themeGroupName);
        importModel.setThemeName(themeName);
        importModel.setThemeType(themeType);
        return importModel;
    }

}
