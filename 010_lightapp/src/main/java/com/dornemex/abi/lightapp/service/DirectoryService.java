package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.exception.AnalysisNotEmptyException;
import com.dornemex.abi.lightapp.model.analysis.DirectoryDO;
import com.dornemex.abi.lightapp.model.analysis.DirectoryGroupVo;
import com.dornemex.abi.lightapp.model.analysis.DirectoryMergeVo;
import com.dornemex.abi.lightapp.model.analysis.DirectoryVO;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 目录相关服务接口类
 */
public interface DirectoryService {

    List<DirectoryVO> queryOwn(String unionId, String datacenterId, String keyword);

    List<DirectoryVO> queryAuthorized(String unionId);

    List<DirectoryVO> queryAll(String unionId);

    List<DirectoryVO> queryAllDirContent(String unionId);

    /**
     * Returns a String rather than a success flag, unlike deleteIds.
     */
    String delete(long directoryId);

    /**
     * Declares the checked AnalysisNotEmptyException, which callers must handle.
     */
    boolean deleteIds(List<Long> directoryIds) throws AnalysisNotEmptyException;

    String deleteNotTx(long directoryId);

    /**
     * 判断是否重名
     * 
     * @param name 目录名称
     * @param unionId unionId值
     * @param parentIds 父目录集合
     * @param parentId 父目录id
     */
    boolean isDuplicateName(String name, String unionId, String parentIds, long parentId);

    /**
     * datacenterId is a boxed Long, so null is a possible argument, unlike the primitive ids
     * elsewhere.
     */
    long saveOrUpdate(DirectoryDO directoryDO, Long datacenterId);

    long saveOrUpdateNotTx(DirectoryDO directoryDO, Long datacenterId);

    long save(DirectoryDO directoryDO);

    /**
     * Takes a map of String keys to Integer values as input.
     */
    boolean reOrder(Map<String, Integer> changeMap);

    boolean edit(List<DirectoryVO> vos);

    boolean saveOrder(List<DirectoryVO> vos);

    DirectoryDO findByNameAndUnionId(String name, String unionId);

    /**
     * The boolean argument is passed straight through as the deletion flag.
     */
    List<DirectoryDO> findByUnionIdAndIsDeleted(String demoUnionId, boolean b);

    void deleteEmptyDir(Set<Long> all);

    /**
     * Returns a Set, so no result order is promised by the type.
     */
    Set<DirectoryDO> findByIds(Set<Long> directoryIds);

    Set<Long> findEmptyDirectory(Set<String> unionIds);

    /**
     * 根据多租户unionId和当前数据中心Id查询相关目录
     *
     * @param unionIds unionId集合
     */
    Map<String, Set<Long>> findByUnionIdsAndDefaultDatacenterId(Set<String> unionIds);

    /**
     * 判断目录是否是空目录
     *
     * @param directoryId 目录id
     * @param unionId unionId值
     * @return 空目录返回true，否则返回false
     */
    boolean isEmptyDirectoryInCurrentDatacenter(String directoryId, String unionId);

    /**
     * isDeleted is a boolean here, while the javadoc below describes it as 0 or 1.
     */
    List<DirectoryDO> findBySpaceIdAndCurrentDatacenterId(String spaceId, String unionId,
                                                          boolean isDeleted);

    /**
     * 该空间下，目录树展示
     *
     * @param spaceId 空间id
     * @param unionId unionId值
     * @param isDeleted 0 未删除，1 已删除
     * @return 查询到的树型目录
     */
    List<DirectoryDO> findDirTreeByUnionIdAndCurrentDatacenterId(String spaceId, String unionId,
                                                                 boolean isDeleted);

    List<DirectoryDO> findDirByUnionIds(Set<String> unionIds, boolean isDeleted);

    /**
     * 给定数据中心下的分析文件夹的目录
     * 
     * @param datacenterId 数据中心id
     * @param unionId unionId值
     * @return 查找到的目录集合
     */
    List<DirectoryDO> findByDatacenterIdAndUnionId(long datacenterId,String unionId);

    /**
     * Returns merged directory views for one unionId.
     */
    List<DirectoryMergeVo> queryAllUserDirList(String unionId);

    /**
     * 查询轻应用目录列表，根据多空间id进行分组
     * 
     * @param unionId unionId值
     * @param isGrouped 空间返回格式是否分组
     * @param isAll 是否返回全部目录
     * @return 查询到的目录列表
     */
    List<DirectoryGroupVo> queryAllUserDirListByGroup(String unionId, boolean isGrouped, Boolean isAll);

    /**
     * 拼接次级目录，返回树状目录列表
     *
     * @param directories 当前树目录
     * @return 拼接后的树结构目录列表
     */
    List<DirectoryVO> convertToTreeByParentId(List<DirectoryVO> directories);

    /**
     * 编辑更新目录
     * 
     * @param vos  目录集合
     * @return 是否成功
     */
    boolean editNew(List<DirectoryVO> vos);

    /**
     * 为目录列表补充父目录
     *
     * @param directoryDOS 目录列表
     */
    void directoryListAddParentDir(List<DirectoryDO> directoryDOS);

}
