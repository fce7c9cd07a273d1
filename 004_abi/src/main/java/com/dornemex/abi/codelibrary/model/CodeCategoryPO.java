/*
 * Holds one code library category row, where parentId points at the enclosing category, and builds
 * it from the view object field by field.
 */
package com.dornemex.abi.codelibrary.model;

/**
 * 条码库分类（T_ABI_CODELIB_CATEGORY 的一行）
 */
public class CodeCategoryPO {

    private String id;
    private String name;
    /**
     * ID of the enclosing category, which lets categories nest.
     */
    private String parentId;
    private String creatorId;
    private String modifierId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    /**
     * Copies id, name, parent, creator and modifier straight across with no checks. A null
     * categoryVO throws NullPointerException, and null fields stay null.
     */
    public static CodeCategoryPO fromVO(CodeCategoryVO categoryVO) {
        CodeCategoryPO categoryPO = new CodeCategoryPO();
        categoryPO.setId(categoryVO.getId());
        categoryPO.setName(categoryVO.getName());
        categoryPO.setParentId(categoryVO.getParentId());
        categoryPO.setCreatorId(categoryVO.getCreatorId());
        categoryPO.setModifierId(categoryVO.getModifierId());
        return categoryPO;
    }
}
