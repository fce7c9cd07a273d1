/*
 * Runs one scheduled email push for a configuration and records its outcome. executeEmailPush
 * loads the configuration, builds the subject name, prepares data, saves a new publication with
 * its permission and source model, looks up the sender, mails a link carrying the publish id, then
 * logs success. On an AbstractException it deletes any publication it saved, writes a failure send
 * log and an exception log tied to it, and rethrows. Serial-number updates, publication saving and
 * log insertion each open their own required transaction, and each log insert also prunes old
 * records per the space's push-record settings.
 */
package com.dornemex.abi.publish.target.email.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.exceptionlog.domain.ExceptionLogDomain;
import com.dornemex.abi.exceptionlog.model.ExceptionLog;
import com.dornemex.abi.exceptionlog.model.ExceptionLogBizTypeEnum;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.preparedata.handler.timingpush.TimingPushPrepareDataContext;
import com.dornemex.abi.preparedata.task.FromType;
import com.dornemex.abi.publish.exception.PublishEncryptedLicenseException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PushRecordConfig;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.target.email.exception.NotFoundEmailConfigException;
import com.dornemex.abi.publish.target.email.exception.NotFoundEmailSenderException;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.publish.target.email.model.EmailSendLog;
import com.dornemex.abi.publish.target.email.source.IEmailConfigSourceDomain;
import com.dornemex.abi.publish.target.lapp.model.PushTriggerTypeEnum;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.push.email.domain.EmailSenderManageDomain;
import com.dornemex.abi.push.email.exception.EmailException;
import com.dornemex.abi.push.email.model.EmailNameRule;
import com.dornemex.abi.push.email.model.EmailSenderVO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.URLUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 邮件发布配置定时运行域
 */
public class EmailConfigScheduleExecuteDomain extends AbstractEmailConfigDomain {

	/**
	 * 邮件里的链接进入轻分析（轻报表为 qing_rpt）
	 */
	private static final String APP_ID = "qing";

	/**
	 * Created on first use; supplies the push-record settings and the pruning used after each log
	 * insert.
	 */
	private EmailConfigManageDomain emailConfigManageDomain;

	protected EmailConfigManageDomain getPublishManageDomain() {
		if (emailConfigManageDomain == null) {
			emailConfigManageDomain = new EmailConfigManageDomain(userContext, tx, dbExecutor, scheduleEngine);
		}
		return emailConfigManageDomain;
	}

	public EmailConfigScheduleExecuteDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	/**
	 * 执行一次定时邮件推送：取推送来源的数据，打包发布，由配置的发送者把带发布地址的邮件发给收件人，记下发送日志。
	 * 失败时删去这次的发布，记下失败的日志与其异常。
	 */
	public void executeEmailPush(String configId, String publishedRuntimeUrl) throws AbstractException, SQLException {
		EmailConfig emailConfig = getEmailConfigById(configId);
		if (emailConfig == null) {
			throw new NotFoundEmailConfigException();
		}
		// Computed before the try, so a failure here is thrown without a failure log; the name is
		// reused for the publication and for both kinds of send log.
		String subjectName = getSubjectName(emailConfig.getNameRule(), configId, emailConfig.getSerialNum());
		String publishId = null;
		try {
			TimingPushPrepareDataContext prepareContext = new TimingPushPrepareDataContext();
			prepareContext.setConfigId(configId);
			// Each run passes a fresh random id and marks the data as coming from the email timing
			// push.
			prepareContext.extractBySchedule(userContext, tx, dbExecutor, scheduleEngine, UUID.randomUUID().toString(),
					FromType.timingPushEmail);

			// publishId is assigned only after the save returns, so the catch deletes a
			// publication only when it was actually stored; a failed save cleans up in its own
			// transaction.
			String newPublishId = PublishUtil.getPublishId(UUID.randomUUID().toString());
			savePublishInfo(newPublishId, emailConfig, prepareContext.getTag(), subjectName);
			publishId = newPublishId;
			EmailSenderManageDomain emailSenderManageDomain = new EmailSenderManageDomain(userContext, tx, dbExecutor);
			EmailSenderVO sender = emailSenderManageDomain.getEmailSenderById(emailConfig.getSenderId());
			if (sender == null) {
				throw new NotFoundEmailSenderException();
			}
			emailSenderManageDomain.sendEmail(sender, emailConfig,
					URLUtil.appendParamToUrl(publishedRuntimeUrl, "publishId", publishId), subjectName, APP_ID);
			// false records the trigger as scheduled rather than manual.
			insertSendEmailsLog(configId, publishId, subjectName, EmailSendLog.SUCCESS, emailConfig.getSpaceId(), false);
		} catch (AbstractException e) {
			if (publishId != null) {
				deletePublishInfoNoTx(publishId);
			}
			// The failure log gets an empty publish id because any saved publication was just
			// removed; the returned log id links the exception log below.
			String logId = insertSendEmailsLog(configId, "", subjectName, EmailSendLog.FAIL, emailConfig.getSpaceId(), false);
			ExceptionLog exceptionLog = new ExceptionLog();
			exceptionLog.bindException(e);
			exceptionLog.setBizId(logId);
			exceptionLog.setBizTypeEnum(ExceptionLogBizTypeEnum.EMAIL_TIMING_PUSH);
			new ExceptionLogDomain(tx, dbExecutor).insert(exceptionLog);
			throw e;
		}
	}

	/**
	 * Builds the publication, one permission row and the single source model chosen by the
	 * config's source type, then saves them; SQL, XML and IO errors become EmailException and a
	 * license failure becomes PublishEncryptedLicenseException.
	 */
	public void savePublishInfo(String publishId, EmailConfig emailConfig, String tag, String emailSubjectName) throws PublishException, AbstractIntegratedException, PersistentModelParseException, PersistentModelTooModernException, com.dornemex.abi.dashboard.exception.PersistentModelParseException {
		try {
			PublishPO publishInfo = emailConfig.toPublishPO(publishId, emailSubjectName);

			List<PermissionInfo> permissionInfos = getPermissionInfos(emailConfig.isAnonymousView(), publishInfo.getId());

			IEmailConfigSourceDomain emailConfigSourceDomain = getSourceDomain(emailConfig.getPublishSourceType());

			AbstractPublishSourceModel publishSourceModel = emailConfigSourceDomain.loadPublishModel(emailConfig);

			List<AbstractPublishSourceModel> publishSourceModelList = new ArrayList<AbstractPublishSourceModel>(1);
			publishSourceModelList.add(publishSourceModel);
			this.savePublishInfo(tag, publishInfo, permissionInfos, publishSourceModelList);

		} catch (SQLException e) {
			throw new EmailException(e);
		} catch (XmlParsingException e) {
			throw new EmailException(e);
		} catch (IOException e) {
			throw new EmailException(e);
		} catch (EncryptedLicenseCheckException e) {
			throw new PublishEncryptedLicenseException(e.getMessage(), e.getErrorCode());
		}
	}

	public void savePublishInfo(String tag, PublishPO publishInfo, List<PermissionInfo> permInfos, List<AbstractPublishSourceModel> publishSourceModelList)
			throws AbstractIntegratedException, PublishException {

		// Collects files written during the save so that, on failure, they are deleted along with
		// the rollback; the transaction is ended in every case.
		List<IFile> savedQingFiles = new ArrayList<IFile>();
		try {
			this.tx.beginRequired();

			savePublishByModel(tag, publishInfo, permInfos, publishSourceModelList, savedQingFiles);
		} catch (AbstractIntegratedException e) {
			FileFactory.clearFile(savedQingFiles);
			this.tx.markRollback();
			throw e;
		} catch (PublishException e) {
			FileFactory.clearFile(savedQingFiles);
			this.tx.markRollback();
			throw e;
		} catch (SQLException e) {
			FileFactory.clearFile(savedQingFiles);
			this.tx.markRollback();
			throw new PublishException(e);
		} finally {
			this.tx.end();
		}
	}

	/**
	 * Returns a list with one entry whose viewer id is a single space; type is 2 when anonymous
	 * viewing is allowed and 3 otherwise.
	 */
	private List<PermissionInfo> getPermissionInfos(boolean anonymousPermission, String publishId) {
		List<PermissionInfo> permissionInfos = new ArrayList<PermissionInfo>();
		PermissionInfo permissionInfo = new PermissionInfo();
		permissionInfo.setId(UUID.randomUUID().toString());
		permissionInfo.setPublishId(publishId);
		permissionInfo.setViewerId(" ");
		permissionInfo.setCreateTime(new Date());
		permissionInfo.setType(anonymousPermission ? 2 : 3);
		permissionInfos.add(permissionInfo);
		return permissionInfos;
	}

	/**
	 *取得主题名称
	 */
	public String getSubjectName(EmailNameRule nameRule, String fid, Long serialNum) throws AbstractIntegratedException, SQLException {
		String subjectName = "";
		EmailNameRule.NameRuleType nameRuleType = nameRule.getType();
		// Example with name Sales: fixed gives Sales, date gives Sales- plus today formatted in
		// the user's locale, and serialNum with current 5 and step 2 gives Sales-7; any other type
		// leaves the name empty.
		switch (nameRuleType) {
		case fixed:
			subjectName = nameRule.getName();
			break;
		case date:
			Locale locale = userContext.getIi18nContext().getLanManager().getLocale();
			subjectName = nameRule.getName() + "-" + DateUtils.date2StrByLang(locale, nameRule.getDateFormat(), new Date());
			break;
		case serialNum:
			Long serialNumNew = getSerialNum(fid, nameRule.getSerialStartValue(), nameRule.getSerialStepSize(), serialNum);
			subjectName = nameRule.getName() + "-" + serialNumNew;
			break;
		default:
			break;
		}
		return subjectName;
	}

	/**
	 * 序列号的取得
	 */
	public Long getSerialNum(String fid, Long startValue, Long stepSize, Long serialNum) throws AbstractIntegratedException, SQLException {
		// With no stored number the start value is used, so start 1 gives 1; otherwise the step is
		// added, so 5 with step 2 gives 7.
		if (serialNum != null) {
			// 如果有序列号
			serialNum = serialNum + stepSize;
		} else {
			// 如果没有序列号
			serialNum = startValue;
		}
		try {
			tx.beginRequired();
			// The new number is stored under the config id so the next run counts on from it.
			getEmailConfigDao().updateSerialNum(fid, serialNum);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
		return serialNum;
	}

	public EmailConfig getEmailConfigById(String id) throws AbstractIntegratedException, SQLException {
		return getEmailConfigDao().getEmailConfigById(id);
	}

	/**
	 * 新增发送日志
	 */
	public String insertSendEmailsLog(String fid, String publishId, String subjectName, int status, String spaceId, boolean immediatelyPush) throws AbstractIntegratedException, SQLException,
			PublishException {
		try {
			// Insertion and pruning share one transaction, so a pruning error also rolls back the
			// new log row.
			tx.beginRequired();
			// 添加到发送日志表
			PushTriggerTypeEnum triggerType = PushTriggerTypeEnum.SCHEDULED;
			if (immediatelyPush) {
				triggerType = PushTriggerTypeEnum.MANUALLY;
			}
			// Holds the id of the new log row, which executeEmailPush uses to bind the exception
			// log.
			String insertSendEmailsLog = getEmailConfigDao().insertSendEmailsLog(fid, publishId, subjectName, status, triggerType);

			// 按推送记录配置清理推送记录
			PushRecordConfig pushRecordConfig = getPublishManageDomain().loadPushRecordConfigInfo(spaceId, PushTargetType.EMAIL.toPersistance());
			if (pushRecordConfig != null) {
				getPublishManageDomain().deletePushRecordByConfigInfo(pushRecordConfig, fid);
			}
			return insertSendEmailsLog;
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw e;
		} catch (PublishException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}
}
