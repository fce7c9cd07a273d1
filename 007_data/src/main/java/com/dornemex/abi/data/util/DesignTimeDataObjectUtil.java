/*
 * Loads the design-time model of one top entity from a source through its data source domain. When
 * conditions allow, it reuses a JVM-wide cache keyed by client ID and entity key: hits skip the
 * domain call, and misses load and store the result. A fixed group of database and macro
 * exceptions propagates to the caller, while other source and integrated failures are logged and
 * yield null.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.db.DBKSQLExcuseException;
import com.dornemex.abi.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.abi.data.exception.db.DBSPExecuteException;
import com.dornemex.abi.data.exception.db.DBSPNotFoundResultSetException;
import com.dornemex.abi.data.exception.db.DBSPNotSupportException;
import com.dornemex.abi.data.exception.db.DBSQLExcuseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.DesignObjectGlobalJvmCache;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.runtime.process.BoxFixScene;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.util.LogUtil;

public class DesignTimeDataObjectUtil {

  /**
   * 从当前的数据源域模型中获取给定数据源、给定实体的设计时模型，并且可以进行缓存以加速相应的过程
   *
   * @param userContext           当前的用户环境信息
   * @param topEntityAssociateKey 实体的关联名称
   * @param source                当前的数据源信息
   * @param sourceDomain          当前的数据源域模型
   */
  public static DesigntimeDataObject loadAndCache(UserContext userContext, final String topEntityAssociateKey,
      AbstractSource source, AbstractDataSourceDomain sourceDomain,
      BoxFixScene fixScene)
      throws AbstractMacroException, DBKSQLNotSupportException, DBSPNotSupportException, DBSQLExcuseException, DBKSQLExcuseException, DBSPExecuteException, DBSPNotFoundResultSetException {
    DesigntimeDataObject designtimeDataObject = null;
    try {
      //1.尝试获取当前的CLIENT_ID
      String clientId = ServerRequestInvokeContext.staticGetClientID();
      //2.检查当前是否能够通过缓存获取设计时模型
      // 2.1 不为null,且从域模型可以获取缓存key .本质:在设计时，根据数据源类型判断
      if (null != clientId && sourceDomain.isDesignDataObjCachable()
          && ((fixScene == BoxFixScene.preview && source.getType() != SourceType.BizMeta)
          || fixScene == BoxFixScene.datamodeling)) {
        designtimeDataObject = DesignObjectGlobalJvmCache.getDesignDataObj(clientId, topEntityAssociateKey);
        if (null == designtimeDataObject) {
          // On a cache miss, loads from the domain and stores the result under the same client ID
          // and key for later calls.
          designtimeDataObject = sourceDomain.getDesigntimeDataObject(userContext, source, topEntityAssociateKey);
          //替换当前缓存内存
          DesignObjectGlobalJvmCache.cacheDesignDataObj(clientId, topEntityAssociateKey, designtimeDataObject);
        }
      } else {
        // The uncached path loads afresh on every call and never touches the cache.
        designtimeDataObject = sourceDomain.getDesigntimeDataObject(userContext, source, topEntityAssociateKey);
      }
    } catch (AbstractMacroException e) {
      // These specific catches come before the broad ones, so any of them that is also an
      // AbstractSourceException or AbstractIntegratedException is rethrown rather than logged.
      throw e;
    }catch (DBKSQLNotSupportException e) {
      throw e;
    }catch (DBSPNotSupportException e) {
      throw e;
    }catch (DBSPNotFoundResultSetException e) {
      throw e;
    }catch (DBSQLExcuseException e) {
      throw e;
    }catch (DBKSQLExcuseException e) {
      throw e;
    }catch (DBSPExecuteException e) {
      throw e;
    }
     catch (AbstractSourceException e) {
      // If the domain load itself threw, the result variable is still null, so the caller receives
      // null.
      LogUtil.error("数据表坏了", e);
    } catch (AbstractIntegratedException e) {
      LogUtil.error("数据表坏了", e);
    }
    return designtimeDataObject;
  }


}
