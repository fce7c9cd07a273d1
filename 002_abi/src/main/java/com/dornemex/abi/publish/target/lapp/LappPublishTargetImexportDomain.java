/*
 * Supplies the light-app hooks used when themes are imported or exported. loadNewPublishPO creates
 * the publish record for an imported entry and places it under the fixed "lightapp" path of
 * LappPublishTargetDomain, so imported light-app publishes land where path lookups in that domain
 * expect them. The constructor passes its user context, transaction manager, executor and schedule
 * engine straight to the parent adapter.
 */
package com.dornemex.abi.publish.target.lapp;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imexport.model.po.AbstractPublishModel;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.vo.ExportPublishConflictVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 类的描述：导入导出适配类
 */
public class LappPublishTargetImexportDomain extends AbstractPublishTargetImexportDomain{


    public LappPublishTargetImexportDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    @Override
    public AbstractPublishModel createNewPublishModel() {
        return null;
    }

    @Override
    public void doExportPublishInfo(ZipOutputStream zipOutputStream, String themePathNameInZip, PublishPO storedPublishPo, ThemeVO themeVO, String themeId) throws ExportThemeException, AbstractIntegratedException {

    }

    @Override
    public void collectPublishInfo(ZipInputStream zipInputStream, String[] containPaths, AbstractThemeImportModel themeImportModel)
            throws ImportThemeException, AbstractIntegratedException {

    }

    @Override
    public void doImportPublishInfo(AbstractThemeImportModel abstractThemeImportModel, AbstractPublishImportModel publishImportModel, List<IFile> list) throws ImportThemeException, AbstractIntegratedException {

    }

	/**
	 * The new PublishPO gets only its path; publishTarget and newThemeGroup are not read, so every
	 * other field keeps its default value.
	 */
	@Override
	public PublishPO loadNewPublishPO(PublishTarget publishTarget, Map<String, String> newThemeGroup) throws AbstractIntegratedException, SQLException {
		PublishPO newPublishPO = new PublishPO();
		newPublishPO.setPath(LappPublishTargetDomain.PATH);
		return newPublishPO;
	}

	@Override
	public void doPublishNameDuplicate(List<ExportPublishConflictVO> confilctPublishList, ThemeVO editThemeVO, String importPath, String originalPublishName) throws AbstractIntegratedException, ImportThemeException {

	}

}
