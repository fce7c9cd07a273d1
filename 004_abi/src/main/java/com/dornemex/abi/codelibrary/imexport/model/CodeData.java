/*
 * Holds four references side by side: an existing code and an existing category that duplicate the
 * incoming data, shown as view objects, and a new code record with a list of new category records,
 * shown as persistence objects. The class only stores and returns these references and neither
 * fills nor checks them.
 */
package com.dornemex.abi.codelibrary.imexport.model;

import com.dornemex.abi.codelibrary.model.CodeCategoryPO;
import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodePO;
import com.dornemex.abi.codelibrary.model.CodeVO;

import java.util.List;

public class CodeData {
    /**
     * 已存在的重复的代码
     */
    private CodeVO existsCode;
    /**
     * 已存在的重复目录
     */
    private CodeCategoryVO existsCategory;
    private CodePO newCode;
    /**
     * A list, so one new code can bring a whole chain of categories with it.
     */
    private List<CodeCategoryPO> newCategories;

    public CodeVO getExistsCode() {
        return existsCode;
    }

    public void setExistsCode(CodeVO existsCode) {
        this.existsCode = existsCode;
    }

    public CodeCategoryVO getExistsCategory() {
        return existsCategory;
    }

    public void setExistsCategory(CodeCategoryVO existsCategory) {
        this.existsCategory = existsCategory;
    }

    public CodePO getNewCode() {
        return newCode;
    }

    public void setNewCode(CodePO newCode) {
        this.newCode = newCode;
    }

    public List<CodeCategoryPO> getNewCategories() {
        return newCategories;
    }

    public void setNewCategories(List<CodeCategoryPO> newCategories) {
        this.newCategories = newCategories;
    }
}
