package com.dornemex.abi.publish.model;

/**
 * 抽象的发布结果源。
 *
 */
public abstract class AbstractPublishSourceModel {

}
