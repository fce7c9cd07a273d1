/*
 * Cache entry for a join result file that may be shared by several users of the global cache,
 * holding its key, file name, the entity names on each join side, a share count and the time spent
 * building it. It is stored and restored as JSON, and its lifetime comes from JoinConfig.
 */
package com.dornemex.abi.datasource.join.cache;

import com.dornemex.abi.common.cache.ISessionCacheable;
import com.dornemex.abi.datasource.join.config.JoinConfig;
import com.dornemex.abi.util.JsonUtil;

import java.util.Set;

/**
 * 共享的join文件缓存信息
 */
public class SharedJoinFile implements ISessionCacheable {

  /**
   * 缓存key
   */
  private String cacheKey;
  /**
   * 文件名称
   */
  private String joinFileName;
  /**
   * 依赖左边的实体集合
   */
  private Set<String> leftEntityNames;
  /**
   * 依赖右边的实体集合
   */
  private Set<String> rightEntityNames;
  /**
   * 共享次数，清理使用
   */
  private int sharedCount = 0;

  /**
   * 花费时间
   */
  private long cost;

  // json
  public SharedJoinFile() {}

  public long getCost() {
    return cost;
  }

  public void setCost(long cost) {
    this.cost = cost;
  }

  public void setCacheKey(String cacheKey) {
    this.cacheKey = cacheKey;
  }

  public void setJoinFileName(String joinFileName) {
    this.joinFileName = joinFileName;
  }

  @Override
  public String getCacheKey() {
    // Returns whatever setCacheKey stored, so the entry has no key until that is called.
    return cacheKey;
  }

  @Override
  public String toJson() {
    return JsonUtil.encodeToString(this);
  }

  @Override
  public ISessionCacheable fromJson(String json) {
    return JsonUtil.decodeFromString(json, this.getClass());
  }

  @Override
  public int getTimeoutSeconds() {
    // Read on every call, so a change to the JoinConfig timeout applies to entries cached after
    // it.
    return JoinConfig.getInstance().getTimeout();
  }

  public String getJoinFileName() {
    return joinFileName;
  }

  public int getSharedCount() {
    return sharedCount;
  }

  /**
   * The count has no bounds; SharedJoinFileCacheCleaner decrements it and removes the entry once
   * it reaches zero.
   */
  public void increaseCount() {
    sharedCount++;
  }

  public void decreaseCount() {
    // May go below zero if called more often than increaseCount.
    sharedCount--;
  }

  public Set<String> getLeftEntityNames() {
    return leftEntityNames;
  }

  public void setLeftEntityNames(Set<String> leftEntityNames) {
    this.leftEntityNames = leftEntityNames;
  }

  public Set<String> getRightEntityNames() {
    return rightEntityNames;
  }

  public void setRightEntityNames(Set<String> rightEntityNames) {
    this.rightEntityNames = rightEntityNames;
  }
}
