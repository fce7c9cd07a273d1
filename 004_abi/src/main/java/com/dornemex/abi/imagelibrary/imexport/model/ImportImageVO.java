/*
 * A mutable bean for one image in an import: the image file name, the name and category it gets,
 * its name space, whether it is preset, and how a conflict is handled.
 */
package com.dornemex.abi.imagelibrary.imexport.model;

/**
 * 导入的图片，conflictStrategy 为 ConflictStrategyEnum 的值
 */
public class ImportImageVO {

    private String imageFileName;
    private String imageName;
    private String categoryName;
    private String nameSpace;
    /**
     * This is a primitive, so it is false when unset.
     */
    private boolean preset;
    /**
     * Starts at 0 unless it is set, unlike ImportFontVo, whose strategy has an explicit default.
     * Nothing here checks the value.
     */
    private int conflictStrategy;

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public int getConflictStrategy() {
        return conflictStrategy;
    }

    public void setConflictStrategy(int conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }
}
