/*
 * Email config source for dashboards that hands every operation to a lazily built
 * DsbTimingPushDomain, which shares this domain's executor, user context and transaction handle.
 * Each call passes the config id and the type value 6 to the delegate. The base class's schema
 * content DAO and its model helper are not used here.
 */
package com.dornemex.abi.publish.target.email.source.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.target.dsbtimingpush.domain.DsbTimingPushDomain;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.publish.target.email.source.AbstractEmailConfigSourceDomain;

import java.sql.SQLException;

public class DsbEmailConfigSourceDomain extends AbstractEmailConfigSourceDomain {

	private DsbTimingPushDomain dsbTimingPushDomain;

	private UserContext userContext;

	public DsbEmailConfigSourceDomain(IDBExecutor dbExecutor,
			UserContext userContext, ITransactionManagement tx) {
		super(dbExecutor, tx);
		this.userContext = userContext;
	}

	/**
	 * Built on first use and given tx, so the delegate works with the same transaction handle as
	 * this domain.
	 */
	private DsbTimingPushDomain getDsbTimingPushDomain() {
		if (dsbTimingPushDomain == null) {
			dsbTimingPushDomain = new DsbTimingPushDomain(dbExecutor,
					userContext, tx);
		}
		return dsbTimingPushDomain;
	}

	@Override
	public EmailConfig insert(String tag, EmailConfig emailConfig,
			String sceneModelJson)
			throws PublishException, AbstractIntegratedException {
		// Passes the tag, the config id, type 6 and the raw scene JSON to the delegate. The config
		// is returned unchanged, so no schema source type is set here.
		getDsbTimingPushDomain().insert(emailConfig.getTagId(),
				emailConfig.getId(), 6,
				sceneModelJson);
		return emailConfig;
	}

	@Override
	public void delete(String configId)
			throws AbstractIntegratedException, SQLException {
		// Uses the same type value as insert and load; changing it in only one of the three places
		// would make them disagree.
		getDsbTimingPushDomain().delete(configId, 6);
	}

	@Override
	public AbstractPublishSourceModel loadPublishModel(EmailConfig emailConfig)
			throws PersistentModelParseException,
			com.dornemex.abi.core.exception.PersistentModelParseException,
			PersistentModelTooModernException, AbstractIntegratedException,
			SQLException, EncryptedLicenseCheckException {
		// Loads the dashboard model from the delegate rather than from the schema content table.
		return getDsbTimingPushDomain().loadPublishDashboardModel(
				emailConfig.getId(), 6);
	}

}
