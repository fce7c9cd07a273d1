/*
 * Converts subject references between a theme id and a path made of a theme group name and theme
 * name. One lookup takes the group and name as separate strings, while the other pair uses a
 * JSON-encoded PathModel that also carries a namespace. Preset themes are written with the system
 * namespace. Reading a system path as an admin looks the group up under the preset user. Theme and
 * group DAOs are created lazily on the inherited executor, and every lookup returns null rather
 * than failing when a group or theme is missing.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.AbstractSwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;

import java.sql.SQLException;

/**
 * 数据表引用的路径与ID转换处理类
 */
public class SubjectSwitchPathAndIdHandler extends AbstractSwitchPathAndIdHandler {
    /**
     * Both DAO fields stay null until their getters create them; access them only through the
     * getters.
     */
    private IThemeGroupDao iThemeGroupDao;
    private IThemeDao iThemeDao;

    public SubjectSwitchPathAndIdHandler(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor) {
        super(userContext, tx, dbExecutor);
    }

    protected IThemeDao getThemeDao() {
        if (iThemeDao == null) {
            iThemeDao = new ThemeDaoImpl(dbExecutor);
        }
        return iThemeDao;
    }

    protected IThemeGroupDao getThemeGroupDao() {
        if (iThemeGroupDao == null) {
            iThemeGroupDao = new ThemeGroupDaoImpl(dbExecutor);
        }
        return iThemeGroupDao;
    }

    /**
     * Finds the group by name for userId, then the theme by name inside that group. Returns null
     * if either step finds nothing.
     */
    @Override
    public String switchRefPathToId(String refPath, String name, String userId)
            throws AbstractIntegratedException, SQLException {
        ThemeGroupVO themeGroupVO = getThemeGroupDao().loadThemeGroupByGroupName(userId, refPath);
        if (themeGroupVO != null) {
            String themeGroupId = themeGroupVO.getThemeGroupID();
            ThemeVO themeVO = getThemeDao().loadThemeByName(themeGroupId, name, "0");
            if (themeVO != null) {
                return themeVO.getThemeID();
            }
        }
        return null;

    }

    /**
     * Returns null unless both the theme and its group exist. Otherwise encodes namespace, group
     * name and theme name as JSON, which the single-path switchRefPathToId overload decodes back.
     */
    @Override
    public String switchRefIdToPath(String refToId, String userId) throws AbstractIntegratedException, SQLException {
        ThemePO themePO = getThemeDao().getThemeByID(refToId);
        if (themePO != null) {
            ThemeGroupVO themeGroupVO = getThemeGroupDao().loadThemeGroupByGroupId(themePO.getGroupID());
            if (themeGroupVO != null) {
                // Preset themes get the system namespace and all others the user namespace, which
                // drives the user switch when the path is read back.
                String nameSpace = (themePO.isPreset() ? NameSpace.system.toPersistance()
                        : NameSpace.user.toPersistance());
                PathModel pathModel = new PathModel();
                pathModel.setNameSpace(nameSpace);
                pathModel.setGroupName(themeGroupVO.getThemeGroupName());
                pathModel.setName(themePO.getThemeName());
                return JsonUtil.encodeToString(pathModel);
            }
        }
        return null;
    }

    /**
     * Delegates to the parent's shared update with the reference type fixed to subject; the next
     * method does the same for the reverse direction.
     */
    @Override
    public void replacePersistentPathToId(String refPath, String refId, String userId)
            throws SQLException, AbstractIntegratedException {
        updateRefPathToId(RefTypeEnum.subject, refPath, refId, userId);
    }

    @Override
    public void replacePersistentIdToPath(String refPath, String refToId, String userId)
            throws SQLException, AbstractIntegratedException {
        updateRefIdToPath(RefTypeEnum.subject, refPath, refToId, userId);
    }

    /**
     * Missing themes count as not preset, the same rule SubjectHandler.isRefPreset applies.
     */
    public boolean RefIsPreset(String refToId) throws AbstractIntegratedException, SQLException {
        ThemePO themePO = getThemeDao().getThemeByID(refToId);
        if (themePO != null) {
            return themePO.isPreset();
        }
        return false;
    }

    /**
     * Returns null when the JSON does not decode to a PathModel.
     */
    @Override
    public String switchRefPathToId(String fullPath, String userId) throws AbstractIntegratedException, SQLException {
        PathModel pathModel = JsonUtil.decodeFromString(fullPath, PathModel.class);
        if (pathModel == null) {
            return null;
        } else if (NameSpace.system.toPersistance().equals(pathModel.getNameSpaceWithSign())) {
            // 系统命名空间，当前用户为管理员时转成预置用户的id
            if (IntegratedHelper.isCurrentUserInQingAdminRole()) {
                // For a system-namespace path read by an admin, the group lookup runs under the
                // preset user's id. A non-admin keeps their own id, so preset groups resolve only
                // if they are visible under that id.
                userId = IntegratedHelper.getPresetUserId();
            }
        }
        ThemeGroupVO themeGroupVO = getThemeGroupDao().loadThemeGroupByGroupName(userId, pathModel.getGroupName());
        if (themeGroupVO != null) {
            String themeGroupId = themeGroupVO.getThemeGroupID();
            ThemeVO themeVO = getThemeDao().loadThemeByName(themeGroupId, pathModel.getName(), "0");
            if (themeVO != null) {
                return themeVO.getThemeID();
            }
        }
        return null;
    }

    /**
     * Subject references have no empty-path form, so this returns null.
     */
    @Override
    public String createEmptyPath() {
        return null;
    }

}
