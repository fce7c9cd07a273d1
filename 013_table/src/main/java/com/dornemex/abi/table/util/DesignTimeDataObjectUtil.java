/*
 * Loads the design-time data object for a source through its domain. When the scene allows it, the
 * load goes through a JVM-wide cache keyed by client id and entity name. The listed database and
 * macro failures reach the caller. Other source or integrated failures are only logged, so the
 * caller may get null.
 */
package com.dornemex.abi.table.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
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
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.util.LogUtil;

/**
 * 取数体工具类
 */
public class DesignTimeDataObjectUtil {

    /**
     * A null result means either loading failed and was only logged, or the domain itself returned
     * null.
     */
    public static DesigntimeDataObject loadAndCache(UserContext userContext, String topEntityAssociateName, AbstractSource source,
                                                    AbstractDataSourceDomain sourceDomain, BoxFixScene fixScene)
            throws AbstractMacroException, DBKSQLNotSupportException, DBSPNotSupportException, DBSQLExcuseException, DBKSQLExcuseException, DBSPExecuteException, DBSPNotFoundResultSetException {
        DesigntimeDataObject designtimeDataObject = null;
        try {
            String clientId = ServerRequestInvokeContext.staticGetClientID();
            // Caching needs a client id from the current request context and a cachable domain. On
            // top of that, the scene must be preview with a non-BizMeta source, or datamodeling.
            // For example, a preview of a BizMeta source always loads fresh.
            if (null != clientId &&
                    sourceDomain.isDesignDataObjCachable() &&
                    ((fixScene == BoxFixScene.preview && source.getType() != SourceType.BizMeta) || fixScene == BoxFixScene.datamodeling)) {
                designtimeDataObject = DesignObjectGlobalJvmCache.getDesignDataObj(clientId, topEntityAssociateName);
                // On a miss the object is loaded once and stored under the same client id and
                // entity name, so later calls from that client reuse it.
                if (null == designtimeDataObject) {
                    designtimeDataObject = sourceDomain.getDesigntimeDataObject(userContext, source, topEntityAssociateName);
                    DesignObjectGlobalJvmCache.cacheDesignDataObj(clientId, topEntityAssociateName, designtimeDataObject);
                }
            } else {
                // Outside the cached cases, every call goes back to the domain.
                designtimeDataObject = sourceDomain.getDesigntimeDataObject(userContext, source, topEntityAssociateName);
            }
        } catch (AbstractMacroException e) {
            // These exceptions are rethrown unchanged. Their catches sit before the broader
            // AbstractSourceException and AbstractIntegratedException catches, so they escape
            // instead of being logged.
            throw e;
        } catch (DBKSQLNotSupportException e) {
            throw e;
        } catch (DBSPNotSupportException e) {
            throw e;
        } catch (DBSPNotFoundResultSetException e) {
            throw e;
        } catch (DBSQLExcuseException e) {
            throw e;
        } catch (DBKSQLExcuseException e) {
            throw e;
        } catch (DBSPExecuteException e) {
            throw e;
        } catch (AbstractSourceException e) {
            /*取数发生异常时不应该抛出*/
            LogUtil.error("数据表坏了", e);
        }catch (AbstractIntegratedException e) {
            LogUtil.error("数据表坏了", e);
        }
        // If a failure came after the assignment, for example while storing into the cache, the
        // loaded object is still returned.
        return designtimeDataObject;
    }

}
