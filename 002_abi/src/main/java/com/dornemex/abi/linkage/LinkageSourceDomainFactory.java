/*
 * Keeps a static HashMap from business-metadata type to ILinkageSourceSupporter, filled by
 * register calls and read by lookups from a source.
 */
package com.dornemex.abi.linkage;

import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;

import java.util.HashMap;
import java.util.Map;

// 按业务元数据类型获取联查来源支持器
public class LinkageSourceDomainFactory {
	 
    private static Map<String, ILinkageSourceSupporter> linkageSourceSupporterMap = new HashMap<String, ILinkageSourceSupporter>();
 
    /**
     * A second registration for the same type replaces the first.
     */
    public static void setLinkageSourceDomain(String sourceType, ILinkageSourceSupporter linkageSourceSupporter){
    	linkageSourceSupporterMap.put(sourceType, linkageSourceSupporter);
    }
	
    public static ILinkageSourceSupporter getLinkageSourceDomain(AbstractSource source) {
    	String bizMetaType = null;
		// Any other source, including null, looks up the null key and gets null unless a supporter
		// was registered under a null type.
		if (source instanceof AbstractBizMetaSource) {
			AbstractBizMetaSource bizMetaSource = (AbstractBizMetaSource) source;
			bizMetaType = bizMetaSource.getBizMetaType();
		}
        return linkageSourceSupporterMap.get(bizMetaType);
    }
}
