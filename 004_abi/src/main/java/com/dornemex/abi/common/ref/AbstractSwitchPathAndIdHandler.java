/*
 * Serves as the base for converters between reference paths and ids, holding the user context,
 * transaction and database executor for subclasses. A static registry, shared by every instance,
 * stores constructors of IUpdateRefPathAndIdHandler implementations. Both update methods build a
 * fresh handler from each registered constructor with this object's context, then call it in
 * registration order. Handlers must be registered before an update runs to take part in it. The
 * deleted-category and deleted-publish labels are localized on first use and cached per instance.
 */
package com.dornemex.abi.common.ref;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.ref.model.RefTypeEnum;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 路径和id转换
 */
public abstract class AbstractSwitchPathAndIdHandler implements ISwitchPathAndIdHandler {
    /**
     * Registration order is preserved. Nothing checks for duplicates, so a class registered twice
     * runs twice per update.
     */
    private static List<Constructor<? extends IUpdateRefPathAndIdHandler>> UPDATECLASSES =
            new ArrayList<Constructor<? extends IUpdateRefPathAndIdHandler>>();

    protected UserContext userContext;
    protected ITransactionManagement tx;
    protected IDBExecutor dbExecutor;
    
    private String groupHasDeleted;
    private String publishHasDeleted;

    /**
     * Resolves the public (UserContext, ITransactionManagement, IDBExecutor) constructor at
     * registration time. A class without one fails here with a RuntimeException rather than later,
     * during an update.
     */
    public static void registUpdateRefPathAndIdHandler(Class<? extends IUpdateRefPathAndIdHandler> clazz) {
        try {
            Constructor<? extends IUpdateRefPathAndIdHandler> constructor =
                    clazz.getConstructor(UserContext.class, ITransactionManagement.class, IDBExecutor.class);
            UPDATECLASSES.add(constructor);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public AbstractSwitchPathAndIdHandler(UserContext userContext,
                                          ITransactionManagement tx, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.tx = tx;
        this.dbExecutor = dbExecutor;
    }

    /**
     * Localizes the label with this instance's user context on the first call and returns the
     * cached string afterwards.
     */
    public String getGroupHasDeleted() {
        if (groupHasDeleted == null) {
            groupHasDeleted = Messages.getMLS(userContext, "groupHasDeleted", "分类被删除", Messages.ProjectName.ABI_THEME);
        }
        return groupHasDeleted;
    }

    public String getPublishHasDeleted() {
        if (publishHasDeleted == null) {
            publishHasDeleted = Messages.getMLS(userContext, "publishHasDeleted", "发布被删除", Messages.ProjectName.ABI_THEME);
        }
        return publishHasDeleted;
    }

    /**
     * Creates a new handler for each registered constructor and passes the same arguments to each.
     * A construction failure is wrapped in IntegratedRuntimeException and stops the loop, leaving
     * earlier handlers' work in place. Exceptions thrown by a handler propagate unchanged.
     */
    protected void updateRefIdToPath(RefTypeEnum refType, String refPath, String refToId, String userId)
            throws AbstractIntegratedException, SQLException {
        for (Constructor<? extends IUpdateRefPathAndIdHandler> updateClass : UPDATECLASSES) {
            IUpdateRefPathAndIdHandler updateRefPathAndIdHandler = null;
            try {
                updateRefPathAndIdHandler = updateClass.newInstance(userContext, tx, dbExecutor);
            } catch (Exception e) {
                throw new IntegratedRuntimeException(e);
            }
            updateRefPathAndIdHandler.updateRefIdToPath(refType, refPath, refToId, userId);
        }
    }

    /**
     * Mirrors updateRefIdToPath in the other direction, with the same ordering and the same
     * failure behaviour.
     */
    protected void updateRefPathToId(RefTypeEnum refType, String refPath, String refId, String userId)
            throws AbstractIntegratedException, SQLException {
        for (Constructor<? extends IUpdateRefPathAndIdHandler> updateClass : UPDATECLASSES) {
            IUpdateRefPathAndIdHandler updateRefPathAndIdHandler = null;
            try {
                updateRefPathAndIdHandler = updateClass.newInstance(userContext, tx, dbExecutor);
            } catch (Exception e) {
                throw new IntegratedRuntimeException(e);
            }
            updateRefPathAndIdHandler.updateRefPathToId(refType, refPath, refId, userId);
        }
    }

    /**
     * Implementations must declare the public three-argument constructor that
     * registUpdateRefPathAndIdHandler looks up.
     */
    public interface IUpdateRefPathAndIdHandler {
        void updateRefIdToPath(RefTypeEnum refType, String refPath, String refToId, String userId)
                throws AbstractIntegratedException, SQLException;

        void updateRefPathToId(RefTypeEnum refType, String refPath, String refId, String userId)
                throws AbstractIntegratedException, SQLException;
    }
}
