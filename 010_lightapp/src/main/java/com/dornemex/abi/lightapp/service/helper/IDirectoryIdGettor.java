/*
 * Callback that reads a directory id from any entity type, so the datacenter filters work on lists
 * of any kind.
 */
package com.dornemex.abi.lightapp.service.helper;

/**
 * 取数据所在目录的id，用于按数据集过滤
 */
public interface IDirectoryIdGettor<T> {

    long getDirectoryId(T data);
}
