/*
 * Email config source for subjects. Insert first checks that the tag refers to an existing
 * subject, either directly or through a publish record. It then stores the scene's ModelBook as
 * XML bytes under the config id and records the schema's source type on the config. Delete removes
 * that stored schema content, and loading rebuilds the publish model from it through the base
 * class. The publish and theme DAOs are created lazily from the shared executor.
 */
package com.dornemex.abi.publish.target.email.source.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishSourcePublishNotExistException;
import com.dornemex.abi.publish.exception.PublishSourceSubjectNotExistException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.publish.target.email.source.AbstractQingModelSchemaConfigSourceDomain;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schema.model.SchemaVO;

import java.io.IOException;
import java.sql.SQLException;

public class SubjectEmailConfigSourceDomain
		extends AbstractQingModelSchemaConfigSourceDomain {

	private PublishInfoDao publishInfoDao;
	private IThemeDao themeDao;

	public SubjectEmailConfigSourceDomain(IDBExecutor dbExecutor,
			UserContext userContext, ITransactionManagement tx) {
		super(dbExecutor, userContext, tx);
	}

	private PublishInfoDao getPublishInfoDao() {
		if (publishInfoDao == null) {
			publishInfoDao = new PublishInfoDao(dbExecutor);
		}
		return publishInfoDao;
	}

	private IThemeDao getThemeDao() {
		if (themeDao == null) {
			themeDao = new ThemeDaoImpl(dbExecutor);
		}
		return themeDao;
	}

	/**
	 * Unlike the bill source, it leaves the config's tag unchanged and writes no bill row. The
	 * existence check runs before anything is saved, so a missing source leaves no schema content
	 * behind.
	 */
	@Override
	public EmailConfig insert(String tag, EmailConfig emailConfig,
			String sceneModelJson)
			throws PublishException, AbstractIntegratedException {
		try {
			String bizTag = emailConfig.getTagId();
			// Throws a publish-not-exist or a subject-not-exist exception before the scene JSON is
			// decoded.
			checkSourceIsExist(bizTag);
			SchemaVO schemaVO = ModelJsonDecoder.decode(sceneModelJson,
					SchemaVO.class);
			ModelBook modelBook = schemaVO.getSchemaContent();
			byte[] modelBookContentBytes = XmlUtil
					.toByteArray(modelBook.toXml());
			getEmailSchemaContentDao().saveSchemaContent(emailConfig.getId(),
					modelBookContentBytes);
			// Stored on the config so that loadPublishModel can rebuild the schema attributes with
			// the same source type.
			int schemaSourceType = schemaVO.getSchemaAttr().getSource();
			emailConfig.setSchemaSourceType(schemaSourceType);
			return emailConfig;
		} catch (SQLException e) {
			throw new PublishException(e);
		}
	}

	@Override
	public void delete(String configId)
			throws AbstractIntegratedException, SQLException {
		// Removes only the schema content, which is all that insert stored.
		getEmailSchemaContentDao().deleteSchemaContent(configId);
	}

	/**
	 * Resolves a publish tag to the tag of its publish record, then requires a theme with that id.
	 * The reassignment of bizTag is local, so the caller's value stays the same.
	 */
	private void checkSourceIsExist(String bizTag) throws AbstractIntegratedException, SQLException,
			PublishSourcePublishNotExistException, PublishSourceSubjectNotExistException {
		if (PublishUtil.isPublish(bizTag)) {
			PublishPO oldInfo = getPublishInfoDao()
					.getPublishInfoByInfoId(bizTag);
			if (oldInfo == null) {
				throw new PublishSourcePublishNotExistException();
			}
			bizTag = oldInfo.getTagId();
		}
		// A tag that is not a publish tag is looked up directly as a theme id.
		ThemePO theme = getThemeDao().getThemeByID(bizTag);
		if (theme == null) {
			throw new PublishSourceSubjectNotExistException();
		}
	}

	@Override
	public AbstractPublishSourceModel loadPublishModel(EmailConfig emailConfig)
			throws PersistentModelParseException,
			PersistentModelTooModernException, AbstractIntegratedException,
			SQLException, XmlParsingException, IOException {
		// Same path as the bill source: the stored schema plus the source type saved at insert.
		return getPublishSubectOrBillModel(emailConfig.getId(),
				emailConfig.getSchemaSourceType());
	}

}
