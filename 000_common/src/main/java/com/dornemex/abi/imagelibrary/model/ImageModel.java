/*
 * Mutable holder of one image record: its category, display name, stored image and thumbnail file
 * names, pixel size, owner and flags. Setters store values as given, without checks.
 */
package com.dornemex.abi.imagelibrary.model;

/**
 * 图库中的一张图片
 */
public class ImageModel {

    private String id;
    private String categoryId;
    /**
     * Stored beside categoryId rather than looked up from it, so both must be set together to stay
     * consistent.
     */
    private String categoryName;
    private String imageName;
    private String imageFileName;
    /**
     * The thumbnail has its own file name, separate from the full image file.
     */
    private String thumbnailFileName;
    /**
     * Width and height are ints that read 0 until set.
     */
    private int imageWidth;
    private int imageHeight;
    private String userId;
    /**
     * Primitive flags, so they read false until set.
     */
    private boolean preset;
    /**
     * The getter is named isHasContent, so bean tools see a property called hasContent.
     */
    private boolean hasContent;
    /**
     * Kept as text, so its format is whatever the caller stores.
     */
    private String uploadDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    public void setThumbnailFileName(String thumbnailFileName) {
        this.thumbnailFileName = thumbnailFileName;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public boolean isHasContent() {
        return hasContent;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }
}
