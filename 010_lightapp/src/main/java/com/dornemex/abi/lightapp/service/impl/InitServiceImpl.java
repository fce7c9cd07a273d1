/*
 * Gives a user a first directory. init does nothing when the repository already counts at least
 * one directory for the unionId. Otherwise it creates one named by the localized
 * "myDefaultDirectory" text, with the given Chinese default, and saves it through
 * DirectoryService. Because of the count check, init can be called on every entry.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.i18n.Messages;
import com.dornemex.abi.lightapp.model.analysis.DirectoryDO;
import com.dornemex.abi.lightapp.repository.DirectoryRepository;
import com.dornemex.abi.lightapp.service.DirectoryService;
import com.dornemex.abi.lightapp.service.InitService;

/**
 * 用户初始化：首次使用的用户建立默认目录
 */
public class InitServiceImpl implements InitService {

    private DirectoryRepository directoryRepository;

    private DirectoryService directoryService;

    private DirectoryRepository getDirectoryRepository() {
        if (directoryRepository == null) {
            directoryRepository = new DirectoryRepository();
        }
        return directoryRepository;
    }

    private DirectoryService getDirectoryService() {
        if (directoryService == null) {
            directoryService = new DirectoryServiceImpl();
        }
        return directoryService;
    }

    @Override
    public void init(String unionId) {
        if (getDirectoryRepository().countByUnionIdIgnoreIsDeleted(unionId) > 0) {
            return;
        }
        DirectoryDO directory = new DirectoryDO();
        directory.setName(Messages.getMLS(ContextManager.getIi18nContext(), "myDefaultDirectory", "我的文件夹"));
        directory.setUnionId(unionId);
        directory.setSeq(1);
        // Saved through the directory service rather than the repository, so that service's own
        // save logic applies; null is passed as its second argument.
        getDirectoryService().saveOrUpdate(directory, null);
    }
}
