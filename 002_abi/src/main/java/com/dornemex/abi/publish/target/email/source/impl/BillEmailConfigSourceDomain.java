/*
 * Email config source for bills. On insert it records a bill row that holds a control key and
 * filter content, then stores the scene's schema as XML bytes under the config id. For a published
 * tag, the filter and key come from the publish record, and the config's tag is replaced by the
 * record's tag. Otherwise they come from session values keyed by the tag argument. Delete removes
 * only the bill row, and loading uses the shared base method that wraps the stored schema.
 */
package com.dornemex.abi.publish.target.email.source.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.publish.dao.BillManagerDao;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.TimingPushBillPO;
import com.dornemex.abi.publish.target.email.dao.EmailBillDao;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.publish.target.email.source.AbstractQingModelSchemaConfigSourceDomain;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schema.model.SchemaVO;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class BillEmailConfigSourceDomain
		extends AbstractQingModelSchemaConfigSourceDomain {

	private BillManagerDao billManagerDao;
	private PublishInfoDao publishInfoDao;
	private EmailBillDao emailBillDao;

	public BillEmailConfigSourceDomain(IDBExecutor dbExecutor,
			UserContext userContext, ITransactionManagement tx) {
		super(dbExecutor, userContext, tx);
	}

	private BillManagerDao getBillManagerDao() {
		if (billManagerDao == null) {
			billManagerDao = new BillManagerDao(dbExecutor);
		}
		return billManagerDao;
	}

	private PublishInfoDao getPublishInfoDao() {
		if (publishInfoDao == null) {
			publishInfoDao = new PublishInfoDao(dbExecutor);
		}
		return publishInfoDao;
	}

	private EmailBillDao getEmailBillDao() {
		if (emailBillDao == null) {
			emailBillDao = new EmailBillDao(dbExecutor);
		}
		return emailBillDao;
	}

	/**
	 * Writes the bill row before the schema. An SQLException from either step is wrapped in
	 * PublishException.
	 */
	@Override
	public EmailConfig insert(String tag, EmailConfig emailConfig,
			String sceneModelJson) throws PublishException,
			AbstractIntegratedException {
		try {
			insertPublishToEmailBill(tag, emailConfig);
			int schemaSourceType = saveEmailSchemaContent(emailConfig,
					sceneModelJson);
			emailConfig.setSchemaSourceType(schemaSourceType);
			return emailConfig;
		} catch (SQLException e) {
			throw new PublishException(e);
		}
	}

	/**
	 * bizTag comes from the config, not from the tag argument; the argument is used only to build
	 * the session keys.
	 */
	private void insertPublishToEmailBill(String tag, EmailConfig emailConfig)
			throws AbstractIntegratedException, SQLException {
		String bizTag = emailConfig.getTagId();
		byte[] fFilter = null;
		String ctrKey = null;

		// Publish path: looks up the publish record by the tag id, then loads the filter and the
		// control key by the record's id.
		if (PublishUtil.isPublish(bizTag)) {
			PublishPO oldInfo = getPublishInfoDao()
					.getPublishInfoByInfoId(bizTag);
			// tagId会切换成发布tagId
			bizTag = oldInfo.getTagId();
			// Writes the publish record's tag back onto the config, so the caller gets the changed
			// tag in the returned config.
			emailConfig.setTagId(bizTag);
			fFilter = getBillManagerDao().loadFilterContent(oldInfo.getId());
			ctrKey = getBillManagerDao().getBillCtrKey(oldInfo.getId());
		} else {
			// 非发布来源：过滤内容和控制键从会话中读取
			String filterStr = SessionUtil.get("qing_filter_" + tag);
			// With no filter in the session, the bill keeps a null filter.
			if (filterStr != null) {
				try {
					// The Java platform always supports UTF-8, so the catch only logs and leaves
					// the filter null.
					fFilter = filterStr.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					LogUtil.error(e.getMessage(), e);
				}
			}
			// Null if the session has no such key; it is stored on the bill as is.
			ctrKey = SessionUtil.get("qing_ctrl_tag_" + tag);
		}
		TimingPushBillPO bill = new TimingPushBillPO();
		bill.setCtrKey(ctrKey);
		// Links the bill to the config by its id, so the config id must be set before insert is
		// called.
		bill.setConfigId(emailConfig.getId());
		bill.setFilterContent(fFilter);
		getEmailBillDao().insertBill(bill);
	}

	/**
	 * Decodes the scene JSON as a SchemaVO, serialises its ModelBook to XML bytes and saves them
	 * under the config id. It returns the source type from the VO's schema attributes, which
	 * insert stores on the config for later loads.
	 */
	private int saveEmailSchemaContent(EmailConfig emailConfig,
			String sceneModelJson)
			throws AbstractIntegratedException, SQLException {
		SchemaVO schemaVO = ModelJsonDecoder.decode(sceneModelJson,
				SchemaVO.class);
		ModelBook modelBook = schemaVO.getSchemaContent();
		byte[] modelBookContentBytes = XmlUtil.toByteArray(modelBook.toXml());
		getEmailSchemaContentDao().saveSchemaContent(emailConfig.getId(),
				modelBookContentBytes);
		int schemaSourceType = schemaVO.getSchemaAttr().getSource();
		return schemaSourceType;
	}

	/**
	 * Only the bill row is deleted here; this method does not remove the schema content that
	 * insert stored.
	 */
	@Override
	public void delete(String configId)
			throws AbstractIntegratedException, SQLException {
		getEmailBillDao().delete(configId);
	}

	/**
	 * Uses the source type saved on the config at insert to rebuild the schema attributes.
	 */
	@Override
	public AbstractPublishSourceModel loadPublishModel(EmailConfig emailConfig)
			throws PersistentModelParseException,
			PersistentModelTooModernException, AbstractIntegratedException,
			SQLException, XmlParsingException, IOException {
		return getPublishSubectOrBillModel(emailConfig.getId(),
				emailConfig.getSchemaSourceType());
	}

}
