/*
 * Declares one method that hands out an extension object of type T.
 */
package com.dornemex.abi.data.model.designtime;

public interface IEntityExtensionProvider <T>{
    T getExtendObject();
}
