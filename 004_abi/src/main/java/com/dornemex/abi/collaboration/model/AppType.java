/*
 * Names the application a collaboration space belongs to; ABI is the only value.
 */
package com.dornemex.abi.collaboration.model;

/**
 * 协作空间所属的应用
 */
public enum AppType {

    ABI
}
