/*
 * Models the package-meta.xml index of a code package: a Meta element tagged with type code and a
 * format version, holding one Code element per CodeMeta. On export, fromVOList builds each
 * CodeMeta with a category path found by walking parent ids through a flat category list, and
 * toXml writes them. On import, fromXml reads the list back and toVOList rebuilds a category tree
 * from the slash-separated names, attaching each code to its leaf. Categories are matched by name
 * on import, and rebuilt ones carry no id.
 */
package com.dornemex.abi.codelibrary.imexport.model;

import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.IXmlSerializable;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 代码压缩包模型对象
 *
 */
public class CodePackageMeta implements IXmlSerializable {

    /**
     * 当前版本导出格式版本号
     */
    private static final String VERSION = "20250625";

    private static final String TYPE = "code";

    private static final String NODE_META = "Meta";

    private static final String NODE_CODES = "Codes";

    public static final String META_FILE_NAME = "package-meta.xml";

    /**
     * 包内代码信息列表
     */
    private List<CodeMeta> codes;

    public List<CodeMeta> getCodes() {
        return codes;
    }

    /**
     * 根据代码id获取代码元数据对象
     * @param codeId 代码id
     * @return 代码元数据对象
     */
    public CodeMeta getCode(String codeId) {
        if (CollectionUtils.isEmpty(codes)) {
            return null;
        }

        for (CodeMeta code : codes) {
            if (StringUtils.equals(codeId, code.getId())) {
                return code;
            }
        }
        return null;
    }

    /**
     * 根据代码id列表获取代码元信息
     * @param codeIds 代码id列表
     * @return 代码元信息列表
     */
    public List<CodeMeta> getCodes(List<String> codeIds) {
        if (CollectionUtils.isEmpty(this.codes) || CollectionUtils.isEmpty(codeIds)) {
            return Collections.emptyList();
        }

        // The result follows package order, not codeIds order, and a repeated id in codeIds does
        // not add an entry twice.
        List<CodeMeta> codeMetaList = new ArrayList<>(codeIds.size());
        for (CodeMeta codeMeta : this.codes) {
            if (codeIds.contains(codeMeta.getId())) {
                codeMetaList.add(codeMeta);
            }
        }
        return codeMetaList;
    }

    public void setCodes(List<CodeMeta> codes) {
        this.codes = codes;
    }

    @Override
    public void fromXml(IXmlElement element) {
        IXmlElement codesElement = element.getChild(NODE_CODES);
        // With no Codes node or an empty one, codes keeps its old value, which is null on a new
        // instance; toVOList needs codes set, and codes with the same path share one rebuilt node.
        if (codesElement == null || !codesElement.hasChildren()) {
            return;
        }

        this.codes = new ArrayList<>(codesElement.getChildren().size());
        for(IXmlElement codeElement: codesElement.getChildren()) {
            CodeMeta codeMeta = new CodeMeta();
            codeMeta.fromXml(codeElement);
            this.codes.add(codeMeta);
        }
    }

    @Override
    public IXmlElement toXml() {
        IXmlElement metaElement = XmlUtil.createNode(NODE_META);
        metaElement.setAttribute("type", TYPE);
        metaElement.setAttribute("version", VERSION);

        if (CollectionUtils.isNotEmpty(this.codes)) {
            IXmlElement codesElement = XmlUtil.createNode(NODE_CODES);
            for (CodeMeta codeMeta : this.codes) {
                codesElement.addChild(codeMeta.toXml());
            }
            metaElement.addChild(codesElement);
        }

        return metaElement;
    }

    public void fromVOList(List<CodeVO> codeVOList, List<CodeCategoryVO> categoryVOList) {
        // Every code is resolved against the same flat list, so it must hold every ancestor for a
        // path to be complete.
        this.codes = new ArrayList<>(codeVOList.size());
        for (CodeVO codeVO : codeVOList) {
            List<CodeCategoryVO> categories = getFullCategories(codeVO.getCategoryId(), categoryVOList);
            CodeMeta codeMeta = new CodeMeta();
            codeMeta.fromVO(codeVO, categories);
            this.codes.add(codeMeta);
        }
    }

    /**
     * 转换为领域模型对象
     *
     * @return 目录列表，代码挂在所属目录下
     */
    public List<CodeCategoryVO> toVOList() {
        // 目录列表
        List<CodeCategoryVO> categoryVOList = new ArrayList<>(8);
        for (CodeMeta codeMeta : this.codes) {
            CodeCategoryVO categoryVO = ensureCategory(codeMeta, categoryVOList);
            categoryVO.getCodes().add(codeMeta.toVO());
        }
        return categoryVOList;
    }

    private List<CodeCategoryVO> getFullCategories(String categoryId, List<CodeCategoryVO> categoryVOList) {
        List<CodeCategoryVO> categories = new ArrayList<>();
        // Walks up to the root and prepends each match, so the result is root first: c3 with
        // parent c2 with parent c1 gives [c1, c2, c3]. An id missing from the list ends the walk,
        // since parentId stays null.
        while(StringUtils.isNotEmpty(categoryId)) {
            String parentId = null;
            for (CodeCategoryVO vo: categoryVOList) {
                if (StringUtils.equals(categoryId, vo.getId())) {
                    categories.add(0, vo);
                    parentId = vo.getParentId();
                    break;
                }
            }
            categoryId = parentId;
        }

        return categories;
    }

    private CodeCategoryVO ensureCategory(CodeMeta codeMeta, List<CodeCategoryVO> categoryVOList) {
        // String.split drops trailing empty parts, so A/B/ gives [A, B], while an empty name gives
        // one empty part and a category with an empty name.
        String[] categoryNames = codeMeta.getCategoryName().split("/");
        List<CodeCategoryVO> categories = new ArrayList<>(categoryNames.length);
        List<CodeCategoryVO> currentLevelCategories = categoryVOList;

        for (String categoryName : categoryNames) {
            CodeCategoryVO categoryVO = findCategoryByName(currentLevelCategories, categoryName);
            if (categoryVO == null) {
                categoryVO = new CodeCategoryVO();
                categoryVO.setName(categoryName);
                // The new node joins the level being searched, so a later code with the same
                // prefix reuses it; it gets a name but no id.
                currentLevelCategories.add(categoryVO);
            }
            currentLevelCategories = categoryVO.getChildren();
            categories.add(categoryVO);
        }
        // The last element is the leaf named by the final part of the path.
        return categories.get(categories.size() - 1);
    }

    private CodeCategoryVO findCategoryByName(List<CodeCategoryVO> categoryVOList, String categoryName) {
        if (CollectionUtils.isEmpty(categoryVOList)) {
            return null;
        }

        for (CodeCategoryVO categoryVO : categoryVOList) {
            // Null and empty names count as equal, so an empty part matches a category whose name
            // is null or empty.
            if (StringUtils.equals(categoryVO.getName(), categoryName)
                || (StringUtils.isEmpty(categoryVO.getName()) && StringUtils.isEmpty(categoryName))) {
                return categoryVO;
            }
        }
        return null;
    }
}
