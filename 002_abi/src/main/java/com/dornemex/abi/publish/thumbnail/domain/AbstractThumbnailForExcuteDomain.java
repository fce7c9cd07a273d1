/*
 * Creates a mobile image from a thumbnail's schema model and uploads it under the thumbnail's
 * analysis id. Generation is allowed only when needToSchedule approves it. One path runs over all
 * publishes of a theme, and the other starts from a single thumbnail or analysis id. The
 * checkConnBeforeExe flag is shared state, checked both before the batch and inside
 * needToSchedule. Subclasses supply the data source used when the caller does not pass one.
 */
package com.dornemex.abi.publish.thumbnail.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.thumbnail.ThumbnailHelper;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ModelBookUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public abstract class AbstractThumbnailForExcuteDomain extends ThumbnailDomain {
	
	private boolean checkConnBeforeExe=true;//是否在执行任务前判断网络是否联通
	private IThemeDao themeDao;
	private ISubjectDao subjectDao;
	
	public AbstractThumbnailForExcuteDomain(UserContext userContext,
			ITransactionManagement tm, IDBExecutor dbExecutor,
			IScheduleEngine scheduleEngine) {
		super(userContext, tm, dbExecutor, scheduleEngine);
	}
	
	/**
	 * Created on first use with the inherited dbExecutor, then reused.
	 */
	private IThemeDao getThemeDao() {
		if (themeDao == null) {
			themeDao = new ThemeDaoImpl(dbExecutor);
		}
		return themeDao;
	}

	private ISubjectDao getSubjectDao() {
		if (subjectDao == null) {
			subjectDao = new SubjectDaoImpl(dbExecutor);
		}
		return subjectDao;
	}
	
	/**
	 * 设置执行任务前是否检测网络连接是否可用，默认检测
	 * 
	 * @param needCheck
	 */
	public void setConnCheckBeforeExe(boolean needCheck) {
		this.checkConnBeforeExe = needCheck;
	}

	/**
	 * Regenerates images for every publish of the theme, and never reports failures to the caller;
	 * the first exception is logged and ends the loop, so later publishes are skipped.
	 */
	public void batchGenerateAndUpdateMobileImage(AbstractDomain.IDataSourceCreator dataSourceCreator ,
			String themeId, LappUserContext lappCtx) {

		if (this.checkConnBeforeExe && !LappHelper.isConnAvailable()) {
			return;
		}
		try {
			List<String> publishIds = getPublishInfoDao().getPublishIdBythemeId(
					themeId);
			if (publishIds != null && !publishIds.isEmpty()) {
				for (String publishId : publishIds) {
					ThumbnailInfo thumbnailInfo = loadThumbnailInfoByPublishId(publishId);
					if (null != thumbnailInfo) {
						PublishPO publishInfo = getPublishInfoDao().getPublishInfoByInfoId(thumbnailInfo.getPublishId());
						// Passes false, so only the connection and the thumbnail's own schedule
						// period decide whether an image is made.
						singleGenerateAndUpdateMobileImage(dataSourceCreator, thumbnailInfo,publishInfo,false, lappCtx);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns true only when the connection check passes and the thumbnail has a schedule with a
	 * period. When checkPublishSourceSchedule is set, it also requires a publish that carries no
	 * data. For a subject-sourced publish, the theme must exist and the subject must have no
	 * scheduled period of its own. Example: thumbnail scheduled, check on, source subject, theme
	 * found, subject box period set gives false.
	 */
	private boolean needToSchedule(ThumbnailInfo thumbnailInfo, PublishPO publishInfo,
			boolean checkPublishSourceSchedule) throws SQLException,
			AbstractIntegratedException, ModelParseException,
			EncryptedLicenseCheckException {
		if (this.checkConnBeforeExe && !LappHelper.isConnAvailable()){
			return false;
		}
		Schedule schedule = thumbnailInfo.getSchedule();
		if (schedule == null || schedule.getPeriod() == null) {
			return false;
		}

		if (checkPublishSourceSchedule) {
			if (publishInfo == null) {
				return false;
			}
			String tagId = publishInfo.getTagId();
			if (publishInfo.isCarryData()) {
				return false;
			}

			// Publishes from any other source pass once the carry-data check has passed.
			if (PublishSourceEnum.subject == publishInfo.getPublishSourceType()) {
				ThemePO themePO = getThemeDao().getThemeByID(tagId);
				if (themePO != null) {
					// skip when the subject itself has a schedule set
					Box box = getSubjectDao().loadSubjectModelIncludePreset(
							publishInfo.getSpaceId(), tagId);
					schedule = box.getSchedule();
					if (schedule != null && schedule.getPeriod() != null) {
						return false;
					}
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Uses the caller's data source and builds the ModelBook from the raw schema bytes. SQL, IO
	 * and XML parsing errors are wrapped in PublishException, and other AbstractException types
	 * pass through unchanged.
	 */
	public void singleGenerateAndUpdateMobileImage(
			AbstractDomain.IDataSourceCreator dataSourceCreator, 	ThumbnailInfo thumbnailInfo, PublishPO publishInfo,boolean checkPublishSourceSchedule,
			LappUserContext lappCtx) throws AbstractException {
		try {
			if (!needToSchedule(thumbnailInfo, publishInfo,
					checkPublishSourceSchedule)) {
				return;
			}

			byte[] schemaContent = getSchemaManageDao().loadSchemaContent(
					thumbnailInfo.getSchemaId());

			ModelBook modelBook = ModelBookUtil.fromByte(schemaContent);
			IFile localImagePath = ThumbnailHelper.generateMobileImage(
					modelBook, dataSourceCreator,
					userContext.getIi18nContext(), thumbnailInfo);
			ThumbnailHelper.uploadImage(localImagePath,
					thumbnailInfo.getAnalysisId(), lappCtx);
		} catch (SQLException e) {
			throw new PublishException(e);
		} catch (IOException e) {
			throw new PublishException(e);
		} catch (XmlParsingException e) {
			throw new PublishException(e);
		}
	}

	/**
	 * Resolves the thumbnail and its publish first and throws PublishNotFoundException if either
	 * is missing. It loads the ModelBook directly and gets a data source from the subclass under a
	 * fresh random source id.
	 */
	public void singleGenerateAndUpdateMobileImage(String analysisId,
			boolean checkPublishSourceSchedule,
			LappUserContext lappCtx) throws AbstractException {
		try {
			ThumbnailInfo thumbnailInfo = this.loadThumbnailInfoByAnalysisId(analysisId);
			if (thumbnailInfo == null) {
				throw new PublishNotFoundException();
			}
			
			PublishPO publishInfo = getPublishInfoDao().getPublishInfoByInfoId(thumbnailInfo.getPublishId());
			if (publishInfo == null) {
				throw new PublishNotFoundException();
			}

			if (!needToSchedule(thumbnailInfo, publishInfo,
					checkPublishSourceSchedule)) {
				return;
			}

			ModelBook modelBook = getSchemaManageDao().loadSchemaModelBook(
					thumbnailInfo.getSchemaId());

			AbstractDomain.IDataSourceCreator dataSourceCreator = getDataSource(
					UUID.randomUUID().toString(), thumbnailInfo.getPublishId());
			
			IFile localImagePath = ThumbnailHelper.generateMobileImage(
					modelBook, dataSourceCreator,
					userContext.getIi18nContext(), thumbnailInfo);
			ThumbnailHelper.uploadImage(localImagePath,
					thumbnailInfo.getAnalysisId(), lappCtx);
		}  catch (SQLException e) {
			throw new PublishException(e);
		} catch (IOException e) {
			throw new PublishException(e);
		} catch (XmlParsingException e) {
			throw new PublishException(e);
		}
	}
	
	/**
	 * Gives the data source for a publish; sourceId is a new random UUID on each call from this
	 * class.
	 */
	protected abstract AbstractDomain.IDataSourceCreator getDataSource(String sourceId,String publishId) throws AbstractException;
}
