/*
 * Turns one CodeMeta from an import package into a CodeData that pairs what importing it would
 * create with what already exists. It works on an in-memory category tree that must be supplied
 * through setAllCategories before collect is called. The tree is searched by the slash-separated
 * category path and, for code names, breadth-first across every category. collect also inserts
 * newly generated categories into that tree, so later calls on the same instance reuse them
 * instead of generating them again. New ids come from dbExecutor and creator and modifier come
 * from userContext; nothing is written to the database here.
 */
package com.dornemex.abi.codelibrary.imexport;

import com.dornemex.abi.codelibrary.imexport.base.IImportDataCollector;
import com.dornemex.abi.codelibrary.imexport.model.CodeData;
import com.dornemex.abi.codelibrary.imexport.model.CodeMeta;
import com.dornemex.abi.codelibrary.model.CodeCategoryPO;
import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodePO;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CodeImportDataCollector implements IImportDataCollector<CodeMeta, CodeData> {

    private final UserContext userContext;

    private final IDBExecutor dbExecutor;

    // 代码库所有类别
    private List<CodeCategoryVO> allCategories;

    public CodeImportDataCollector(UserContext userContext, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    public void setAllCategories(List<CodeCategoryVO> allCategories) {
        this.allCategories = allCategories;
    }

    /**
     * 采集导入数据
     *
     * @param codeMeta 代码元数据
     * @return 导入数据
     */
    @Override
    public CodeData collect(CodeMeta codeMeta) {
        // This runs before ensureCategoryExists adds missing levels, so it reflects the tree as it
        // was before this meta. Called afterwards, it would always find the path.
        CodeCategoryVO existsCategory = findExistsCategory(codeMeta);

        // 尝试查找系统中是否存在同名的库代码
        // 代码不依赖分类存在，根据名称判断是否存在相同代码
        CodeVO existsCode = findCodeByName(codeMeta.getDisplayName());

        List<CodeCategoryVO> newCategories = new ArrayList<>(4);
        // Receives only the levels created for this meta, ordered from root to leaf, so each
        // parent comes before its child.
        String categoryId = ensureCategoryExists(codeMeta, newCategories);
        Date now = new Date();
        CodePO codePO = new CodePO();
        // The new code always gets a fresh id, even when existsCode was found; choosing between
        // them is left to whoever consumes the CodeData.
        codePO.setId(dbExecutor.genStringId("T_ABI_CODELIB_INFO"));
        codePO.setCategoryId(categoryId);
        codePO.setDisplayName(codeMeta.getDisplayName());
        codePO.setDescription(codeMeta.getDescription());
        codePO.setCreatorId(userContext.getUserId());
        codePO.setModifierId(userContext.getUserId());
        codePO.setCreateTime(now);
        codePO.setUpdateTime(now);

        List<CodeCategoryPO> categoryPOList = new ArrayList<>(newCategories.size());
        for (CodeCategoryVO newCategory : newCategories) {
            CodeCategoryPO categoryPO = CodeCategoryPO.fromVO(newCategory);
            categoryPO.setCreatorId(userContext.getUserId());
            categoryPO.setModifierId(userContext.getUserId());
            categoryPOList.add(categoryPO);
        }

        CodeData codeData = new CodeData();
        codeData.setExistsCode(existsCode);
        codeData.setExistsCategory(existsCategory);
        codeData.setNewCode(codePO);
        codeData.setNewCategories(categoryPOList);

        return codeData;
    }

    /**
     * 查找分类名对应的已有分类
     *
     * @param codeMeta 代码元数据
     * @return 已有的最后一级分类，不存在时返回null
     */
    private CodeCategoryVO findExistsCategory(CodeMeta codeMeta) {
        CodeCategoryVO lastCategory = null;
        List<CodeCategoryVO> currentLevelCategories = allCategories;
        // For "A/B" the split gives ["A","B"]. It finds A among the top level, then B among A's
        // children, and returns B. Any missing level returns null.
        String[] categoryNames = codeMeta.getCategoryName().split("/");
        for (String categoryName : categoryNames) {
            CodeCategoryVO categoryVO = findCategoryByName(currentLevelCategories, categoryName);
            if (categoryVO == null) {
                return null;
            }
            lastCategory = categoryVO;
            // The next level is searched only among the matched category's children;
            // findCategoryByName returns null for an empty list.
            currentLevelCategories = categoryVO.getChildren();
        }
        return lastCategory;
    }

    /**
     * 确保分类存在
     *
     * @param codeMeta 代码元数据
     * @param newCategories 新解析出来的分类
     * @return 当前代码最后一级目录id
     */
    private String ensureCategoryExists(CodeMeta codeMeta, List<CodeCategoryVO> newCategories) {
        String[] categoryNames = codeMeta.getCategoryName().split("/");
        List<CodeCategoryVO> categories = new ArrayList<>(categoryNames.length);
        List<CodeCategoryVO> currentLevelCategories = allCategories;
        // Example "A/B/C" where only A exists: A is reused, B is created with A's id as parent,
        // and C is created with B's id as parent. The method returns C's id and newCategories
        // becomes [B, C].
        for (int level = 0; level < categoryNames.length; level++) {
            String categoryName = categoryNames[level];
            CodeCategoryVO categoryVO = findCategoryByName(currentLevelCategories, categoryName);
            if (categoryVO == null) {
                categoryVO = new CodeCategoryVO();
                categoryVO.setId(dbExecutor.genStringId("T_ABI_CODELIB_CATEGORY"));
                categoryVO.setName(categoryName);
                // The parent is the previous level's entry in categories, whether it existed or
                // was just created; the top level gets a null parent.
                categoryVO.setParentId(level > 0 ? categories.get(level - 1).getId() : null);
                newCategories.add(categoryVO);
                // The new category is added to the live tree, so the next level and later collect
                // calls find it instead of creating a duplicate.
                currentLevelCategories.add(categoryVO);
            }
            currentLevelCategories = categoryVO.getChildren();
            categories.add(categoryVO);
        }
        // The last element is the deepest level, so the code is placed in the leaf category.
        return categories.get(categories.size() - 1).getId();
    }


    /**
     * 从指定集合中查找具有特定名称的分类
     *
     * @param categoryVOList 分类集合
     * @param categoryName   分类名称
     * @return 匹配的分类，不存在时返回null
     */
    private CodeCategoryVO findCategoryByName(List<CodeCategoryVO> categoryVOList, String categoryName) {
        if (CollectionUtils.isEmpty(categoryVOList)) {
            return null;
        }
        for (CodeCategoryVO categoryVO : categoryVOList) {
            // Names match when they are equal, or when both count as empty under
            // StringUtils.isEmpty. The first match wins if siblings share a name.
            if (StringUtils.equals(categoryVO.getName(), categoryName)
                    || StringUtils.isEmpty(categoryVO.getName()) && StringUtils.isEmpty(categoryName)) {
                return categoryVO;
            }
        }
        // 无匹配结果
        return null;
    }

    /**
     * 根据名称查找代码
     *
     * @param displayName 代码名称
     * @return 匹配的代码，不存在时返回null
     */
    private CodeVO findCodeByName(String displayName) {
        // 代码BFS
        List<CodeCategoryVO> queue = new ArrayList<>(allCategories);
        while (!queue.isEmpty()) {
            CodeCategoryVO category = queue.remove(0);
            CodeVO codeVO = findCodeByName(category.getCodes(), displayName);
            if (codeVO != null) {
                return codeVO;
            }
            queue.addAll(category.getChildren());
        }
        // 代码不存在
        return null;
    }

    /**
     * 从指定集合中查找具有特定名称的代码
     *
     * @param codeVOList 代码集合
     * @param codeName   代码名称
     * @return 匹配的代码，不存在时返回null
     */
    private CodeVO findCodeByName(List<CodeVO> codeVOList, String codeName) {
        if (CollectionUtils.isEmpty(codeVOList)) {
            return null;
        }
        for (CodeVO codeVO : codeVOList) {
            // Returns the first code in the list whose display name equals the given name.
            if (StringUtils.equals(codeVO.getDisplayName(), codeName)) {
                return codeVO;
            }
        }

        // 无匹配结果
        return null;
    }

}
