/*
 * Two scene constants with no fields or methods.
 */
package com.dornemex.abi.workbench.model.gpt;

/**
 * @Description: 场景类型
 */
public enum SceneType {

    workbench, analysis;

}
