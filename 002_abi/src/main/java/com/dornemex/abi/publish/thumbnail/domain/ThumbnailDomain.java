/*
 * Manages the thumbnail record attached to a publish entry. A save puts a model book into a newly
 * generated schema row, registers a refresh job when the schedule has a period, and stores the
 * thumbnail row linking the publish, schema and analysis ids. saveThumbnailInfo and
 * updateThumbnailInfo wrap their work in tx.beginRequired, tx.markRollback and tx.end, wrapping
 * SQL, schedule and XML failures in PublishException. The three DAOs are built lazily from the
 * shared dbExecutor and cached in fields. Deleting removes the thumbnail row, its schema content
 * and the job registered under the analysis id.
 */
package com.dornemex.abi.publish.thumbnail.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.exception.PublishScheduleModelException;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.thumbnail.dao.ThumbnailInfoDao;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailVO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.util.ModelBookUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 缩略图发布相关逻辑处理类
 * 
 */
public class ThumbnailDomain {
	/**
	 * Supplies the user, organisation and tenant under which jobs are saved, and is passed to
	 * deleteJob.
	 */
	protected UserContext userContext;
	protected IDBExecutor dbExecutor;
	protected ITransactionManagement tx;
	protected IScheduleEngine scheduleEngine;
	/**
	 * Null until getThumbnailInfoDao first runs, so use the getter rather than the field; the
	 * other two DAO fields work the same way.
	 */
	private ThumbnailInfoDao thumbnailInfoDao;
	private PublishInfoDao publishDao;
	private SchemaManageDao schemaManageDao;

	public ThumbnailDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
			IScheduleEngine scheduleEngine) {
		this.userContext = userContext;
		this.tx = tx;
		this.dbExecutor = dbExecutor;
		this.scheduleEngine = scheduleEngine;
	}
	
	/**
	 * 得到Schema的数据访问类
	 * 
	 * @return schemaManageDao
	 */
	public SchemaManageDao getSchemaManageDao() {
		// Built once per domain instance and reused, so every DAO here runs its statements through
		// the same dbExecutor.
		if (schemaManageDao == null) {
			schemaManageDao = new SchemaManageDao(dbExecutor);
		}
		return schemaManageDao;
	}
	
	protected PublishInfoDao getPublishInfoDao() {
		if (null == publishDao) {
			publishDao = new PublishInfoDao(dbExecutor);
		}
		return publishDao;
	}
	
	protected ThumbnailInfoDao getThumbnailInfoDao() {
		if (null == thumbnailInfoDao) {
			thumbnailInfoDao = new ThumbnailInfoDao(dbExecutor);
		}
		return thumbnailInfoDao;
	}

	/**
	 * The caller must already hold a transaction. Steps run in this order: check the publish
	 * exists, optionally clear the old thumbnail, resolve the job name, create a schema, save the
	 * job, then insert the thumbnail row. The returned VO carries the new thumbnail id and a
	 * connection-availability flag.
	 */
	public ThumbnailVO saveThumbnailInfoWithoutTx(ThumbnailInfo thumbnailInfo,
			String userId, boolean overWrite, String publishName) throws PersistentModelParseException,
			PersistentModelTooModernException, PublishException, AbstractIntegratedException,
			SQLException, ScheduleEngineException, XmlParsingException, IOException, ScheduleModelParseException {
		ThumbnailVO vo = new ThumbnailVO();

		Schedule schedule = thumbnailInfo.getSchedule();
		// True only when a schedule with a non-null period is present, which is the same test
		// saveJob uses to decide whether to register a job.
		boolean isSchedule = (schedule != null && schedule.getPeriod() != null);

		String publishId = thumbnailInfo.getPublishId(); // 发布ID
		String analysisId = thumbnailInfo.getAnalysisId(); // 分析模型ID

		PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId); // 发布信息
		if (publishPO == null) {
			throw new PublishNotFoundException();
		}
		// Overwriting first deletes the stored thumbnail row, its schema content and its job, so
		// the rows inserted below do not sit beside the old ones.
		if (overWrite) {
			deleteByPublishIdWithoutTx(publishId);
		}
		
		// A blank name falls back to the publish entry's stored name. A given name gets a random
		// UUID appended with no separator, so "Sales" becomes "Sales" followed by a 36-character
		// UUID.
		if (StringUtils.isBlank(publishName)) { // 根据发布名称
			publishName = publishPO.getName();
		} else {
			publishName = publishName + UUID.randomUUID();
		}

		ModelBook modelBook = null;
		String schemaId = thumbnailInfo.getSchemaId();
		// Both branches generate a fresh schema id. Without a source schema, the model book sent
		// with the request is stored. With one, the source schema's bytes are loaded and parsed,
		// so the thumbnail gets its own copy under the new id.
		if (schemaId == null) { // 如果schemaID为空，则使用页面传上来的modelBook
			schemaId = dbExecutor.genStringId("T_ABI_SASchema"); // 生成新的schema
			
			modelBook = thumbnailInfo.getModelBook();
		} else {// 复制一份schema并关联
			schemaId = dbExecutor.genStringId("T_ABI_SASchema"); // 生成新的schema
			byte[] schemaContent = getSchemaManageDao().loadSchemaContent(thumbnailInfo.getSchemaId());
            modelBook = ModelBookUtil.fromByte(schemaContent);
		}
		// Runs for both branches, and before the job and the thumbnail row are written.
		getSchemaManageDao().insertSchemaContentAndRef(schemaId, modelBook);  // insert into db
		
		// 保存或修改Job
		saveJob(analysisId, publishId, publishName, schedule, userId, publishPO.getSpaceId());
		
		// The generated schemaId is passed here, not the one held in thumbnailInfo.
		String thumbnailId = getThumbnailInfoDao().saveThumbnailInfo(thumbnailInfo, publishId, schemaId, analysisId);

		vo.setThumbnailInfoId(thumbnailId);
		
		// Connectivity is checked only when a job was scheduled; otherwise the VO reports the
		// connection as available.
		boolean conAvailable = isSchedule ? LappHelper.isConnAvailable() : true; // 检查连接的可用性
		vo.setConAvailable(conAvailable);

		return vo;
	}

	/**
	 * AbstractIntegratedException is marked for rollback and rethrown as is. SQL, schedule, XML
	 * and IO failures are marked for rollback and rethrown wrapped in PublishException. tx.end in
	 * finally runs on every path.
	 */
	public ThumbnailVO saveThumbnailInfo(ThumbnailInfo thumbnailInfo,
			String userId, boolean overWrite, String publishName) throws AbstractIntegratedException,
			PublishException, PersistentModelParseException, PersistentModelTooModernException {
		try {
			tx.beginRequired();
			return saveThumbnailInfoWithoutTx(thumbnailInfo, userId, overWrite, publishName);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new PublishException(e);
		} catch (ScheduleModelParseException e) {
			tx.markRollback();
			throw new PublishException(e);
		} catch (ScheduleEngineException e) {
			tx.markRollback();
			throw new PublishException(e);
		} catch (XmlParsingException e) {
			tx.markRollback();
			throw new PublishException(e);
		} catch (IOException e) {
			tx.markRollback();
			throw new PublishException(e);
		} finally {
			tx.end();
		}
	}

	/**
	 * Jobs are saved with JobType "updateLappThumbnail", and both pkId and analysisId are set to
	 * the analysis id. Without a period it returns without touching any existing job, so callers
	 * that replace a schedule delete the old job first.
	 */
	private void saveJob(String analysisId, String publishId, String publishName,
			Schedule schedule, String userId, String spaceId) throws AbstractIntegratedException,
			ScheduleModelParseException, ScheduleEngineException {
		if (schedule != null && schedule.getPeriod() != null) {//有定时的时，修改Job
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("JobType", "updateLappThumbnail");
			params.put("pkId", analysisId);
			params.put("analysisId", analysisId);
			params.put("userId", userId);
			params.put("publishId", publishId);
			params.put("publishName", publishName);
			params.put("spaceId", spaceId);
			AbstractJobParam jobParam = scheduleEngine.createJobParam(params);
			// The job owner comes from userContext, while the userId argument travels only inside
			// the job parameters.
			scheduleEngine.saveJob(userContext.getUserId(), userContext
					.getSystemVarStringValue(SystemVarType.ORG_ID), userContext.getTenantId(),
					schedule, jobParam);
		} else { //去掉定时
			return;
		}
	}

	/**
	 * The caller must hold a transaction. When no thumbnail row exists for the publish id, nothing
	 * is deleted and no error is raised.
	 */
	public void deleteByPublishIdWithoutTx(String publishId)
			throws AbstractIntegratedException, SQLException,
			ScheduleEngineException, PublishException, 
			PersistentModelParseException, PersistentModelTooModernException {
		// Throws PublishNotFoundException when the publish entry itself is missing, before
		// anything is deleted.
		loadThumbnailInfoByPublishId(publishId);
		ThumbnailInfo model = getThumbnailInfoDao().getThumbnailModelByPublishId(publishId);
		if (null != model) {
			getThumbnailInfoDao().deleteThumbnailInfo(publishId);
			getSchemaManageDao().deleteSchemaContent(model.getSchemaId());
			//删除Job
			scheduleEngine.deleteJob(userContext, null, model.getAnalysisId());
		}
	}

	/**
	 * Returns null when no row exists for the analysis id. Otherwise the stored schema bytes are
	 * parsed and attached as the model book.
	 */
	public ThumbnailInfo loadThumbnailInfoByAnalysisId(String analysisId)
			throws PublishScheduleModelException,
			AbstractIntegratedException, SQLException,
			PersistentModelParseException, PersistentModelTooModernException,
			XmlParsingException, IOException {
		ThumbnailInfo model = getThumbnailInfoDao()
				.getThumbnailModelByAnalysisId(analysisId);
		if (model != null) {
			byte[] schemaContent = getSchemaManageDao().loadSchemaContent(model.getSchemaId());
            ModelBook modelBook = ModelBookUtil.fromByte(schemaContent);
			model.setModelBook(modelBook);
		}
		return model;
	}

	/**
	 * 根据发布id读取数据
	 * 
	 * @param publishId
	 *            发布id
	 * @return ThumbnailInfo
	 */
	public ThumbnailInfo loadThumbnailInfoByPublishId(String publishId)
			throws AbstractIntegratedException, SQLException,
			PersistentModelParseException, PersistentModelTooModernException,
			PublishScheduleModelException, PublishNotFoundException {
		PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
		if (publishPO == null) {
			throw new PublishNotFoundException();
		}

		ThumbnailInfo model = getThumbnailInfoDao().getThumbnailModelByPublishId(publishId);
		// With no stored row, a default is built in memory, not saved, only for schemas whose
		// source is 1 (canvas): aperture at 0,0, width 360, height 720, scroll 0, the publish's
		// own schema, no analysis id and no schedule. Any other source returns null.
		if (model == null) {// 对于新建发布或者未保存缩略图数据且为画布发布的进行处理
			SchemaBO schemaBO = getSchemaManageDao().findSchemaById(publishPO.getSchemaId());
			if (schemaBO != null && schemaBO.getSource() == 1) {// 画布发布
				model = new ThumbnailInfo();
				model.setAnalysisId(null);
				model.setPublishId(publishId);
				model.setApertureLeft(0);
				model.setApertureTop(0);
				model.setApertureHeight(720);
                model.setApertureWidth(360);
				model.setScrollLeft(0);
				model.setScrollTop(0);
				model.setSchemaId(publishPO.getSchemaId());
				model.setSchedule(null);
			}
		}
		return model;
	}

	/**
	 * 根据发布id读取数据(发布导出)
	 * 
	 * @param publishId
	 *            发布id
	 * @return ThumbnailInfo
	 */
	public ThumbnailInfo loadThumbnailInfoForExport(String publishId)
			throws AbstractIntegratedException, SQLException,
			PersistentModelParseException, PersistentModelTooModernException,
			PublishScheduleModelException, PublishNotFoundException {
		// Unlike loadThumbnailInfoByPublishId, there is no canvas default and no model book is
		// attached, so this returns null when no row is stored.
		PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
		if (publishPO == null) {
			throw new PublishNotFoundException();
		}
		
		ThumbnailInfo model = getThumbnailInfoDao().getThumbnailModelByPublishId(publishId);
		return model;
	}

	/**
	 * 存在异常化简导致的并发问题
	 * @param thumbnailInfo
	 * @throws AbstractIntegratedException 
	 */
	public void saveOrUpdateThumbnailInfo(ThumbnailInfo thumbnailInfo, String userId,
			String publishName) throws PublishException, AbstractIntegratedException, PersistentModelParseException, PersistentModelTooModernException {
		try {
			// The thumbnail row is looked up by publish id. A new row is saved with overWrite
			// false, and an existing one goes to updateThumbnailInfo. Each branch opens its own
			// transaction, after this check.
			String publishId = thumbnailInfo.getPublishId();
			ThumbnailInfo model = getThumbnailInfoDao().getThumbnailModelByPublishId(publishId);
			if (model == null) {
				saveThumbnailInfo(thumbnailInfo, userId, false, publishName);
			} else {
				updateThumbnailInfo(thumbnailInfo, userId, publishName);
			}
		} catch (SQLException e) {
			throw new PublishException(e);
		}
	}

	/**
	 * Only the schedule changes; the aperture and the schema link stay as stored. The job is
	 * deleted and then saved again, so passing a schedule with a null period leaves no job at all.
	 */
	public void updateThumbnailInfo(ThumbnailInfo thumbnailInfo, String userId,
			String publishName) throws AbstractIntegratedException, PublishException {
		try{
			tx.beginRequired();
			String publishId = thumbnailInfo.getPublishId();
			String analysisId = thumbnailInfo.getAnalysisId();
			PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
			if (publishPO == null) {
				throw new PublishNotFoundException();
			}
			
			if (StringUtils.isBlank(publishName)) {
				publishName = publishPO.getName();
			} else {
				publishName = publishName + UUID.randomUUID();
			}
			
			Schedule schedule = thumbnailInfo.getSchedule();
			// The schedule is updated by analysis id, while the publish lookup above uses the
			// publish id.
			getThumbnailInfoDao().updateThumbnailSchedule(schedule, analysisId);  
			
			//保存或修改Job
			scheduleEngine.deleteJob(userContext, null, analysisId);
			saveJob(analysisId, publishId, publishName, schedule, userId, publishPO.getSpaceId());
		} catch (AbstractIntegratedException e){
			tx.markRollback();
			throw e;
		} catch (PublishException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new PublishException(e);
		} catch (ScheduleEngineException e) {
			tx.markRollback();
			throw new PublishException(e);
		} catch (ScheduleModelParseException e) {
			tx.markRollback();
			throw new PublishException(e);
		} finally{
			tx.end();
		}
	}

	/**
	 * 修改缩略图关联的schema
	 * 
	 * @param analysisId
	 * @param schemaId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void updateThumbnailSchema(String analysisId, String schemaId)
			throws AbstractIntegratedException, SQLException {
		// Runs without opening or ending a transaction, so the caller controls commit and
		// rollback.
		getThumbnailInfoDao().updateThumbnailSchema(analysisId, schemaId);
	}
}
