/*
 * Contract for extracting the macro UIDs referenced by a business metadata source, with a variant
 * that also takes a fromId.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;

import java.util.List;

/**
 * 宏指令引用收集接口
 * 
 */
public interface ICollectBizMetaSourceRefMacro {
    
    List<String> collectMacroUId(AbstractBizMetaSource source);

    List<String> collectMacroUId(AbstractBizMetaSource source, String fromId);
}
