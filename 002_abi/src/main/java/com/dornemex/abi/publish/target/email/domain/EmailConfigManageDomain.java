/*
 * Manages email push configurations: creating, editing, deleting and listing them, linking each
 * enabled config to a scheduler job, and deleting push logs together with their published files
 * and exception logs. The write methods that open tx.beginRequired mark the transaction for
 * rollback on every caught failure and call tx.end in finally. Several of them write an operation
 * log only after that. Every schedule change goes through adjustScheduleRelate, which checks
 * permission on the source publish before it saves a job. Push record retention is stored per
 * space and target type, and a time strategy also starts a daily clean-up task kept in the static
 * CLEAR_UP_TASKS map, which all instances share.
 */
package com.dornemex.abi.publish.target.email.domain;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.brief.WarningRuleDefinition;
import com.dornemex.abi.exceptionlog.dao.ExceptionLogDao;
import com.dornemex.abi.exceptionlog.model.ExceptionLogBizTypeEnum;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.domain.PublishSourceDomainFactory;
import com.dornemex.abi.publish.exception.MismatchSourceTypeException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNoPermissionException;
import com.dornemex.abi.publish.exception.PublishSourcePublishNotExistException;
import com.dornemex.abi.publish.model.OperCodeEnum;
import com.dornemex.abi.publish.model.PublishOperModelVO;
import com.dornemex.abi.publish.model.PublishOperPermissionsPO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PushRecordConfig;
import com.dornemex.abi.publish.model.PushRecordSavingStrategy;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.oplog.PublishOplogEnum;
import com.dornemex.abi.publish.target.email.dao.EmailSchemaContentDao;
import com.dornemex.abi.publish.target.email.exception.EmailUpdateScheduleSwitchException;
import com.dornemex.abi.publish.target.email.exception.NotFoundEmailConfigException;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.publish.target.email.model.EmailSendLog;
import com.dornemex.abi.publish.target.email.source.AbstractQingModelSchemaConfigSourceDomain;
import com.dornemex.abi.publish.target.email.source.IEmailConfigSourceDomain;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.push.email.dao.EmailSenderDao;
import com.dornemex.abi.push.email.exception.EmailException;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThreadPoolManage;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 邮件推送配置domain
 *
 */
public class EmailConfigManageDomain extends AbstractEmailConfigDomain
{
	/**
	 * These collaborators stay null until their getter below first runs, and then each getter
	 * builds one on the inherited dbExecutor and keeps it for this instance.
	 */
	private EmailSenderDao emailSenderDao;
	
	private ExceptionLogDao exceptionLogDao;
	
	private CommonPublishDomain commonPublishDomain;
	
	private EmailSchemaContentDao emailSchemaContentDao;
	
	/**
	 * 邮件传输日志清理策略定时任务
	 */
	private static ScheduledFuture<?> scheduleWithFixedDelay = null;
	
	/**
	 * 按空间和推送目标类型记录的定时清理任务
	 */
	private static final Map<String, ScheduledFuture<?>> CLEAR_UP_TASKS = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	
	/**
	 * Builds the key of CLEAR_UP_TASKS from space id and push target type joined by a comma, so
	 * space "s1" with type 2 gives "s1,2"; each pair has at most one clean-up task in the map.
	 */
	private static String clearUpTaskKey(PushRecordConfig pushRecordConfig)
	{
		return pushRecordConfig.getSpaceId() + "," + pushRecordConfig.getPushTargetType();
	}
	
	/**
	 * 定时清理任务的首次延迟和执行间隔（天）
	 */
	private static final int  DELAY_SUBMIT_TIME = 1;
	
	/**
	 * All state comes from the parent: user context, transaction manager, DB executor and schedule
	 * engine; the DAOs below are made from the same executor, so they share its connection
	 * handling.
	 */
	public EmailConfigManageDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine)
	{
		super(userContext, tx, dbExecutor, scheduleEngine);
	}
	
	private EmailSenderDao getEmailSenderDao()
	{
		// Creates the DAO on first use only; later calls return the same object.
		if(emailSenderDao == null)
		{
			emailSenderDao = new EmailSenderDao(dbExecutor);
		}
		return emailSenderDao;
	}
	
	private ExceptionLogDao getExceptionLogDao()
	{
		if(exceptionLogDao == null)
		{
			exceptionLogDao = new ExceptionLogDao(dbExecutor);
		}
		return exceptionLogDao;
	}
	
	private CommonPublishDomain getCommonPublishDomain()
	{
		// Built with the same user context and transaction as this domain, so its permission
		// checks see the caller's identity.
		if(commonPublishDomain == null)
		{
			commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
		}
		return commonPublishDomain;
	}
	
	private EmailSchemaContentDao getEmailSchemaContentDao()
	{
		if(emailSchemaContentDao == null)
		{
			emailSchemaContentDao = new EmailSchemaContentDao(dbExecutor);
		}
		return emailSchemaContentDao;
	}
	
	/**
	 * 保存邮件推送配置
	 * @param emailConfig
	 * @throws AbstractIntegratedException 
	 * @throws PublishException 
	 */
	public void saveEmailConfig(String tag,EmailConfig emailConfig,String sceneModelJson,String publishedRuntimeUrl,String dsbPublishId,String  scene) throws AbstractIntegratedException, PublishException 
	{
		// The operation permission is checked only when the tag id is a publish; for Longer the
		// analysis timed-push code is checked, for Square the card timed-push code, and any other
		// scene passes with no check.
		if (emailConfig.getTagId()!=null&&PublishUtil.isPublish(emailConfig.getTagId())) 
		{
			try
			{
				if (SceneType.Longer.name().equals(scene)) 
				{
					getCommonPublishDomain().judgePublishOperAuth(emailConfig.getTagId(),dsbPublishId,OperCodeEnum.analysis_timepush);
				}
				if (SceneType.Square.name().equals(scene)) 
				{
					getCommonPublishDomain().judgePublishOperAuth(emailConfig.getTagId(),dsbPublishId,OperCodeEnum.card_timepush);
				}
				
			}
			catch (SQLException e)
			{
				throw new EmailException(e);
			}
				
		}
		//校验发件人
		try
		{
			// The sender is looked up before the transaction starts, and the result is not used;
			// only an SQLException from the lookup stops the save here, wrapped as EmailException.
			getEmailSenderDao().getEmailSenderById(emailConfig.getSenderId());
		} catch (SQLException e)
		{
			throw new EmailException(e);
		}
		
		try {
			// Id generation, the source schema insert, the config row, the permission rows and the
			// scheduler job all run in this one transaction; a failure in any step marks it for
			// rollback.
			tx.beginRequired();
			
			String id = getEmailConfigDao().createEmailConfPKId();
			
			emailConfig.setId(id);
			
			// A config with no space id is stored under the current user's id, and the schedule
			// job parameters later read this same value.
			if(StringUtils.isEmpty(emailConfig.getSpaceId())){
				//spaceId为空时使用当前登录用户的id
				emailConfig.setSpaceId(userContext.getUserId());
			}
			
			IEmailConfigSourceDomain emailConfigSourceDomain = getSourceDomain(emailConfig.getPublishSourceType());
			// The source-specific schema goes in before the config row; this domain is chosen by
			// the config's publish source type.
			emailConfigSourceDomain.insert(tag,emailConfig,sceneModelJson);
			
			getEmailConfigDao().insert(emailConfig);
			
			// Permission rows are written only when the no-operation map has entries; a null or
			// empty map stores none.
			if(emailConfig.getNoOperValueMap() != null && emailConfig.getNoOperValueMap().size()>0){
				getEmailConfigDao().insertUserSetPermissionInfo(emailConfig);
			}
			
			// With isUpdate false no old job is deleted, since a new id cannot have one yet.
			adjustScheduleRelate(emailConfig,publishedRuntimeUrl,false);
		
		} catch (ScheduleEngineException e)
		{
			tx.markRollback();
			throw new EmailException(e);
		}catch (ScheduleModelParseException e)
		{
			tx.markRollback();
			throw new EmailException(e);
		}
		catch (IOException e)
		{
			tx.markRollback();
			throw new EmailException(e);
		} catch (SQLException e)
		{
			tx.markRollback();
			throw new EmailException(e);
		} catch (AbstractIntegratedException e)
		{
			tx.markRollback();
			throw e;
		}catch (PublishNoPermissionException e)
		{
			tx.markRollback();
			throw e;
		}catch (PublishSourcePublishNotExistException e)
		{
			tx.markRollback();
			throw e;
		}finally{
			tx.end();
		}
		
		//数据库提交后，记录操作日志
		List<String> params = new ArrayList<String>(1);
		// The log runs after tx.end, so a failed save throws above and writes no log; a null name
		// rule here would throw after the data is already stored.
		params.add(emailConfig.getNameRule().getName());
		OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW, 
				PublishOplogEnum.NEW_EMAIL_PUSH_CONFIG.getOpDesc(), params));
	}
	
	/**
	 * 根据ID删除邮件配置
	 * @param id
	 * @throws AbstractIntegratedException
	 * @throws EmailException
	 */
	public void deleteEmailConfigById(String id) throws AbstractIntegratedException, EmailException
	{
		// Holds the lock keys released in finally; only one key is ever added, one per deleted
		// config.
		List<String> schemaLockedKeys = new ArrayList<String>(4);
		//锁所在的空间Id
		String spaceId = null;
		//是否已删除配置
		boolean deleted = false;
		EmailConfig emailConfig;
		
		try {
			tx.beginRequired();
			// An unknown id finds no config, nothing is deleted, no lock is released and no
			// operation log is written, with no error thrown.
			emailConfig = getEmailConfigDao().getEmailConfigById(id);
			if(emailConfig != null){
				// SpaceId为空时使用当前登录用户的Id
				spaceId = StringUtils.isBlank(emailConfig.getSpaceId()) ? userContext.getUserId() :emailConfig.getSpaceId();

				//根据推送源类型确定schema锁的key
				String schemaLockedKey = "";
				// Dashboard-sourced configs share the dashboard's lock key; all other sources use
				// this domain's config lock key, so a lock held by an editor of either kind blocks
				// the delete.
				if(PublishSourceEnum.dashboard == emailConfig.getPublishSourceType()){
					schemaLockedKey = AbstractThemeManageDomain.getDashboardLockedKey(id);
				}else{
					schemaLockedKey = getConfigLockedKey(id);
				}
				
				// Throws CollaborationSpaceException if the schema is locked, which is wrapped as
				// EmailException after the rollback mark.
				getCollaborationSpaceDomain().checkSpaceResourceLock(spaceId, schemaLockedKey);
				schemaLockedKeys.add(schemaLockedKey);
				
				IEmailConfigSourceDomain emailConfigSourceDomain = getSourceDomain(emailConfig.getPublishSourceType());
				emailConfigSourceDomain.delete(id);
				
				getEmailConfigDao().deleteEmailConfigById(id);

				// Send logs are read after the config row is gone but before the logs are removed,
				// so their publish ids are still known when each published file is deleted.
				List<EmailSendLog> list = getEmailConfigDao().loadPublishInfos(id);
				for(EmailSendLog emailSendLog : list){
					// Uses the no-transaction variant so the publish delete joins this method's
					// transaction and rolls back with it.
					deletePublishInfoNoTx(emailSendLog.getPublishId());
					/*
					 * 删除对应的异常日志
					 */
					getExceptionLogDao().delete(emailSendLog.getId(), ExceptionLogBizTypeEnum.EMAIL_TIMING_PUSH);
				}
				
				getEmailConfigDao().deleteSendEmailsLogByConfigId(id);
			
				Schedule schedule = emailConfig.getSchedule();
			
				// A job exists only for a config whose switch is on and whose schedule has a
				// period, the same test adjustScheduleRelate uses to create one, so only then is
				// there a job to delete.
				if(emailConfig.getScheduleSwitch() && schedule != null && schedule.getPeriod() != null)
				{
					scheduleEngine.deleteJob(userContext, null, id);
				}
				
				getEmailConfigDao().deleteUserSetPermissionInfo(emailConfig);
				
				deleted = true;			
			}
		} catch (SQLException e) {
			tx.markRollback();
			throw new EmailException(e);
		} catch (ScheduleEngineException e) {
			tx.markRollback();
			throw new EmailException(e);
		}catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (PublishException | CollaborationSpaceException e) {
			tx.markRollback();
			throw new EmailException(e);
		} finally {
			// Locks are released only after a full delete; a failed release is logged and not
			// thrown, so it cannot hide the original exception or stop tx.end.
			if (deleted) {
				try {
					// 释放schema相关的锁
					getCollaborationLockDomain().batchReleaseLock(spaceId, schemaLockedKeys);
				} catch (Exception e) {
					LogUtil.error("Failed to batchReleaseLock.", e);					
				}
			}
			tx.end();
		}
		
		//数据库提交后，记录操作日志
		if(emailConfig != null)
		{
			List<String> params = new ArrayList<String>(1);
			params.add(emailConfig.getNameRule().getName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, 
					PublishOplogEnum.DELETE_EMAIL_PUSH_CONFIG.getOpDesc(), params));
		}
		
	}
	/**
	 * 根据configID检查邮件配置是否存在
	 * @param configID
	 * @return
	 * @throws AbstractIntegratedException 
	 * @throws SQLException 
	 * @throws NotFoundEmailConfigException 
	 */
	public EmailConfig checkEmailConfigsExist(String configID) throws AbstractIntegratedException,SQLException,NotFoundEmailConfigException 
	{
		// Returns the stored config only when both the row and its id are present; any other
		// result throws NotFoundEmailConfigException.
		EmailConfig emailConfigById = getEmailConfigDao().getEmailConfigById(configID);
		if (null != emailConfigById && null != emailConfigById.getId() ) 
		{
			return emailConfigById;
		}else {
			throw new NotFoundEmailConfigException();
		}
	}
	/**
	 * 加载邮件配置
	 * @param spaceId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws EmailException
	 */
	public List<EmailConfig> loadEmailConfigs(String spaceId) throws AbstractIntegratedException, EmailException
	{
		try
		{
			// The cancelled-permission map from the DAO is keyed by config id; a config with no
			// entry gets a null map.
			List<EmailConfig> emailConfigList = getEmailConfigDao().loadEmailConfigs(spaceId);
			if (emailConfigList.size()>0) 
			{
				Map<String, Map<String, Integer>> cancelPermissionInfo = getEmailConfigDao().loadCancelPermissionInfo(emailConfigList);
				if (cancelPermissionInfo.size()>0) 
				{
					for (int i = 0; i < emailConfigList.size(); i++) 
					{
						EmailConfig emailConfig = emailConfigList.get(i);
						emailConfig.setNoOperValueMap(cancelPermissionInfo.get(emailConfig.getId()));
					}
				}
			}
			for(EmailConfig emailConfigVO:emailConfigList)
			{
				/*
				 * 加载邮件推送配置下推送日志明细总大小
				 */
				List<EmailSendLog> emailSendLogList = loadPublishInfos(emailConfigVO.getId());
				setEachPushDetailFileSize(emailConfigVO, emailSendLogList);
				
				
				String bizTag = emailConfigVO.getTagId();
				// For a publish tag the source name is taken from the original publish's tag; a
				// missing original turns the config off, and then the loop goes on to the next
				// config without a source name.
				if(PublishUtil.isPublish(bizTag))
				{
					// 如果获取不到原帖，说明已经被删除，直接将配置置为无效
					PublishPO originalPublishInfo = loadPublishInfo(bizTag);
					if(originalPublishInfo == null){
						updateAndSetToNoPermission(emailConfigVO);
						continue;
					}
					
					bizTag = originalPublishInfo.getTagId();
					
					
					try {
						// A denied check marks the config as having no permission but does not
						// skip it, so its source name is still loaded below.
						checkRightAndReturnIsAnonymous(originalPublishInfo);
					} catch (PublishNoPermissionException e) {
						// 抛出此异常即代表无权限 
						updateAndSetToNoPermission(emailConfigVO);
					}
				}
				String sourceName = PublishSourceDomainFactory.getPublishSourceName(userContext, tx, dbExecutor, bizTag, emailConfigVO.getPublishSourceType());
				emailConfigVO.setPublishSourceName(sourceName);
				
				String sourGroupName = PublishSourceDomainFactory.getPublishSourceGroupName(userContext, tx, dbExecutor, bizTag, emailConfigVO.getPublishSourceType());
				emailConfigVO.setPublishSourceGroupName(sourGroupName);
				
				//最后校验原帖是否真实存在，防止存在错误数据
				if(StringUtils.isBlank(sourceName)){
					updateAndSetToNoPermission(emailConfigVO);
					//同时标记源帖丢失
					emailConfigVO.setSourceNameNotFound(true);
				}
			}
			return emailConfigList;

		}
		catch (SQLException e)
		{
			throw new EmailException(e);
		} catch (MismatchSourceTypeException e) {
			throw new EmailException(e);
		}
	}
	/**
	 * 校验邮件推送卡片或分析中引用的报警规则是否被删除(重命名)，若已被删除(重命名)，则设置标识来对推送邮件入口ui置灰
	 * @param emailConfigVO
	 * @param currentModelBook
	 * @return
	 */
	public static boolean checkWarningRuleStatus(EmailConfig emailConfigVO,ModelBook currentModelBook)
	{
		// Defaults to true: a config with no warning rule name, no model book or a lookup failure
		// is reported as valid.
		boolean warningRuleStatus = true;
		try
		{
			if(null == emailConfigVO || StringUtils.isEmpty(emailConfigVO.getWarningRuleName()))
			{
				return warningRuleStatus;
			}
			
			ModelBook modelBook = currentModelBook;
			if(null == modelBook){
				return warningRuleStatus;
			}
			// Only the model of the first page is read; an empty page list throws here and is
			// caught below, which leaves the result true.
			ModelBook.ModelPage modelPage = modelBook.getPages().get(0);
			IQingModel model = modelPage.getModel();
			List<WarningRuleDefinition> warningRuleDefinitions = model.getWarningRuleDefinitions();
			List<String> warningRuleNames = new ArrayList<String>(10);
			if(CollectionUtils.isNotEmpty(warningRuleDefinitions)){
				for(int i = 0; i<warningRuleDefinitions.size(); i++){
					warningRuleNames.add(warningRuleDefinitions.get(i).getName()); 
				}
			}
			// The status becomes false only when the configured rule name is missing from the
			// model's rule names, which is what happens when a rule was deleted or renamed.
			if(StringUtils.isNotEmpty(emailConfigVO.getWarningRuleName()) && !warningRuleNames.contains(emailConfigVO.getWarningRuleName())){
				warningRuleStatus = false;
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and swallowed, so this check never fails the caller.
			LogUtil.error("execute failed when checkWarningRuleInvalid", e);
		}
		return warningRuleStatus;
	}
	
	/**
	 * 加载邮件推送配置下每次推送日志明细总大小
	 * @param emailConfig
	 * @param emailSendLogList
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	private void setEachPushDetailFileSize(EmailConfig emailConfig, List<EmailSendLog> emailSendLogList) throws AbstractIntegratedException, SQLException 
	{
		// Parses size strings in the form loadPublishInfos writes: a number followed by a
		// two-letter unit.
		if(emailSendLogList != null && emailSendLogList.size() > 0)
		{
			long sumFileSize = 0;
			//累计该邮件配置下所有日志的FileSize（单位为字节）
			for(int i=0; i < emailSendLogList.size(); i++)
			{
				EmailSendLog emailSendLog=emailSendLogList.get(i);
				
				String fileSize = emailSendLog.getFileSize();
				
				// Splits off the last two characters, so "1.50KB" gives 1.5 and "KB"; a string
				// shorter than two characters or with a non-numeric prefix throws here.
				double fileSizeVal = Double.parseDouble(fileSize.substring(0, fileSize.length()-2));
				//得到fileSize单位是KB或MB
				String fileSizeUnit = fileSize.substring(fileSize.length()-2,fileSize.length());
				
				//按单位换算为字节
				if("MB".equals(fileSizeUnit))
				{
					// Compound assignment converts the double back to long, which truncates;
					// "3.00MB" adds 3145728 and "1.50KB" adds 1536, giving 3147264 bytes.
					sumFileSize += fileSizeVal * 1024 * 1024;
				}
				else if("KB".equals(fileSizeUnit))
				{
					sumFileSize += fileSizeVal * 1024 ;
				}
				//不超过1MB时以KB显示，否则以MB显示
				if(sumFileSize <= 1024*1024)
				{
					//以KB为单位
					BigDecimal bigDecimal = new BigDecimal(sumFileSize).divide(new BigDecimal(1024), 2, BigDecimal.ROUND_HALF_UP);
					// The total is rewritten on each pass, so the last pass holds the full sum;
					// 3147264 bytes is over 1048576 and prints as 3.00MB, while a zero sum prints
					// "0KB" rather than "0.00KB".
					emailConfig.setTotalPushRecordSize( (sumFileSize==0 ? sumFileSize:bigDecimal) + "KB");
				}
				else
				{
					//以MB为单位
					BigDecimal bigDecimal = new BigDecimal(sumFileSize).divide(new BigDecimal(1024*1024), 2, BigDecimal.ROUND_HALF_UP);
					emailConfig.setTotalPushRecordSize(bigDecimal + "MB");
				}
			}
		}
		else
		{
			//某个邮件配置下没有任何日志FileSize
			emailConfig.setTotalPushRecordSize("0KB");
		}
	}
	// 将邮件推送设置为无效。
	private void updateAndSetToNoPermission(EmailConfig emailConfigVO) throws AbstractIntegratedException, SQLException, EmailException{
		try {
			// An enabled schedule is closed through closeSchedule first, and then the switch is
			// cleared on this object too, so the returned list shows it as off.
			if(emailConfigVO.getScheduleSwitch()){
				// 源帖无权限也就不需要推送了，需要关闭定时调度
				closeSchedule(emailConfigVO.getId());
				emailConfigVO.setScheduleSwitch(false);// 内存值更新
			}
			// Permission is set false only in memory; if closeSchedule throws
			// ScheduleEngineException, the flag is never set and EmailException is thrown.
			emailConfigVO.setHasPermission(false);
		} catch (ScheduleEngineException e) {
			throw new EmailException(e);
		}
	}

	/**
	 * 加载邮件配置的推送日志
	 * @param configId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws EmailException
	 */
	public List<EmailSendLog> loadPublishInfos(String configId) throws AbstractIntegratedException, EmailException
	{
		try
		{
			List<EmailSendLog> emailSendLogList = getEmailConfigDao().loadPublishInfos(configId);
			
			/*根据发布文件大小，将每条日志的FileSize换算为KB或MB*/
			if(emailSendLogList!= null && emailSendLogList.size()>0)
			{
				// One query returns all byte sizes for this config keyed by publish id, so each
				// log needs no query of its own.
				Map<String, Long> fileSizeMap = getEmailConfigDao().loadQingFileSizeByConfigId(configId);
				for(int i = 0; i < emailSendLogList.size(); i++)
				{
					EmailSendLog emailSendLog = emailSendLogList.get(i);
					
					//publishId为空时文件大小记为0KB
					if(emailSendLog.getPublishId() != null && !emailSendLog.getPublishId().isEmpty())
					{
						// A publish id missing from the map counts as 0 bytes and shows as 0.00KB.
						Long fileSize = fileSizeMap.get(emailSendLog.getPublishId()) == null ? 0L:fileSizeMap.get(emailSendLog.getPublishId());
						// Up to and including 1 MB the size is shown in KB with two decimals, so
						// 1536 bytes gives 1.50KB and exactly 1048576 gives 1024.00KB; above that
						// it is shown in MB, so 3145728 gives 3.00MB.
						if(fileSize <= 1024*1024)
						{
							//以KB为单位
							BigDecimal bigDecimal = new BigDecimal(fileSize).divide(new BigDecimal(1024), 2, BigDecimal.ROUND_HALF_UP);
							emailSendLog.setFileSize((bigDecimal == null ? 0:bigDecimal)  + "KB");
						}
						else
						{
							//以MB为单位
							BigDecimal bigDecimal = new BigDecimal(fileSize).divide(new BigDecimal(1024*1024), 2, BigDecimal.ROUND_HALF_UP);
							emailSendLog.setFileSize(bigDecimal + "MB");
						}
					}
					else
					{
						// A log without a publish id has no file and is shown as 0KB.
						emailSendLog.setFileSize("0KB");
					}
				}
					
			}
			
			return emailSendLogList;
		} catch (SQLException e)
		{
			throw new EmailException(e);
		}
	}
	
	/**
	 * 删除邮件配置日志
	 * @param emailSendLogList
	 * @throws PublishException
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void deleteEmailPublishInfoById(List<EmailSendLog> emailSendLogList) throws PublishException, AbstractIntegratedException, SQLException{
		try {
			// The log rows, the exception logs of failed sends and the published files are all
			// deleted in one transaction.
			tx.beginRequired();
			List<String> emailSendLogIdList = new ArrayList<String>(emailSendLogList.size());
			List<String> publishIdList = new ArrayList<String>(emailSendLogList.size());
			List<String> emailSendFailIdList = new ArrayList<String>(emailSendLogList.size());
			for(int i=0; i<emailSendLogList.size(); i++){
				String id = emailSendLogList.get(i).getId();
				emailSendLogIdList.add(id);
				String publishId = emailSendLogList.get(i).getPublishId();
				if(StringUtils.isNotBlank(publishId)){
					publishIdList.add(publishId);
				}
				// A send status of 0 marks a failed send; only those logs have exception log
				// entries to remove.
				if(emailSendLogList.get(i).getSendEmailsStatus()==0){
					emailSendFailIdList.add(id);
				}
			}
			if(emailSendLogIdList.size()>0){
				getEmailConfigDao().deleteSendEmailsLogById(emailSendLogIdList);
			}
			if(emailSendFailIdList.size()>0){
				/*
				 * 删除发送失败日志对应的异常日志
				 */
				for(String emailSendFailId: emailSendFailIdList){
					getExceptionLogDao().delete(emailSendFailId, ExceptionLogBizTypeEnum.EMAIL_TIMING_PUSH);
				}
			}
			if(publishIdList.size()>0){
				for(String publishId:publishIdList){
					deletePublishInfoNoTx(publishId);
				}
			}
		} catch (SQLException e) {
			tx.markRollback();
			throw new EmailException(e);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (PublishException e) {
			tx.markRollback();
			throw new EmailException(e);
		} finally {
			tx.end();
		}
		// Runs after tx.end, so the deletes above are already complete when it starts.
		addLog(emailSendLogList);
	}
	
	/**
	 * 删除邮件配置日志后记录操作日志
	 * @param emailSendLogList
	 * @throws NotFoundEmailConfigException
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void addLog(List<EmailSendLog> emailSendLogList) throws NotFoundEmailConfigException, AbstractIntegratedException, SQLException{
		// Writes one delete log per removed send log, naming the log and its config.
		for(int i=0; i<emailSendLogList.size(); i++){
			EmailSendLog emailSendLog = emailSendLogList.get(i);

			
			EmailConfig emailConfig = getEmailConfigDao().getEmailConfigById(emailSendLog.getConfigId());

			if(emailConfig == null){
				// A log whose config cannot be found ends the logging loop with an exception; logs
				// later in the list get no entry.
				throw new NotFoundEmailConfigException();
			}
			
			List<String> params = new ArrayList<String>(2);
			params.add(emailSendLog.getName());
			params.add(emailConfig.getNameRule().getName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, 
					PublishOplogEnum.DELETE_EMAIL_PUSH_LOG.getOpDesc(), params));
		}
	}
	
	/**
	 * 更新邮件配置
	 * @param emailConfig
	 * @throws AbstractException 
	 * @throws XmlParsingException 
	 */
	public void updateEmailConfig(EmailConfig emailConfig,String publishedRuntimeUrl) throws AbstractException, XmlParsingException 
	{
		EmailConfig oldEmailConfig;
		try {
			tx.beginRequired();
			
			// The schema is loaded inside the transaction before the update, so the warning-rule
			// status is checked against the stored model, not anything in this request.
			ModelBook modelBook = loadEmailPushSchema(emailConfig.getId(), emailConfig.getPublishSourceType().toString());
			boolean warningRuleStatus = checkWarningRuleStatus(emailConfig,modelBook);
			emailConfig.setWarningRuleStatus(warningRuleStatus);
			

			oldEmailConfig = getEmailConfigDao().getEmailConfigById(emailConfig.getId());
	
			if(oldEmailConfig == null){
				// Checked before any write, so updating an unknown id changes nothing.
				throw new NotFoundEmailConfigException();
			}
			
			getEmailConfigDao().update(emailConfig);
			// Permission rows are replaced: the old rows are always deleted, and new rows are
			// added only when the map has entries, so an empty map clears every restriction.
			getEmailConfigDao().deleteUserSetPermissionInfo(emailConfig);
			
			if(emailConfig.getNoOperValueMap() != null && emailConfig.getNoOperValueMap().size()>0){
				getEmailConfigDao().insertUserSetPermissionInfo(emailConfig);
			}

			// The stored space id overwrites whatever the caller sent, so the job saved next runs
			// in the config's original space.
			emailConfig.setSpaceId(oldEmailConfig.getSpaceId());
			
			// isUpdate true removes the old job first, so a changed period or a switched-off
			// config leaves no stale job.
			adjustScheduleRelate(emailConfig,publishedRuntimeUrl,true);
		
		} catch (ScheduleEngineException e) {
			tx.markRollback();
			throw new EmailException(e);
		}catch (ScheduleModelParseException e)
		{
			tx.markRollback();
			throw new EmailException(e);
		} catch (IOException e) {
			tx.markRollback();
			throw new EmailException(e);
		} catch (SQLException e) {
			tx.markRollback();
			throw new EmailException(e);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (PublishNoPermissionException e) {
			tx.markRollback();
			throw e;
		} catch (PublishSourcePublishNotExistException e) {
			tx.markRollback();
			throw e;
		} catch (AbstractException e) {
			tx.markRollback();
			throw e;
		} catch (XmlParsingException e) {
			tx.markRollback();
			throw e;
		}finally{
			tx.end();
		}

		//数据库提交后，记录操作日志
		if(oldEmailConfig != null)
		{
			// A changed name gives a rename log with the old name then the new name; otherwise an
			// edit log with just the name.
			MultiLangEnumBridge opDesc = null;
			List<String> params = new ArrayList<String>(2);
			if(!oldEmailConfig.getNameRule().getName().equals(emailConfig.getNameRule().getName()))
			{
				opDesc = PublishOplogEnum.RENAME_EMAIL_PUSH_CONFIG.getOpDesc();
				params.add(oldEmailConfig.getNameRule().getName());
			}
			else
			{
				opDesc = PublishOplogEnum.EDIT_EMAIL_PUSH_CONFIG.getOpDesc();
			}
			
			params.add(emailConfig.getNameRule().getName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, opDesc, params));
		}
	}
	
	/**
	 * 更新邮件推送schema
	 * @param configId
	 * @param publishSource
	 * @param jsonModel
	 * @throws MismatchSourceTypeException
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws NotFoundEmailConfigException
	 * @throws ScheduleEngineException 
	 * @throws CollaborationSpaceException 
	 */
	public void updateEmailPushSchema(String configId, String publishSource, String jsonModel) throws MismatchSourceTypeException, AbstractIntegratedException, SQLException, NotFoundEmailConfigException, ScheduleEngineException, CollaborationSpaceException 
	{
		
		// The space is derived from the config id, then the lock check throws
		// CollaborationSpaceException when the schema is locked, so nothing is written in that
		// case.
		String spaceId = SpaceAccessUtil.convertToSpaceId(configId, SpaceResourceEnum.EMAIL_PUSH);
		
		// 检查配置schema是否被锁定，被锁定时抛出CollaborationSpaceException
		getCollaborationSpaceDomain().checkSpaceResourceLock(spaceId, getConfigLockedKey(configId));
		
		// valueOf throws IllegalArgumentException for a name not in PublishSourceEnum; sources
		// whose domain is not Qing-model based make this method do nothing.
		IEmailConfigSourceDomain emailConfigSourceDomain = getSourceDomain(PublishSourceEnum.valueOf(publishSource));
		if(emailConfigSourceDomain instanceof AbstractQingModelSchemaConfigSourceDomain)
		{
			((AbstractQingModelSchemaConfigSourceDomain)emailConfigSourceDomain).updateSchema(configId, jsonModel, scheduleEngine);
			//记录操作日志
			try {
				// Logging runs after the schema is saved; every failure here is caught and
				// ignored, so a logging problem never undoes or fails the save.
				EmailConfig emailConfig = getEmailConfigDao().getEmailConfigById(configId);
				if (emailConfig != null) {
					//写操作日志
					List<String> params = new ArrayList<String>(1);
					params.add(emailConfig.getNameRule().getName());
					OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, 
							PublishOplogEnum.EDIT_EMAIL_PUSH_CONFIG_SCHEME.getOpDesc(), params));
				}
			} catch (Exception e) {
				//不能写操作日志, 不影响schema保存
			}
		}
	}
	
	/**
	 * 加载邮件推送schema
	 * @param configId
	 * @return
	 * @throws SQLException 
	 * @throws XmlParsingException 
	 * @throws AbstractException 
	 * @throws IOException 
	 */
	public ModelBook loadEmailPushSchema(String configId, String publishSource) throws SQLException, AbstractException, XmlParsingException, IOException
	{
		// Only Qing-model based source domains have a schema; for any other source this returns
		// null, and checkWarningRuleStatus then treats the rule as valid.
		IEmailConfigSourceDomain emailConfigSourceDomain = getSourceDomain(PublishSourceEnum.valueOf(publishSource));
		if(emailConfigSourceDomain instanceof AbstractQingModelSchemaConfigSourceDomain)
		{
			return ((AbstractQingModelSchemaConfigSourceDomain)emailConfigSourceDomain).loadSchema(configId);
		}
		else
			return null;
	}
	
	private void checkPermission(String bizTag) throws AbstractIntegratedException, SQLException, PublishNoPermissionException, PublishSourcePublishNotExistException
	{
		// Non-publish tags pass without any check; a publish tag whose original publish is gone
		// throws PublishSourcePublishNotExistException.
		if (PublishUtil.isPublish(bizTag)) 
		{
			PublishPO originalPublishInfo = loadPublishInfo(bizTag);
			if(originalPublishInfo == null){
				throw new PublishSourcePublishNotExistException();
			}
			
			checkRightAndReturnIsAnonymous(originalPublishInfo);
		}
	}
	/**
	 * 开启邮件推送配置调度状态
	 * @param scheduleSwitch
	 * @param configId
	 * @throws AbstractIntegratedException
	 * @throws EmailUpdateScheduleSwitchException
	 * @throws PublishNoPermissionException 
	 * @throws PublishSourcePublishNotExistException 
	 */
	public void updateScheduleState(boolean scheduleSwitch, String configId,String publishedRuntimeUrl)
			throws AbstractIntegratedException,EmailUpdateScheduleSwitchException, PublishNoPermissionException, PublishSourcePublishNotExistException {
		try {
			tx.beginRequired();
			// The switch is stored first; turning it on reloads the config so the job is built
			// from the stored schedule and name.
			getEmailConfigDao().updateScheduleSwitch(configId, scheduleSwitch);
			
			if(scheduleSwitch)
			{
				EmailConfig emailConfig = getEmailConfigDao().getEmailConfigById(configId);
				// isUpdate true clears any job before a new one is saved, so turning the switch on
				// twice leaves one job, not two.
				adjustScheduleRelate(emailConfig,publishedRuntimeUrl,true);
			}
			else
			{
				// Turning off only removes the job; the config and its schedule stay stored.
				scheduleEngine.deleteJob(userContext, null, configId);
			}
			
		} catch (SQLException e) {
			tx.markRollback();
			throw new EmailUpdateScheduleSwitchException(e);
		} catch (ScheduleEngineException e) {
			tx.markRollback();
			throw new EmailUpdateScheduleSwitchException(e);
		}catch (ScheduleModelParseException e) {
			tx.markRollback();
			throw new EmailUpdateScheduleSwitchException(e);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		}catch (PublishNoPermissionException e) {
			tx.markRollback();
			throw e;
		}catch (PublishSourcePublishNotExistException e) {
			tx.markRollback();
			throw e;
		}finally{
			tx.end();
		}
	}
	
	/**
	 * 判断当前用户能否能够查看邮件推送配置
	 * @param configId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public boolean isMyOwnConfig(String configId) throws AbstractIntegratedException, SQLException {
		boolean myOwnConfig = false;
		
		String userId = userContext.getUserId();
		// The config counts as the user's own when its space is the user's personal space (a blank
		// space id counts as personal) or the user is a member of that space; an unknown id gives
		// false.
		EmailConfig emailConfig = getEmailConfigDao().getEmailConfigById(configId);
		if (emailConfig != null) {
			// SpaceId为空时使用当前登录用户的Id
			String spaceId = StringUtils.isBlank(emailConfig.getSpaceId()) ? userId : emailConfig.getSpaceId();
			boolean isGroupMember = spaceId.equals(userId) || SpaceAccessUtil.isSpaceMember(userId, spaceId);
			if (isGroupMember) {
				myOwnConfig = true;
			}
		}
		
		return myOwnConfig;
	}
	
	/**
	 * 调整邮件推送配置调度状态
	 * @param emailConfig
	 * @param publishedRuntimeUrl
	 * @param isUpdate
	 * @throws AbstractIntegratedException
	 * @throws ScheduleEngineException
	 * @throws ScheduleModelParseException
	 * @throws PublishNoPermissionException 
	 * @throws SQLException 
	 * @throws PublishSourcePublishNotExistException 
	 */
	private void adjustScheduleRelate(EmailConfig emailConfig,String publishedRuntimeUrl,boolean isUpdate) throws AbstractIntegratedException, ScheduleEngineException, ScheduleModelParseException, PublishNoPermissionException, SQLException, PublishSourcePublishNotExistException
	{
		// On update an existing job is removed first and saved again from the new schedule. A
		// switched-off config keeps no job and gets no permission check.
		if(isUpdate)
		{
			scheduleEngine.deleteJob(userContext, null, emailConfig.getId());
		}
		
		Schedule schedule = emailConfig.getSchedule();
		// A permission failure here stops the job from being saved and, in the callers, rolls back
		// the whole transaction.
		if(emailConfig.getScheduleSwitch() && schedule != null && schedule.getPeriod() != null)
		{
			checkPermission(emailConfig.getTagId());
			Map<String, Object> params = new HashMap<String, Object>();
			
			// The config id goes in as both pkId and sourceId; the name rule's name and runtime
			// URL are passed for the executed job to use.
			params.put("JobType", "emailPublishExecute");
			params.put("pkId", emailConfig.getId());
			params.put("sourceName", emailConfig.getNameRule().getName());
			params.put("sourceId", emailConfig.getId());
			params.put("publishedRuntimeUrl", publishedRuntimeUrl);
			params.put("spaceId", emailConfig.getSpaceId());
			
			AbstractJobParam jobParams = scheduleEngine.createJobParam(params);
			
			// The job is saved under the current user, the org id system variable and the tenant,
			// so whoever saves the config owns the job.
			scheduleEngine.saveJob(userContext.getUserId(), userContext.getSystemVarStringValue(SystemVarType.ORG_ID) ,userContext.getTenantId(), schedule, jobParams);
		}
	}
	
	/**
	 * 根据bizId获取邮件配置列表
	 * @param bizId
	 * @param userId 
	 * @return
	 * @throws AbstractIntegratedException 
	 * @throws SQLException 
	 */
	public List<EmailConfig> loadEmailConfigsByBizId(String bizId, String userId) throws AbstractIntegratedException, SQLException
	{
		// Thin pass-through to the DAO filtered by biz id and user id.
		return getEmailConfigDao().loadEmailConfigsByBizId(bizId, userId);
	}
	
	/**
	 * 加载空间下指定推送目标类型的推送记录保存策略配置
	 * 
	 * @return PushRecordConfig 
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public PushRecordConfig loadPushRecordConfigInfo(String spaceId, int pushTargetType) throws AbstractIntegratedException, SQLException
	{
		// Returns the DAO result for this space and target type unchanged.
		return getEmailConfigDao().loadPushRecordConfigInfo(spaceId, pushTargetType);
	}
	
	/**
	 * 保存邮件推送记录保存策略配置，并按策略清理已有的推送记录
	 * 
	 * @param emailPushRecordConfig
	 * @throws PublishException
	 * @throws AbstractIntegratedException 
	 * @throws SQLException 
	 */
	public void saveEmailPushRecordConfig(PushRecordConfig emailPushRecordConfig) throws SQLException, AbstractIntegratedException, PublishException
	{
		try
		{
			tx.beginRequired();
			// The existing row decides the action: for "all" it is deleted, since keeping
			// everything needs no stored rule; otherwise it is updated; with no row a new one is
			// inserted with a fresh id.
			PushRecordConfig existEmailStorageSetVO = getEmailConfigDao().loadPushRecordConfigInfo(emailPushRecordConfig.getSpaceId(), emailPushRecordConfig.getPushTargetType());
			if(existEmailStorageSetVO != null)
			{
				if(PushRecordSavingStrategy.all.toString().equals(emailPushRecordConfig.getStrategy()))
				{
					getEmailConfigDao().deleteEmailPushRecordConfig(emailPushRecordConfig);
				}
				else
				{
					getEmailConfigDao().updateEmailPushRecordConfig(emailPushRecordConfig);
				}
				
			}
			else
			{
				String id = getEmailConfigDao().createEmailPushRecordPKId();
				emailPushRecordConfig.setId(id);
				getEmailConfigDao().saveEmailPushRecordConfig(emailPushRecordConfig);
			}
			
			// One clean-up pass runs at once over every config in the space, inside this same
			// transaction, before any periodic task is set up.
			deletePushRecordByConfigInfo(emailPushRecordConfig, null);
			
			if(PushRecordSavingStrategy.time.toString().equals(emailPushRecordConfig.getStrategy()))
			{
				// Any earlier task for the same space and target type is cancelled before the new
				// one is stored, so each pair runs one task at a time.
				ScheduledFuture<?> previousTask = CLEAR_UP_TASKS.remove(clearUpTaskKey(emailPushRecordConfig));
				if(previousTask != null)
				{
					previousTask.cancel(true);
				}
				// The first run comes one day after saving and then once a day; the static field
				// is overwritten with the newest task of any space.
				scheduleWithFixedDelay = 
						ThreadPoolManage.scheduleAtFixRate(new TimedClearUpTaskRunner(emailPushRecordConfig), 
								DELAY_SUBMIT_TIME, DELAY_SUBMIT_TIME, 
								TimeUnit.DAYS);
				CLEAR_UP_TASKS.put(clearUpTaskKey(emailPushRecordConfig), scheduleWithFixedDelay);
			}
			else
			{
				//若存在定时清理任务，则进行取消
				ScheduledFuture<?> existingTask = CLEAR_UP_TASKS.remove(clearUpTaskKey(emailPushRecordConfig));
				if(existingTask != null)
				{
					// Only the task of this space and push target type is cancelled.
					// cancel(true) allows a pass already running to be interrupted.
					existingTask.cancel(true);
				}
			}
		}
		catch (SQLException e)
		{
			tx.markRollback();
			throw e;
		}
		catch (AbstractIntegratedException e)
		{
			tx.markRollback();
			throw e;
		}catch(PublishException e)
		{
			tx.markRollback();
			throw e;
		}finally
		{
			tx.end();
		}
	}
	
	/**
	 * 定时清理邮件记录任务
	 */
	private class TimedClearUpTaskRunner implements Runnable
	{
		/**
		 * 推送记录保存策略配置
		 */
		private PushRecordConfig emailPushRecordConfig;
		
		/**
		 * Keeps the config object given at save time, so each later pass uses that strategy and
		 * value until the task is replaced by the next save.
		 */
		public TimedClearUpTaskRunner(PushRecordConfig emailPushRecordConfig)
		{
			this.emailPushRecordConfig = emailPushRecordConfig;
		}
		
		@Override
		public void run()
		{
			// Runs on a pool thread using the outer domain's transaction manager; each failure
			// marks rollback and is dropped, so run always returns normally and no error reaches
			// the caller.
			try
			{
				tx.beginRequired();
				deletePushRecordByConfigInfo(emailPushRecordConfig, null);
				
			}
			catch (AbstractIntegratedException e)
			{
				tx.markRollback();
			} catch (SQLException e)
			{
				tx.markRollback();
			} catch (PublishException e)
			{
				tx.markRollback();
			}
			finally
			{
				tx.end();
			}
			
		}
		
	}
	
	/**
	 * 定时清理邮件传输记录方案
	 * 按“时间”和“次数”删除已存在的数据，进行数据清理
	 * @throws SQLException 
	 * @throws AbstractIntegratedException 
	 * 
	 */
	public void deletePushRecordByConfigInfo(PushRecordConfig emailPushRecordConfig,  String configId) throws AbstractIntegratedException, SQLException, PublishException
	{
		// A null configId cleans every config of the record config's space; otherwise only the
		// configs found for that id.
		List<EmailConfig> emailConfigList = configId == null ? getEmailConfigDao().loadEmailConfigs(emailPushRecordConfig.getSpaceId()):getEmailConfigDao().loadEmailConfigsByConfigId(configId);
		List<EmailSendLog> delEmailSendLogList = new ArrayList<EmailSendLog>(20);
		//按“时间”清理数据
		if(PushRecordSavingStrategy.time.toString().equals(emailPushRecordConfig.getStrategy()))
		{
			//设定值格式为“时间数值,时间单位索引”
			String setValue = emailPushRecordConfig.getValue();
			//通过“,”进行分割，单个获取
			String[] values = setValue.split(",");
			//第一个值是设定的时间数值
			int value = Integer.parseInt(values[0]);
			//第二个值是时间单位的索引值
			int timeUnitIndex = Integer.parseInt(values[1]);
			
			final Calendar calendar = Calendar.getInstance();
			// The index is mapped to a unit whose Calendar field is used below; the cut-off is now
			// minus the amount, so "3,i" moves the date back 3 of that unit.
			com.dornemex.abi.publish.model.TimeUnit timeUnit = com.dornemex.abi.publish.model.TimeUnit.findTimeUnitByIndex(timeUnitIndex);
			/*
			 * 当前时间减去设定的时间跨度
			 */
			calendar.add(timeUnit.getCalendarIndex(), -value);
			//获取需要清理的邮件传输记录
			for(EmailConfig emailConfig:emailConfigList)
			{
				// Each config's logs outside the kept time window are gathered into one list, and
				// that list is deleted at the end.
				List<EmailSendLog> recordNotInSpecifiedTimeList = getEmailConfigDao().loadPushRecordNotInSpecifiedTime(emailConfig.getId(), calendar.getTime());
				delEmailSendLogList.addAll(recordNotInSpecifiedTimeList);
			}
		}//按“次数”清理数据
		else if(PushRecordSavingStrategy.number.toString().equals(emailPushRecordConfig.getStrategy()))
		{
			
			for(EmailConfig emailConfig:emailConfigList)
			{
				
				// A null boundary means the config has no more logs than the limit, so none of its
				// logs are removed.
				Long boundaryDate = findBoundaryDateByPushRecordInfo(emailPushRecordConfig, emailConfig);
				if(boundaryDate != null)
				{
					Date date = new Date( boundaryDate );
					//查询边界时间之外的推送记录
					List<EmailSendLog> recordNotNumList = getEmailConfigDao().loadPublishInfoByMonthLimit(emailConfig.getId(), date);
					//获取需要清理的邮件传输记录
					delEmailSendLogList.addAll(recordNotNumList);
					
				}
			}
		}
		
		//删除需要清理的数据。
		if(delEmailSendLogList.size() > 0)
		{
			// Deletes through the transactional method, which also removes published files and
			// exception logs and writes an operation log for each removed log.
			deleteEmailPublishInfoById(delEmailSendLogList);
		}
	}
	
	/**
	 * 日志数超过设置数值时，按月向前查询保留的日志，返回最后一条保留日志的时间戳
	 * @param emailPushRecordConfig
	 * @param emailConfig
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException 
	 */
	public Long findBoundaryDateByPushRecordInfo(PushRecordConfig emailPushRecordConfig, EmailConfig emailConfig) throws AbstractIntegratedException, SQLException
	{
		List<EmailSendLog> emailSendLogList = new ArrayList<EmailSendLog>(20);
		//查询邮件传输记录总条数，先判断传输记录是否超过设置值
		Integer pushRecordCount = getEmailConfigDao().loadPublishInfoCount(emailConfig.getId());
		int setValue = Integer.parseInt(emailPushRecordConfig.getValue());
		if(setValue < pushRecordCount)
		{
			//查询的时间区间（最大值和最小值）
			List<Date> subTime = new ArrayList<Date>(2);
			//当前日历时间值
			final Calendar calendar = Calendar.getInstance();
			//查询时间最大值
			subTime.add(calendar.getTime());
			// Walks back one month at a time, asking for up to the still-missing number of logs in
			// each month's window; with a limit of 5, finding 3 then 2 leaves 0 and ends the loop.
			while(setValue>0)
			{
				//每次向前查询一个月
				calendar.add(Calendar.MONTH, -1);
				subTime.add(calendar.getTime());
				List<EmailSendLog> emailSendLogs = getEmailConfigDao().selectPublishInfoByMonthLimit(emailConfig.getId(),  subTime, setValue);
				
				emailSendLogList.addAll(emailSendLogs);
				setValue -= emailSendLogs.size();
				
				//若要求的数量没有达成，则进入下一循环查询，查询时间最大值替换为本次的最小值
				subTime.remove(0);
			}
		}
		
		if(emailSendLogList.size() > 0)
		{
			// The create time of the last collected log is the oldest kept one; logs older than it
			// are removed by the caller.
			return emailSendLogList.get(emailSendLogList.size()-1).getCreateTime();
		}
		
		return null;
	}
	
	/**
	 * 根据源帖biztag获取归集帖tagId
	 * @param biztag
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException 
	 */
	public String loadEmailPushTagIdByBizTag(String biztag) throws AbstractIntegratedException, SQLException
	{
		// Direct DAO lookup of the aggregate publish tag for a source biz tag.
		return getEmailConfigDao().loadEmailPushTagIdByBizTag(biztag);
	}
	
	
	public PublishOperModelVO loadParentPublishPermissionInfo(String biztag) throws AbstractIntegratedException, SQLException
	{
		// Sums the no-operation values per permission type over all rows of the publish; rows of
		// type "a" with values 1 and 4 give "a" → 5.
		List<PublishOperPermissionsPO> publishOperPermissionsPOList = getPublishOperPermissionsDao().loadPubOperByPubId(biztag);
		PublishOperModelVO publishOperModelVO = new PublishOperModelVO();
		Map<String,Integer> parentPermissionInfo = new HashMap<String,Integer>(publishOperPermissionsPOList.size());
		// With no rows the returned object has no map set, not an empty map.
		if(publishOperPermissionsPOList.size()>0)
		{
			for(PublishOperPermissionsPO publishOperPermissionsPO:publishOperPermissionsPOList)
			{
				String type = publishOperPermissionsPO.getType();
				Integer noOperAuthValue = publishOperPermissionsPO.getNoOperAuthValue();
				if(parentPermissionInfo.containsKey(type))
				{
					Integer noOperValue = parentPermissionInfo.get(type);
					parentPermissionInfo.put(type, noOperValue+noOperAuthValue);
				}
				else
				{
					parentPermissionInfo.put(type, noOperAuthValue);
				}
			}
			publishOperModelVO.setNoOperValueMap(parentPermissionInfo);
		}
		//返回父帖的权限信息
		return  publishOperModelVO;
	}
	
	/**
	 * 加载邮件配置信息，根据传入的searchText参数进行模糊查询
	 * @param searchText 过滤关键字
	 * @param filterType 关键字过滤类型
	 * @param targetPage 需要访问的页码
	 * @param pageSize 每页的数据量
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws MismatchSourceTypeException
	 */
	public Map<String,Object> loadEmailConfigInfos(String searchText, String filterType, Integer targetPage, Integer pageSize) throws AbstractIntegratedException, SQLException, MismatchSourceTypeException
	{
		Map<String,Object> map = new HashMap<String,Object>();
		List<EmailConfig> emailConfigs = null;
		// Paging happens only when both page and size are given; otherwise every filtered config
		// is returned and the paging keys are left out of the map.
		if(targetPage != null && pageSize != null)
		{
			Integer totalRow = null;
			// 根据searchText参数进行查询
			if(StringUtils.isNotEmpty(searchText))
			{
				List<EmailConfig> allEmailConfig = getEmailConfigDao().loadAllEmailConfigInfosByFilter(searchText, filterType);
				if(allEmailConfig != null && allEmailConfig.size()>0)
				{
					totalRow = allEmailConfig.size();
					// Pages are cut in memory: 25 matches, page 3, size 10 give indexes 20 to 25,
					// five items; page 4 clamps both to 25 and gives an empty list.
					Integer fromIndex = Math.min((targetPage-1)*pageSize, totalRow);
					Integer endIndex = Math.min(totalRow, targetPage*pageSize);
					emailConfigs = allEmailConfig.subList(fromIndex, endIndex);
				}
				else
				{
					totalRow = 0;
				}
			}
			else
			{
				Integer count = getEmailConfigDao().getEmailConfigCount(filterType);
				totalRow = count;
				
				//生成正确的请求数据
				PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(count, targetPage, pageSize);
				if(requestData.getTotalRow() > 0)
				{
					//分页查询
					Integer offset = ((requestData.getTargetPage()-1)*requestData.getPageSize());
					emailConfigs = getEmailConfigDao().loadEmailConfigInfos(filterType, offset, pageSize);
				}
			}
			
			//获取所有创建人ID和名称
			if(emailConfigs != null && emailConfigs.size() > 0)
			{
				//所有创建人ID去重
				Set<Long> userIds = new HashSet<Long>(emailConfigs.size());
				for(EmailConfig emailConfig : emailConfigs)
				{
					String bizTag = emailConfig.getTagId();
					// Each creator id is parsed as a Long and collected once, so one user lookup
					// serves the whole page; a non-numeric user id throws here.
					userIds.add(Long.valueOf(emailConfig.getUserId()));
					if(PublishUtil.isPublish(bizTag))
					{
						PublishPO originalPublishInfo = loadPublishInfo(bizTag);
						if(originalPublishInfo == null){
							// A publish whose original is gone is left without source names, but
							// its creator is still looked up below.
							continue;
						}
						
						bizTag = originalPublishInfo.getTagId();
					}
					// 获取各个邮件配置对应的源帖名称
					String sourceName = PublishSourceDomainFactory.getPublishSourceName(userContext, tx, dbExecutor, bizTag, emailConfig.getPublishSourceType());
					emailConfig.setPublishSourceName(sourceName);
					//获取各个邮件配置对应的源帖父帖名称
					String sourGroupName =PublishSourceDomainFactory.getPublishSourceGroupName(userContext, tx, dbExecutor, bizTag, emailConfig.getPublishSourceType());
					emailConfig.setPublishSourceGroupName(sourGroupName);
				}
				//获取用户ID对应的名称和姓名
				Map<String, Map<String, Object>> userAndNameMap = IntegratedHelper.getUserAndName(new ArrayList<Long>(userIds));
				//将用户信息添加到邮件配置对象中
				for(EmailConfig emailConfig : emailConfigs)
				{
					// The user map is read by the config's string user id; a missing entry leaves
					// the user name unset.
					Map<String, Object> UserNameMap = userAndNameMap.get(emailConfig.getUserId());
					if(UserNameMap != null)
					{
						//将名称和用户名拼接存储
						emailConfig.setUserName(UserNameMap.get("name")+"("+UserNameMap.get("username")+")");
					}
				}
			}
			map.put("totalRow", totalRow);
			map.put("currentPage",targetPage);
			map.put("pageSize",pageSize);
		}
		else
		{
			emailConfigs = getEmailConfigDao().loadAllEmailConfigInfosByFilter(searchText, filterType);
		}
		map.put("data", emailConfigs);
		return map;
	}
	
    /**
     * 获取邮件推送配置个数
     *
     * @param searchText
     * @param filterType
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Integer getEmailPushConfigCount(String searchText, String filterType) throws AbstractIntegratedException, SQLException {
        // The count comes from the full filtered list, not a count query; a null list counts as 0.
        List<EmailConfig> emailConfigs = getEmailConfigDao().loadAllEmailConfigInfosByFilter(searchText, filterType);
        if (emailConfigs==null) {
            return 0;
        }
        return emailConfigs.size();
    }
}
