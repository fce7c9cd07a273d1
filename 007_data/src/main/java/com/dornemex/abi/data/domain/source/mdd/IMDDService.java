/*
 * Contract for browsing and querying multidimensional cubes. Callers can list cubes as a tree,
 * read one cube's metadata and list a level's members. A query is built from row and column member
 * expressions, an optional slicer and an empty-cell switch. Cubes, dimensions, hierarchies and
 * levels are all passed as plain name strings. The query result is an ICellIterator, which the
 * caller drives with hasNext and next and ends with close.
 */
package com.dornemex.abi.data.domain.source.mdd;

import com.dornemex.abi.data.exception.mdd.AbstractMDDException;
import com.dornemex.abi.data.model.runtime.mdd.AbstractFilter;
import com.dornemex.abi.data.model.runtime.mdd.Cube;
import com.dornemex.abi.data.model.runtime.mdd.Member;
import com.dornemex.abi.data.model.vo.AbstractNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every operation, including each later step on a returned iterator, can fail with
 * AbstractMDDException.
 */
public interface IMDDService {
    /**
     * 获取所有的立方体，以树形结构返回
     * 树形结构如下：
     * 根节点<br>
     * - catalog<br>
     * - catalog<br>
     * - cube<br>
     */
    public AbstractNode getCubes() throws AbstractMDDException;

    /**
     * 获取一个多维立方体的元数据
     */
    public Cube getCubeMeta(String cubeName) throws AbstractMDDException;

    /**
     * 获取一个级别的所有成员,级别是一个树形结构
     */
    public List<Member> getMembers(String cubeName, String dimensionName, String hierarchyName, String levelName, Set<Member.TreeOp> treeOps)
            throws AbstractMDDException;

    /**
     * 执行一个MDX，需要动态拼装成可用MDX
     *
     * @param cubeName 立方体名称
     * @param rows     行纬度MDX成员表达式
     * @param columns  列纬度MDX成员表达式
     * @param slicer   在预览的时候可能会存在切片器
     * @return 值的迭代信息
     */
    public ICellIterator<Map<String, Member>> query(String cubeName, List<String> rows, List<String> columns, Set<AbstractFilter> slicer, boolean suppressEmpty)
            throws AbstractMDDException;
}
