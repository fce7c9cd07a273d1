/*
 * Base for email push domains: it adds a lazily built EmailConfigDao, a factory that picks the
 * source domain for a publish source type, and closing of a configuration's schedule.
 * closeSchedule deletes the scheduled job and clears the stored switch inside one transaction.
 */
package com.dornemex.abi.publish.target.email.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.exception.MismatchSourceTypeException;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.email.dao.EmailConfigDao;
import com.dornemex.abi.publish.target.email.source.IEmailConfigSourceDomain;
import com.dornemex.abi.publish.target.email.source.impl.BillEmailConfigSourceDomain;
import com.dornemex.abi.publish.target.email.source.impl.DsbEmailConfigSourceDomain;
import com.dornemex.abi.publish.target.email.source.impl.SubjectEmailConfigSourceDomain;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;

import java.sql.SQLException;

public class AbstractEmailConfigDomain extends AbstractPublishManageDomain {
	private static final String CONFIG_LOCKED_KEY_PREFIX = "email-";

	/**
	 * Prefixes the config id with email-, so config 42 gives the key email-42.
	 */
	public static String getConfigLockedKey(String configId) {
		return CONFIG_LOCKED_KEY_PREFIX + configId;
	}

	private EmailConfigDao emailConfigDao;

	public AbstractEmailConfigDomain(UserContext userContext, ITransactionManagement tx,
			IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	/**
	 * Created on first use and then reused by this instance.
	 */
	protected EmailConfigDao getEmailConfigDao() {
		if (emailConfigDao == null) {
			emailConfigDao = new EmailConfigDao(userContext, dbExecutor);
		}
		return emailConfigDao;
	}

	public IEmailConfigSourceDomain getSourceDomain(
			PublishSourceEnum publishSourceType) throws MismatchSourceTypeException {
		switch (publishSourceType) {
		// bill and report both use the bill source domain; any unlisted value throws
		// MismatchSourceTypeException, and a null type throws NullPointerException from the
		// switch.
		case bill:
			return new BillEmailConfigSourceDomain(dbExecutor, userContext, tx);
		case report:
			return new BillEmailConfigSourceDomain(dbExecutor, userContext, tx);
		case subject:
			return new SubjectEmailConfigSourceDomain(dbExecutor, userContext,
					tx);
		case dashboard:
			return new DsbEmailConfigSourceDomain(dbExecutor, userContext, tx);
		default:
			throw new MismatchSourceTypeException("mismatch source type");
		}
	}

	public void closeSchedule(String id) throws AbstractIntegratedException,
			SQLException, ScheduleEngineException {
		// Job deletion and the switch update share the transaction; only
		// AbstractIntegratedException and SQLException mark rollback, and end runs in every case.
		try {
			tx.beginRequired();
			scheduleEngine.deleteJob(userContext, null, id);
			getEmailConfigDao().updateScheduleSwitch(id, false);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}
}
