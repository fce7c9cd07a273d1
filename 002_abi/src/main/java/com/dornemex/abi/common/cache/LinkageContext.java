/*
 * Keeps the embed flag and the linkage form infos keyed by entity name, in insertion order.
 * AbstractDataSource forwards its linkage setters here.
 */
package com.dornemex.abi.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkageContext {

    private boolean isEmbed;

    private Map<String, LinkageFormInfo> linkageFormInfos = new LinkedHashMap<>();

    public Map<String, LinkageFormInfo> getLinkageFormInfos() {
        return linkageFormInfos;
    }

    public boolean isEmbed() {
        return isEmbed;
    }

    public void setEmbed(boolean isEmbed) {
        this.isEmbed = isEmbed;
    }

    /**
     * Adding an info for an entity name that is already present replaces the old info. The entry
     * keeps its original position in the LinkedHashMap.
     */
    public void addLinkageFormInfo(String entityName, LinkageFormInfo formInfo){
        linkageFormInfos.put(entityName,formInfo);
    }

    public void addAllLinkageFormInfo(Map<String,LinkageFormInfo> linkFormInfo){
        linkageFormInfos.putAll(linkFormInfo);
    }

}
