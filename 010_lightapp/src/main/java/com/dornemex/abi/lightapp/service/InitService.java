/*
 * Single operation keyed by a unionId that returns nothing.
 */
package com.dornemex.abi.lightapp.service;

/**
 * 初始化授权应用
 * 
 */
public interface InitService {
    void init(String unionId);
}
