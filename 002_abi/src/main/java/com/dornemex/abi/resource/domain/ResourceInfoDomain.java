/*
 * Reaches the domain objects of each resource kind through one shared resource manager. Each
 * domain is built on first request and then reused.
 */
package com.dornemex.abi.resource.domain;

import com.dornemex.abi.filesystem.manager.fileresource.domain.FileResourceDomain;
import com.dornemex.abi.resource.AbstractResourceManager;

/**
 * 资源信息：经由资源管理器取得各类资源的领域对象
 */
public class ResourceInfoDomain {

    private final AbstractResourceManager resourceManager;

    /**
     * Null until first requested, and built from the same manager this object holds.
     */
    private FileResourceDomain fileResourceDomain;

    public ResourceInfoDomain(AbstractResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public FileResourceDomain getFileResourceDomain() {
        // The first call builds the domain, and every later call returns that same instance.
        if (fileResourceDomain == null) {
            fileResourceDomain = new FileResourceDomain(resourceManager);
        }
        return fileResourceDomain;
    }
}
