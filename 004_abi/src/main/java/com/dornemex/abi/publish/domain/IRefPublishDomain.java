/*
 * Declares a lookup that, for a user and a publish id, returns the names of all parent levels plus
 * the publish's own name, under the two constant keys also used for the user context cache.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.exception.AbstractException;

import java.sql.SQLException;
import java.util.Map;

/**
 * 类描述：用于处理参考发布路径相关数据，如 某个发布下所有父级路径，路径回传
 */
public interface IRefPublishDomain {

    // 上下文缓存中的二个KEY
    String REF_PUBLISH_FULL_PATH_KEY = "REF_PUBLISH_FULL_PATH_KEY" ;
    String REF_PUBLISH_NAME_KEY = "REF_PUBLISH_NAME_KEY";

    /**
     * 基于两个ID加载所有父级菜单和自己的Name
     * 默认也会将这两个值放入到UserContext中， 可直接从Context中拿，也可以用此方法拿
     * @param userId
     * @param publishId
     * @return
     */
    Map<String, String> loadFullPath(String userId, String publishId) throws SQLException, AbstractException;
}
