/*
 * Contract each email config source implements: store source-specific data when a config is
 * created, remove it on delete, and load the model that a publish run uses. The shown
 * implementations differ in which stores they write and read, and each keys that data by the email
 * config id.
 */
package com.dornemex.abi.publish.target.email.source;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.target.email.model.EmailConfig;

import java.io.IOException;
import java.sql.SQLException;

public interface IEmailConfigSourceDomain {

	/**
	 * Returns the config, which an implementation may modify first, for example by changing its
	 * tag or setting its schema source type.
	 */
	EmailConfig insert(String tag, EmailConfig emailConfig, String sceneModelJson)
			throws PublishException, AbstractIntegratedException;

	/**
	 * Removes the source-specific data stored under configId.
	 */
	void delete(String configId) throws AbstractIntegratedException, SQLException;

	/**
	 * Two PersistentModelParseException types are declared, one from the dashboard package and one
	 * from core, told apart by the fully qualified name.
	 */
	AbstractPublishSourceModel loadPublishModel(EmailConfig emailConfig)
			throws PersistentModelParseException,
			com.dornemex.abi.core.exception.PersistentModelParseException,
			PersistentModelTooModernException, AbstractIntegratedException,
			SQLException, XmlParsingException, IOException,
			EncryptedLicenseCheckException;

}
