/*
 * Keeps, for one box and user, the fields analysed per entity, so a later request for an entity
 * also returns fields asked for earlier. refreshAnalysisFields first collects the entity names of
 * the incoming fields. It then loads each entity's remembered fields into the result, dropping
 * those no longer in the live metadata. Last, it adds the incoming fields to both the result and
 * the history. The object is a session cache entry keyed by box and user, stored as JSON.
 */
package com.dornemex.abi.datasource.join.cache;

import com.dornemex.abi.common.cache.ISessionCacheable;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 当前盒子对实体的解析字段记录
 */
public class BoxTableFieldAnalysisHistory implements ISessionCacheable {

  private String boxId;
  private String userId;
  /**
   * Entity name to remembered fields; an entity's set is created by syncFromHistoryAnalysisFields
   * the first time that entity appears.
   */
  private Map<String, Set<DSFieldKey>> tableAnalysisFields = new HashMap<>();

  public void setBoxId(String boxId) {
    this.boxId = boxId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public Set<DSFieldKey> refreshAnalysisFields(Set<DSFieldKey> analysisFields, 
      Map<String, MetaInfo> liveEntityMetas) {

    // 需要返回的
    Set<DSFieldKey> totalAnalysisFields = new HashSet<>(16);
    // 获取本次加入的实体名称
    Set<String> entityNames = getEntityNames(analysisFields);
    // 从历史里面加载总需要的并做下清理，按实体名称找
    syncFromHistoryAnalysisFields(liveEntityMetas, entityNames, totalAnalysisFields);

    // The history lookup below cannot return null because the sync step has already created a set
    // for every entity name in analysisFields, so the sync must run before this loop.
    for (DSFieldKey dsFieldKey : analysisFields) {
      // 加入到本次
      totalAnalysisFields.add(dsFieldKey);

      // 记录上次的到缓存
      Set<DSFieldKey> history = tableAnalysisFields.get(dsFieldKey.getEntityName());
      // 不把行号加入到历史字段里面
      if(!dsFieldKey.getPropertyName().contains("_ROWID_")) {
        // Fields whose property name contains _ROWID_ go into this call's result but are never
        // remembered, so a later call does not get them back from history.
        history.add(dsFieldKey);
      }
    }

    return totalAnalysisFields;
  }

  private void syncFromHistoryAnalysisFields(Map<String, MetaInfo> liveEntityMetas, 
      Set<String> entityNames, Set<DSFieldKey> totalAnalysisFields) {

    // Example: history {A:[a1,b1]}, incoming fields of entities A and C gives C a new empty set
    // and adds a1,b1 to the result.
    for (String entityName : entityNames) {
      // 缓存中的
      Set<DSFieldKey> currentCached = tableAnalysisFields.get(entityName);

      if(null == currentCached) {
        // 新的实体
        currentCached = new HashSet<>();
        tableAnalysisFields.put(entityName, currentCached);

      } else {
        // 已经存在的实体
        MetaInfo metaInfo = liveEntityMetas.get(entityName);

        // With no live metadata for the entity, its cached fields are kept unchanged and still
        // returned.
        if(null != metaInfo) {
          // 从实体里面构建字段信息
          Set<String> allFieldNames = new HashSet<>(metaInfo.getFieldNames());

          // 清理废字段，字段模型发生了改变进行废字段的清理
          for (Iterator<DSFieldKey> iterator = currentCached.iterator(); iterator.hasNext();) {
            DSFieldKey currentCacheField = iterator.next();
            // Example: cached {a,b} with live field names {a,c} removes b from the history itself,
            // not only from this result.
            if(!allFieldNames.contains(currentCacheField.getPropertyName())) {
              iterator.remove();
            }
          }
        }
      }

      // 全部加入进去
      totalAnalysisFields.addAll(currentCached);
    }
  }

  private Set<String> getEntityNames(Set<DSFieldKey> analysisFields) {
    Set<String> entityNames = new HashSet<>(16);

    for (DSFieldKey dsFieldKey : analysisFields) {
      String entityName = dsFieldKey.getEntityName();
      entityNames.add(entityName);
    }

    return entityNames;
  }

  @Override
  public String getCacheKey() {
    // Key pattern is boxId_userId_AnalysisFields; a null id shows up as the text "null" in the
    // key.
    return boxId + "_" + userId + "_AnalysisFields";
  }

  @Override
  public String toJson() {
    return JsonUtil.encodeToString(this);
  }

  @Override
  public ISessionCacheable fromJson(String json) {
    return JsonUtil.decodeFromString(json, this.getClass());
  }

  public int getTimeoutSeconds() {
    // 172800 seconds is 48 hours.
    return 172800;
  }
}
