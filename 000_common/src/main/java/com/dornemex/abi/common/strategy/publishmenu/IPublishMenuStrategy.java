package com.dornemex.abi.common.strategy.publishmenu;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.ICustomStrategy;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;

import java.util.List;

/**
 * Host strategy for publications to application menus.
 */
public interface IPublishMenuStrategy extends ICustomStrategy {

    /**
     * Rewrites the duplicate check of a menu publication with the host's menu path condition,
     * adding its values to params; returns null or empty to keep the given SQL.
     */
    String appendMenuPath(String sql, String path, List<Object> params);

    /**
     * Fills in the menu paths of the given published resources.
     */
    void buildMenuPath(List<FileResourceVO> fileResources, String userId, UserContext userContext,
            ITransactionManagement tx, IDBExecutor dbExecutor) throws Exception;
}
