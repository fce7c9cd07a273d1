/*
 * Adds schema loading and replacement to the email source base, for sources whose schema is a
 * ModelBook stored per email config. loadSchema reads the stored bytes and decodes them.
 * updateSchema runs inside a required transaction: it checks warning rules against the new model,
 * adjusts the config's warning and schedule flags, swaps the stored schema content and stamps the
 * modifier. The email config DAO is built lazily with the user context given to the constructor.
 */
package com.dornemex.abi.publish.target.email.source;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.publish.target.email.dao.EmailConfigDao;
import com.dornemex.abi.publish.target.email.domain.EmailConfigManageDomain;
import com.dornemex.abi.publish.target.email.exception.NotFoundEmailConfigException;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.util.ModelBookUtil;

import java.io.IOException;
import java.sql.SQLException;

public abstract class AbstractQingModelSchemaConfigSourceDomain
		extends AbstractEmailConfigSourceDomain {

	private UserContext userContext;

	private EmailConfigDao emailConfigDao;

	/**
	 * Created on first use with the user context, so the constructor must have been given one
	 * before any update call.
	 */
	private EmailConfigDao getEmailConfigDao() {
		if (emailConfigDao == null) {
			emailConfigDao = new EmailConfigDao(userContext, dbExecutor);
		}
		return emailConfigDao;
	}

	public AbstractQingModelSchemaConfigSourceDomain(IDBExecutor dbExecutor,
			UserContext userContext, ITransactionManagement tx) {
		super(dbExecutor, tx);
		this.userContext = userContext;
	}

	public ModelBook loadSchema(String configId)
			throws SQLException, AbstractException, XmlParsingException,
			IOException {
		byte[] schemaContent = getEmailSchemaContentDao()
				.getSchemaContent(configId);
		ModelBook modelBook = ModelBookUtil.fromByte(schemaContent);
		return modelBook;
	}

	/**
	 * All steps share one transaction. A missing config throws NotFoundEmailConfigException. The
	 * old schema content is deleted before the new one is saved, so a failure in between rolls
	 * both back together.
	 */
	public void updateSchema(String configId, String jsonModel,
			IScheduleEngine scheduleEngine)
			throws AbstractIntegratedException, SQLException,
			NotFoundEmailConfigException, ScheduleEngineException {
		try {
			tx.beginRequired();

			// 警告规则提前验证
			EmailConfig emailConfig = getEmailConfigDao()
					.getEmailConfigById(configId);
			if (emailConfig == null) {
				throw new NotFoundEmailConfigException();
			}

			boolean warningRuleStatus = EmailConfigManageDomain
					.checkWarningRuleStatus(emailConfig,
							ModelJsonDecoder.decode(jsonModel));
			// Only flips the flag from false to true; a config that is already flagged is left
			// alone.
			if (!emailConfig.getWarningRuleStatus() && warningRuleStatus) {
				getEmailConfigDao().updateWarningStatus(configId, true);
			}

			// A model that fails the check turns off both the schedule switch and the warning
			// flag, and removes the scheduled job keyed by the config id.
			if (!warningRuleStatus) {
				getEmailConfigDao().updateScheduleSwitchAndWarningStatus(
						configId, false, false);
				scheduleEngine.deleteJob(userContext, null,
						emailConfig.getId());
			}
			getEmailSchemaContentDao().deleteSchemaContent(configId);
			// The JSON is decoded again here for saving, separately from the decode passed to the
			// warning check.
			ModelBook modelBook = ModelJsonDecoder.decode(jsonModel);
			getEmailSchemaContentDao().saveSchemaContent(configId,
					ModelBookUtil.toByte(modelBook));
			getEmailConfigDao().updateSchemaTimeAndModifierId(configId,
					userContext.getUserId());
		} catch (AbstractIntegratedException e) {
			// Each caught failure marks the transaction for rollback and then rethrows. Unchecked
			// exceptions are not caught and reach finally without a rollback mark.
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw e;
		} catch (ScheduleEngineException e) {
			tx.markRollback();
			throw e;
		} finally {
			// end runs on every path, after the rollback mark when one of the caught errors
			// occurred.
			tx.end();
		}
	}

}
