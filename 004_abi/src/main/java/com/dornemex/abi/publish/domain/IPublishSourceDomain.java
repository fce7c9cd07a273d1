package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * <p>描述:发布源领域接口</p>
 */
public interface IPublishSourceDomain {
    /**
     * 通过发布的数据源json信息，解析发布源类型的对象
     * @param publishSource
     * @return
     */
    AbstractPublishSourceModel parsePublishSourceModel(String publishSource);

    /**
     * 新建时保存发布信息
     * @param publishInfo
     * @param publishSourceModels
     * @return
     * @throws PublishException
     * @throws AbstractIntegratedException
     */
    PublishPO savePublish(String spaceId, String userId, PublishPO publishInfo, List<AbstractPublishSourceModel> publishSourceModels, List<IFile> files)throws PublishException, AbstractIntegratedException;

    /**
     * 删除发布信息
     * @param info 发布信息
     * @throws PublishException
     * @throws AbstractIntegratedException
     */
    void deletePublish(PublishPO info)throws PublishException, AbstractIntegratedException, SQLException;

    /**
     * 修改发布信息
     * @param updateType 修改类型
     * @param publishInfo
     * @param newPublishInfo
     * @throws PublishException
     * @throws AbstractIntegratedException
     */
    void updatePublish(int updateType,PublishPO publishInfo,PublishPO newPublishInfo,List<AbstractPublishSourceModel> sourceModels)throws PublishException, AbstractIntegratedException;

    /**
     * Replaces the publish described by oldPublishInfo with publishInfo, using the new source
     * models and files. Unlike the other write methods, it declares no SQLException, so
     * implementations must wrap database errors in one of the declared exceptions.
     * IBillPublishSourceDomain has a counterpart, overwritePublishWithCtrlKey, which takes
     * expression info instead of a user id and files.
     */
    void overwritePublish(String userId,PublishPO publishInfo, PublishPO oldPublishInfo,List<AbstractPublishSourceModel> newSourceModels,List<IFile> files)throws AbstractIntegratedException, PublishException;

    /**
     * 查询发布信息详情
     * @param publishVOs
     * @param isIncludeSourceDetail
     * @throws PublishException
     */
    void queryPublishInfo(List<PublishVO> publishVOs,boolean isIncludeSourceDetail)throws PublishException;

    /**
     * 添加公共方案信息到公共方案上
     * @param publishMap
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void addPublicSchemaInfo(Map<String, String> publishMap)throws AbstractIntegratedException, SQLException;

    /***
     * 获取发布名称
     * @param bizTag
     * @param sourceTypeName
     * @return
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    String getPublishSourceName(String bizTag,String sourceTypeName)throws SQLException,AbstractIntegratedException;



    /***
     * 获取发布分组名称
     * @param bizTag
     * @param sourceTypeName
     * @return
     * @throws SQLException
     */
    String getPublishSourceGroupName(String bizTag, String sourceTypeName)throws SQLException,AbstractIntegratedException;

    /**
     * 根据发布信息判断源文件拓展属性是否匹配
     * @return 匹配上返回对应的发布源类型 ， 否则null
     * @param publishInfo
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    PublishSourceEnum confirmSourceTypeByPublishInfo(PublishPO publishInfo)throws AbstractIntegratedException, SQLException;

    /**
     * 获取所有文件形式的属性， 详情的内容
     * @param userId
     * @param type
     * @param publishId
     * @param itemCode
     * @return
     */
    byte[] getAllSchemaAttrs(String userId, int type, String publishId, boolean itemCode);

    /**
     * 查询所有待选择方案
     * @param userId
     * @param spaceId
     * @param name
     * @return
     */
    byte[] setPublicPlanDefaultAttr(String userId, String spaceId, String name);

    /**
     * 通过发布spaceId， 返回指定文件的扩展属性
     * @param userId
     * @param publishId
     * @param schemaType
     * @return
     */
    byte[] getSchemaAttrByPublishId(String userId, String publishId, int schemaType);

    /***
     * 获得当前质量引用名称
     * @param userId
     * @param inputText
     * @param publishSourceType
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<String> getPublishedRecordNameByInputText(String userId , String inputText, String publishSourceType, String publishTargetType) throws AbstractIntegratedException, SQLException;

    /**
     * 修改和发布之前检查, 发布密级需要和原发布源密级一致
     * @param publishInfo
     * @param publishSourceModels
     * @return
     */
    boolean checkBeforeEditAndPublishInfo(PublishPO publishInfo, List<AbstractPublishSourceModel> publishSourceModels)throws  SQLException, PublishException, AbstractIntegratedException;

    /**
     * 移动前检查，检查原发布密级和源数据如果相同，则允许移动，否则禁止移动
     * @param publishInfo 发布信息
     * @param publishSourceModels 发布源数据
     * @return true可以移动，否则不行
     */
    boolean checkBeforeMovingRight(PublishPO publishInfo, List<AbstractPublishSourceModel> publishSourceModels)throws AbstractIntegratedException, SQLException, PublishException ;

    /**
     * 移动其他目录时检查源是否存在，没有权限的情况下提示源不存在
     * @param publishInfo 发布信息
     */
    void checkPublishSourceExist(PublishPO publishInfo) throws AbstractIntegratedException, SQLException, PublishException;
}
