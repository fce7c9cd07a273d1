package com.dornemex.abi.collaborationspace.model;

/**
 * 删除协作空间时仍占用该空间的应用；当前删除不受任何应用阻止，故没有取值
 */
public enum AppType {
}
