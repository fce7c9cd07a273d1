/*
 * Base for email configuration sources whose subclasses share its database executor and
 * transaction handle, and which can turn stored schema bytes into a publish schema model. The
 * schema content DAO is built lazily from the executor given to the constructor. Subclasses call
 * getPublishSubectOrBillModel with a config id and a source type to load the stored bytes, decode
 * them into a ModelBook and wrap it with default system schema attributes.
 */
package com.dornemex.abi.publish.target.email.source;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.publish.model.PublishSchemaModel;
import com.dornemex.abi.publish.target.email.dao.EmailSchemaContentDao;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.util.ModelBookUtil;

import java.io.IOException;
import java.sql.SQLException;

public abstract class AbstractEmailConfigSourceDomain
		implements IEmailConfigSourceDomain {

	protected IDBExecutor dbExecutor;
	protected ITransactionManagement tx;

	private EmailSchemaContentDao emailSchemaContentDao;

	public AbstractEmailConfigSourceDomain(IDBExecutor dbExecutor,
			ITransactionManagement tx) {
		this.dbExecutor = dbExecutor;
		this.tx = tx;
	}

	/**
	 * Built on the first call from dbExecutor and cached for later calls on this instance.
	 */
	protected EmailSchemaContentDao getEmailSchemaContentDao() {
		if (emailSchemaContentDao == null) {
			emailSchemaContentDao = new EmailSchemaContentDao(dbExecutor);
		}
		return emailSchemaContentDao;
	}

	/**
	 * Reads the bytes stored under configId and decodes them with ModelBookUtil. It pairs the
	 * resulting book with attributes that mark it as the default system schema of the given source
	 * type. Decoding failures surface as the declared parse, XML and IO exceptions.
	 */
	protected PublishSchemaModel getPublishSubectOrBillModel(String configId,
			int schemaSourceType)
			throws AbstractIntegratedException, SQLException,
			PersistentModelParseException, PersistentModelTooModernException,
			XmlParsingException, IOException {
		byte[] schemaContentBytes = getEmailSchemaContentDao()
				.getSchemaContent(configId);
		ModelBook modelBook = ModelBookUtil.fromByte(schemaContentBytes);
		SchemaAttrVO schemaAttr = new SchemaAttrVO();
		schemaAttr.setSource(schemaSourceType);
		schemaAttr.setSchemaType(SchemaAttrVO.SCHEMATYPE_SYSTEM);
		schemaAttr.setIsDefault(true);

		PublishSchemaModel publishSubjectModel = new PublishSchemaModel();
		publishSubjectModel.setSchemaAttr(schemaAttr);
		publishSubjectModel.setSchemaContent(modelBook);
		return publishSubjectModel;
	}

}
