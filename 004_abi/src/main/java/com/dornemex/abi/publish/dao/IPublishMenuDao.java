/*
 * Declares the lookup of publish entries for a user within a space and a publish target type, with
 * a keyword argument.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.PublishVO;

import java.sql.SQLException;
import java.util.List;

public interface IPublishMenuDao {

    /**
     * 加载发布信息
     * @return 返回发布信息
     */
    List<PublishVO> loadPublishInfo(String userId, String spaceId, int publishTargetType, String keyword)
            throws AbstractIntegratedException,SQLException;
}
