/*
 * Implemented by objects that can list the macro UIDs they reference.
 */
package com.dornemex.abi.macro.domain;

import java.util.List;

/**
 * 若需要记录宏引用，则需要实现该接口
 * 
 */
public interface IMacroRefable {
    List<String> collectMacroUid();
}
