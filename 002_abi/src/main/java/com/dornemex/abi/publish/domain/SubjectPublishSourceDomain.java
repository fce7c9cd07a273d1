/*
 * Publishes a theme (subject) by storing its analysis schemas and, when data is carried, copies of
 * its data files and box model; it also edits, overwrites, deletes, exports and imports such
 * publishes. A save runs checkSourceIsExist, reads the data source cached in the user session
 * under the caller's tag, copies files and the box model through savePersistentFileAndData, then
 * builds schema rows with packageInfoToSchemaModel and inserts them. An edit compares the incoming
 * schema list with the published one by fId to delete, update, keep or add rows, then picks the
 * default schema again. Every DAO and the SchemaDomain are created lazily on first use and share
 * the inherited dbExecutor.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.ModelPersistenceException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.filesystem.exception.QingFileStorageLimitException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.ISubjectExportFilePathGetter;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportPublishQsFileProperty;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportPublishSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.publish.dao.PublishSubjectFileDao;
import com.dornemex.abi.publish.dao.PublishSubjectModelDao;
import com.dornemex.abi.publish.exception.CodeNotFoundException;
import com.dornemex.abi.publish.exception.MapNotFoundException;
import com.dornemex.abi.publish.exception.PublishEncryptedLicenseException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishFileLimitException;
import com.dornemex.abi.publish.exception.PublishSourceSubjectNotExistException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSchemaModel;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishSubjectFilePO;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaModel;
import com.dornemex.abi.schema.model.SchemaVO;
import com.dornemex.abi.subject.dao.BoxSerializationUtil;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ModelBookUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each getter below builds its DAO on first call and keeps it in a field, so one instance reuses
 * the same DAO objects across calls. The getters have no locking.
 */
public class SubjectPublishSourceDomain extends AbstractPublishSourceDomain {

	/**
	 * DAO fields start null and are filled only by their private getters, so code here should go
	 * through the getter rather than read a field directly.
	 */
	private SchemaManageDao schemaManageDao;
	private PublishSubjectModelDao publishSubjectModelDao;
	private PublishSubjectFileDao publishSubjectFileDao;
	private IThemeDao themeDao;
	private MapManageDao mapManageDao;
	private ISubjectDao subjectDao;
	private SchemaDomain schemaDomain;

	/**
	 * Only hands the context, executor and transaction manager to the base class. No DAO is built
	 * here; each one is made on first use.
	 */
	public SubjectPublishSourceDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
		super(userContext, dbExecutor, tx);
	}

	private SchemaManageDao getSchemaManageDao() {
		if (schemaManageDao == null) {
			schemaManageDao = new SchemaManageDao(dbExecutor);
		}
		return schemaManageDao;
	}

	private PublishSubjectModelDao getPublishSubjectModelDao() {
		if (publishSubjectModelDao == null) {
			publishSubjectModelDao = new PublishSubjectModelDao(dbExecutor);
		}
		return publishSubjectModelDao;
	}

	private PublishSubjectFileDao getPublishSubjectFileDao() {
		if (publishSubjectFileDao == null) {
			publishSubjectFileDao = new PublishSubjectFileDao(dbExecutor);
		}
		return publishSubjectFileDao;
	}

	private IThemeDao getThemeDao() {
		if (themeDao == null) {
			themeDao = new ThemeDaoImpl(dbExecutor);
		}
		return themeDao;
	}

	private MapManageDao getMapManageDao() {
		if (mapManageDao == null) {
			// Unlike the other DAOs, this one takes its executor through a setter after
			// construction.
			mapManageDao = new MapManageDao();
			mapManageDao.setDBExecutor(dbExecutor);
		}
		return mapManageDao;
	}

	private ISubjectDao getSubjectDao() {
		if (subjectDao == null) {
			subjectDao = new SubjectDaoImpl(dbExecutor);
		}
		return subjectDao;
	}

	@Override
	public AbstractPublishSourceModel parsePublishSourceModel(String modelJsonString) {
		// The decoded content may be null. packageInfoToSchemaModel reads a null content as "load
		// the stored content by the attr's fId" rather than as an error.
		SchemaVO schemaVO = ModelJsonDecoder.decode(modelJsonString, SchemaVO.class);
		PublishSchemaModel publishSubjectModel = new PublishSchemaModel();
		publishSubjectModel.setSchemaAttr(schemaVO.getSchemaAttr());
		publishSubjectModel.setSchemaContent(schemaVO.getSchemaContent());
		return publishSubjectModel;
	}

	@Override
	public PublishPO savePublish(String tag, String bizTag, PublishPO publishInfo,
			List<AbstractPublishSourceModel> importSubjectSourceList, List<IFile> savedQingFiles)
			throws PublishException, AbstractIntegratedException {

		try {
			// Runs before any write, so a publish whose source theme is gone fails without leaving
			// files or schema rows behind.
			checkSourceIsExist(bizTag);
			IUserSession qingSession = SessionUtil.getUserSessionImpl();
			// getCache can yield null when nothing is cached under this tag.
			// savePersistentFileAndData then copies no files and stores no box model, but the
			// schemas are still saved.
			AbstractDataSource dataSource = qingSession
					.getCache(AbstractDataSource.getCacheKey(tag), AbstractDataSource.class);
			// Created files are appended to savedQingFiles, which the caller owns, so the caller
			// can see every persistent file this call made even if a later step throws.
			savePersistentFileAndData(dataSource, publishInfo, savedQingFiles);

			// Passing false numbers the schemas from size-1 down to 0 in list order instead of
			// keeping each attr's own seq.
			List<SchemaModel> schemaModelList = packageInfoToSchemaModel(importSubjectSourceList, publishInfo, false);
			getSchemaManageDao().insertSchemaList(schemaModelList);
			// The tag id is set only after the schema rows are inserted, so the returned
			// publishInfo carries bizTag only on success.
			publishInfo.setTagId(bizTag);
		} catch (SQLException e) {
			throw new PublishException(e);
		} catch (IOException e) {
			throw new PublishException(e);
		}

		return publishInfo;
	}

	/**
	 * 打包方案信息
	 * 
	 * @param importSubjectSourceList
	 * @param publishInfo
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 * @throws PublishException
	 */
	public List<SchemaModel> packageInfoToSchemaModel(List<AbstractPublishSourceModel> importSubjectSourceList,
			PublishPO publishInfo, boolean isEditPublishInfo)
			throws SQLException, AbstractIntegratedException, PublishException {

		// Works in two passes. The first gathers the fIds of entries that carry no in-memory
		// content, so their stored bytes come back in one loadSchemaContentList call. The second
		// builds one SchemaBO per entry under a freshly generated id and copies its outside
		// references under that id. Only entries that end up with content bytes are returned. As a
		// side effect, publishInfo's schemaId is set to the default schema, or failing that to the
		// first returned one.
		List<SchemaModel> schemaModelList = new ArrayList<SchemaModel>(importSubjectSourceList.size());
		// Declared outside the loop but assigned in both branches on every pass, so no value
		// carries over from one entry to the next.
		byte[] modelBookContent = null;
		List<OutsideReference> outerRefList = null;
		List<String> schemaIdList = new ArrayList<String>(importSubjectSourceList.size());
		// Countdown used when not editing. Three entries get seq 2, 1, 0 in list order. It drops
		// for every entry, including ones later left out for lacking content.
		int schemaSeq = importSubjectSourceList.size() - 1;
		for (int i = 0; i < importSubjectSourceList.size(); i++) {
			PublishSchemaModel publishSchemaModel = ((PublishSchemaModel) importSubjectSourceList.get(i));
			// 列表中不存在方案原文时，需要按方案fid从数据库加载
			if (publishSchemaModel.getSchemaContent() == null) {
				SchemaAttrVO schemaAttrVO = publishSchemaModel.getSchemaAttr();
				// The contains check keeps each fId once, so duplicate list entries cause a single
				// content load.
				if (!schemaIdList.contains(schemaAttrVO.getfId())) {
					schemaIdList.add(schemaAttrVO.getfId());
				}
			}
		}
		// Starts as an empty map so the lookups below return null when nothing needed loading,
		// instead of hitting a null map.
		Map<String, byte[]> existSchemaContentMap = new HashMap<String, byte[]>(schemaIdList.size());
		if (schemaIdList.size() != 0) {
			existSchemaContentMap = getSchemaManageDao().loadSchemaContentList(schemaIdList);
		}
		for (int i = 0; i < importSubjectSourceList.size(); i++) {
			SchemaBO schemaBO = new SchemaBO();
			PublishSchemaModel publishSourceModel = (PublishSchemaModel) importSubjectSourceList.get(i);
			SchemaAttrVO schemaAttrVO = null;
			ModelBook schemaContent = null;
			if (publishSourceModel.getSchemaContent() == null) {
				schemaAttrVO = publishSourceModel.getSchemaAttr();
				// Null when the DAO returned no bytes for this fId. The entry is then left out of
				// the result, although it still gets a generated id and its references copied
				// under that id.
				modelBookContent = existSchemaContentMap.get(schemaAttrVO.getfId());
				schemaIdList.add(schemaAttrVO.getfId());
				outerRefList = getSchemaManageDao().loadSchemaRef(schemaAttrVO.getfId());
			} else {
				schemaAttrVO = publishSourceModel.getSchemaAttr();
				schemaContent = publishSourceModel.getSchemaContent();
				outerRefList = schemaContent.pickReferences();
				// Serializes the in-memory ModelBook to XML bytes so both branches give the same
				// byte form to SchemaModel.
				modelBookContent = com.dornemex.abi.common.xml.XmlUtil.toByteArray(schemaContent.toXml());
			}
			// Validation comes before id generation, so a missing code or map reference aborts
			// before this entry writes anything. For stored entries schemaContent is still null
			// here.
			checkOutsideReferenceExist(schemaContent, outerRefList, publishInfo);
			// A new id is generated for every entry, and updateSchemaRef clears any rows under it
			// before saving each reference. The references are copied to the new id, and the
			// source schema keeps its own.
			String newSchemaFid = getSchemaManageDao().genSchemaId();
			updateSchemaRef(outerRefList, newSchemaFid);

			schemaBO.setfId(newSchemaFid);
			// 获取方案名
			schemaBO.setSchemaName(schemaAttrVO.getSchemaName() == null
					? Messages.getMLS(userContext, "systemDefaultSchema", "系统默认方案", Messages.ProjectName.ABI_THEME)
					: schemaAttrVO.getSchemaName());
			schemaBO.setSource(schemaAttrVO.getSource());
			schemaBO.setBizTag(publishInfo.getId());
			// The owner is "SystemUser" only for a default schema of the system type. Any other
			// schema is owned by the current user.
			schemaBO.setUserId((schemaAttrVO.IsDefault()) && (schemaAttrVO.getSchemaType() == SchemaAttrVO.SCHEMATYPE_SYSTEM) ? "SystemUser"
					: userContext.getUserId());
			schemaBO.setIsDefault(schemaAttrVO.IsDefault());
			schemaBO.setSchemaType(schemaAttrVO.getSchemaType());
			int seq = 0;
			// In edit mode the attr's seq is kept. updateSchema sets it through
			// adjustPublishSchemaSeq over the whole incoming list, so a newly added schema at
			// position 1 of 4 keeps seq 2 instead of being renumbered within the smaller list of
			// new schemas.
			if (isEditPublishInfo) {
				seq = schemaAttrVO.getSeq();
			} else {
				seq = schemaSeq--;
			}
			schemaBO.setSeq(seq);

			// A relation row is written for a default schema or one of type 1, and only when it
			// has content. Each default also becomes publishInfo's schemaId, so if several are
			// default the last one wins.
			if (((schemaBO.IsDefault()) || (schemaBO.getSchemaType().intValue() == 1))
					&& (modelBookContent != null)) {
				if (schemaBO.IsDefault()) {
					publishInfo.setSchemaId(newSchemaFid);
				}
				getSchemaManageDao().insertSchemaRelation(schemaBO);
			}
			SchemaModel schemaModel = new SchemaModel();
			schemaModel.setSchemaBO(schemaBO);
			schemaModel.setSchemaContent(modelBookContent);
			if (modelBookContent != null) {
				schemaModelList.add(schemaModel);
			}
		}
		// 当发布信息的schemaId等于当前方案的schemaId时，取上传且有有效方案的第一个方案为当前方案
		if (!schemaModelList.isEmpty() && ((publishInfo.getSchemaId() == null)
				|| (Objects.equals(publishInfo.getSchemaId(), "currentAnalysisState")))) {
			publishInfo.setSchemaId(schemaModelList.get(0).getSchemaBO().getfId());
		}
		return schemaModelList;
	}

	private void checkOutsideReferenceExist(ModelBook schemaContent, List<OutsideReference> outerRefList,
			PublishPO publishInfo) throws PublishException {
		// An imported publish skips every reference check, including the chart-type check.
		if (publishInfo.isImport()) {
			// 导入的直接返回。
			return;
		}
		// An empty reference list is an error only when the content's square chart type is
		// EChartsDisplayer. The check reports it as a missing code.
		if (CollectionUtils.isEmpty(outerRefList) && SquareChartType.EChartsDisplayer.equals(ModelBookUtil.getSquareChartType(schemaContent))) {
			throw new CodeNotFoundException();
		}
		for (int i = 0; i < outerRefList.size(); i++) {
			String refToId = outerRefList.get(i).getRefToId();

			// A reference with no target id fails the publish. A "Code" type gives
			// CodeNotFoundException; any other type is reported as a missing map.
			if (refToId == null) {
				if ("Code".equals(outerRefList.get(i).getRefType())) {
					throw new CodeNotFoundException();
				}
				throw new MapNotFoundException();
			}
			// Clears the stored full path of each valid reference before updateSchemaRef saves the
			// same objects, so rows keep only the target id. setFullPath rebuilds the path on
			// export.
			outerRefList.get(i).setRefToFullPath(null);
		}
	}

	private void updateSchemaRef(List<OutsideReference> outerRefList, String schemaId) throws PublishException {
		// Deletes before saving so a repeated call for the same id does not duplicate rows. Any
		// exception, runtime ones included, becomes a PublishException.
		try {
			getSchemaManageDao().deleteSchemaRef(schemaId);

			for (int i = 0; i < outerRefList.size(); i++) {
				OutsideReference outerRef = outerRefList.get(i);
				getSchemaManageDao().saveSchemaRef(outerRef, schemaId);
			}
		} catch (Exception e) {
			throw new PublishException(e);
		}
	}

	@Override
	public void deletePublishInfo(PublishPO info) throws AbstractIntegratedException, PublishException {
		try {
			// Carried files and their rows go first, and only when the publish carried data. The
			// schema rows keyed by the publish id are removed afterwards.
			deletePersistentFileAndData(info.isCarryData(), info.getId());
			getSchemaManageDao().deleteSchemaByBizTag(info.getId());
		} catch (SQLException e) {
			throw new PublishException(e);
		}
	}

	@Override
	public void updatePublish(int updateType, PublishPO publishInfoNew, PublishPO publishInfoOld,
			List<AbstractPublishSourceModel> importSubjectSourceList) throws AbstractIntegratedException,
					PublishException {
		try {
			// Only update types 4 and 6 change anything here, and both run an edit-style
			// updateSchema (no override). Any other type returns without effect.
			switch (updateType) {
				case 4:
					updateSchema(publishInfoNew, publishInfoOld, importSubjectSourceList, false);
					break;
				case 6:
					updateSchema(publishInfoNew, publishInfoOld, importSubjectSourceList, false);
					break;
			}
		} catch (SQLException e) {
			throw new PublishException(e);
		}
	}

	private void savePersistentFileAndData(AbstractDataSource dataSource, PublishPO publishInfo,
			List<IFile> savedQingFile)
					throws PublishException, IOException, AbstractIntegratedException, SQLException {
		// Does nothing unless data is carried and a data source was cached. The cast assumes the
		// cached source is a ThemeDataSource, and a different subclass fails with
		// ClassCastException.
		if ((publishInfo.isCarryData()) && (null != dataSource)) {
			ThemeDataSource themeDataSource = (ThemeDataSource) dataSource;
			Map<String, String> dataFiles = themeDataSource.getDataFiles();
			// Each map entry pairs an entity name with a file path. The path is looked up first
			// among temporary QS files, which is where cachePublishCarrayData puts uploads, and
			// then among persistent data-modeling files.
			for (Map.Entry<String, String> entity : dataFiles.entrySet()) {
				String filePath = dataFiles.get(entity.getKey());
				IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.TEMP_QS, filePath);
				if (!qingFileVisitor.exists()) {
					qingFileVisitor = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, filePath);
				}
				FileResourceInfo resourceInfo = new FileResourceInfo();
				resourceInfo.setDisplayName(entity.getKey());
				resourceInfo.setFromId(publishInfo.getId());
				resourceInfo.setSpaceId(publishInfo.getSpaceId());
				// Timed pushes are recorded as TIMINGPUSH resources and every other publish as
				// PUBLISHED, so they can be told apart by source type.
				if (publishInfo.isTimingPush()) {
					resourceInfo.setFromType(ResourceFromType.TIMINGPUSH);
				} else {
					resourceInfo.setFromType(ResourceFromType.PUBLISHED);
				}
				IFile qingFile = null;
				try {
					qingFile = FileFactory.newPersistentFile(userContext, resourceInfo,
							PersistentFileType.DATAMODELING_QS);

					FileFactory.copy(qingFileVisitor, qingFile, true);
					// The file is added to the caller's list right after the copy and before its
					// row is inserted, so a failed insert still leaves the file listed.
					savedQingFile.add(qingFile);
					PublishSubjectFilePO publishSubjectFilePO = new PublishSubjectFilePO();
					publishSubjectFilePO.setFilePath(qingFile.getName());
					publishSubjectFilePO.setPublishId(publishInfo.getId());
					publishSubjectFilePO.setEntityName(entity.getKey());
					// overwritePublish resets this extract time to the new publish's create time
					// before calling here.
					publishSubjectFilePO.setExtractDataTime(new Date(themeDataSource.getExtractDataTime()));
					getPublishSubjectFileDao().insert(publishSubjectFilePO);
				} catch (QingFileStorageLimitException e) {
					throw new PublishFileLimitException(e);
				}
			}
			InputStream boxStream = null;
			try {
				// A box stream cached for the current call wins. Otherwise one is loaded from the
				// database.
				boxStream = BoxUtil.getCacheBoxStream();
				if (boxStream == null) {
					String tagId = publishInfo.getTagId();
					// A tag id that is itself a publish id means this publish was made from
					// another publish. Its own stored box is tried first, then the model of the
					// theme that publish came from.
					if ((tagId != null) && (PublishUtil.isPublish(tagId))) {
						boxStream = getPublishSubjectModelDao().loadBoxStreamByPublishId(tagId);
						if (boxStream == null) {
							PublishPO notCarryDataPublishInfo = getPublishInfoDao().getPublishInfoByInfoId(tagId);
							boxStream = getSubjectDao()
									.loadSubjectModelStreamByThemeID(notCarryDataPublishInfo.getTagId());
						}
					} else {
						// A plain theme source loads its model straight from the theme.
						boxStream = getSubjectDao().loadSubjectModelStreamByThemeID(publishInfo.getTagId());
					}
				}
				getPublishSubjectModelDao().insert(publishInfo.getId(), themeDataSource.getBoxModel(), boxStream);
			} catch (ModelParseException e) {
				LogUtil.error(e.getMessage());
			} catch (ModelPersistenceException e) {
				LogUtil.error(e.getMessage());
			} catch (EncryptedLicenseCheckException e) {
				throw new PublishEncryptedLicenseException(e.getMessage(), e.getErrorCode());
			}
		}
	}

	/**
	 * Writes the publish's current schema (publishPo's schemaId only) as a property XML entry and
	 * a content entry. When data is carried, each data file and the box model follow. Each
	 * putNextEntry also closes the entry before it, as ZipOutputStream does.
	 */
	public void doExport(ZipOutputStream zos, PublishPO publishPo, String publishPrefixPath,
			ISubjectExportFilePathGetter subjectExportFilePathGetter)
					throws ThemeManagementException, AbstractIntegratedException {
		try {
			String schemaId = publishPo.getSchemaId();
			SchemaBO schemaBO = getSchemaManageDao().findSchemaById(schemaId);
			byte[] schemaContent = getSchemaManageDao().loadSchemaContent(schemaId);
			List<OutsideReference> outSideRefList = getSchemaManageDao().loadSchemaRef(schemaId);

			ExportPublishSchemaProperty publishSchemaProperty = new ExportPublishSchemaProperty();
			publishSchemaProperty.setBizTag(schemaBO.getBizTag());
			publishSchemaProperty.setSchemaName(schemaBO.getSchemaName());
			publishSchemaProperty.setSource(schemaBO.getSource());
			// References are written only when there are any. setFullPath first fills in the paths
			// that were cleared at publish time, so the exported property carries a path for each
			// reference.
			if (outSideRefList.size() > 0) {
				setFullPath(outSideRefList);
				List<Map<String, String>> outSideRefMapList = ImportUtil.createRefMap(outSideRefList);
				publishSchemaProperty.setReference(outSideRefMapList);
			}
			zos.putNextEntry(
					new ZipEntry(subjectExportFilePathGetter.getSchemaPropertyFilePathInZip(publishPrefixPath)));
			IXmlElement schemaPropertyElement = publishSchemaProperty.toXml();
			// The property XML is serialized into a buffer and then written as the entry's bytes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			com.dornemex.abi.common.xml.XmlUtil.save(schemaPropertyElement, baos);
			zos.write(baos.toByteArray());

			zos.putNextEntry(new ZipEntry(subjectExportFilePathGetter.getSchemaFilePathInZip(publishPrefixPath)));
			zos.write(schemaContent);
			if (publishPo.isCarryData()) {
				exportSubjectQsAndBoxModel(zos, publishPo.getId(), publishPrefixPath,
						subjectExportFilePathGetter.getQsFilePropertyFileNameInZip(),
						subjectExportFilePathGetter.getQsFileNameInZip(),
						subjectExportFilePathGetter.getBoxModelFileNameInZip());
			}
		} catch (SQLException e) {
			throw new ExportThemeException(e);
		} catch (IOException e) {
			throw new ExportThemeException(e);
		} catch (ModelParseException e) {
			throw new ExportThemeException(e);
		}
	}

	public String cachePublishCarrayData(SubjectPublishImportModel subjectPublishImportModel)
			throws ThemeManagementException {
		// A new random tag is made on every call and returned even when nothing gets cached. A
		// later getCache under it then finds nothing, and savePersistentFileAndData skips the
		// data.
		String tag = UUID.randomUUID().toString();
		try {
			List<ExportPublishQsFileProperty> qsPropertyList = subjectPublishImportModel.getPublishQsFileProperties();
			List<String> qsFileKeyList = subjectPublishImportModel.getPublishQsFiles();
			String modelFileKey = subjectPublishImportModel.getBoxFile();
			// Data is cached only when all three of property list, file list and box file key are
			// present. Otherwise the import carries no data.
			if ((qsPropertyList != null) && (qsFileKeyList != null) && (modelFileKey != null)) {
				Map<String, String> dataFiles = new HashMap<String, String>(qsFileKeyList.size());

				for (int i = 0; i < qsFileKeyList.size(); i++) {
					String qsFileKey = qsFileKeyList.get(i);

					// Properties and files are paired by index, so the property list must be at
					// least as long as the file list. Two files with the same entity name keep
					// only the later one in the map.
					ExportPublishQsFileProperty carryDataProperty = qsPropertyList.get(i);
					String entityName = carryDataProperty.getEntityName();
					IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, qsFileKey);
					// Each upload is copied into a new temporary QS file. That is the area
					// savePersistentFileAndData checks first when publishing.
					IFile qingFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
					FileFactory.copy(qingFileVisitor, qingFile, true);
					dataFiles.put(entityName, qingFile.getName());
				}
				// Starts from an empty Box, so a missing box upload still caches a data source
				// with a blank model.
				Box box = new Box();
				String boxFileName = modelFileKey;
				InputStream boxOrignalStream = BoxUtil.getBoxStreamByFileName(boxFileName, TempFileType.UPLOAD);
				if (boxOrignalStream != null) {
					box = BoxSerializationUtil.toModel(boxOrignalStream, true);
				}
				ThemeDataSource themeDataSource = new ThemeDataSource();
				themeDataSource.setOriginalCreatorId(userContext.getUserId());
				themeDataSource.setDataFiles(dataFiles);
				themeDataSource.setBox(box);
				themeDataSource.setTag(tag);
				SessionUtil.setCache(themeDataSource);
			}
		} catch (ModelParseException e) {
			throw new ImportThemeException(e);
		} catch (IOException e) {
			throw new ImportThemeException(e);
		}
		return tag;
	}

	public PublishSchemaModel getImportSubjectSource(SubjectPublishImportModel subjectPublishImportModel)
			throws ImportThemeException {
		try {
			// Builds an incoming entry from zip contents. Only source and a system schema type are
			// set on the attr, with no fId or name, so packaging gives it the localized default
			// name and obtainNewPublishSchema treats it as new.
			byte[] schemaContent = subjectPublishImportModel.getSchemaContent();
			ExportPublishSchemaProperty publishSchemaProperty = subjectPublishImportModel.getPublishSchemaProperty();
			int source = publishSchemaProperty.getSource();
			PublishSchemaModel importSubjectSource = new PublishSchemaModel();
			SchemaAttrVO schemaAttrVO = new SchemaAttrVO();
			schemaAttrVO.setSource(source);
			schemaAttrVO.setSchemaType(SchemaAttrVO.SCHEMATYPE_SYSTEM);
			importSubjectSource.setSchemaAttr(schemaAttrVO);
			IXmlElement element = com.dornemex.abi.common.xml.XmlUtil.loadRootElement(new ByteArrayInputStream(schemaContent));
			ModelBook modelBook = new ModelBook();
			// The content is parsed into a ModelBook here. The schema therefore takes the
			// in-memory branch of packageInfoToSchemaModel and its references come from
			// pickReferences.
			modelBook.fromXml(element);
			List<Map<String, String>> outSideRefMapList = publishSchemaProperty.getReference();
			// References listed in the property file are turned back into OutsideReference objects
			// and applied to the model. Without them the model keeps whatever references its XML
			// holds.
			if ((outSideRefMapList != null) && (outSideRefMapList.size() > 0)) {
				List<OutsideReference> outSideRefList = ImportUtil.createOutSideRef(outSideRefMapList, false);
				modelBook.fixReferences(outSideRefList);
			}
			importSubjectSource.setSchemaContent(modelBook);
			return importSubjectSource;
		} catch (IOException e) {
			throw new ImportThemeException(e);
		} catch (XmlParsingException e) {
			throw new ImportThemeException(e);
		} catch (PersistentModelParseException e) {
			throw new ImportThemeException(e);
		} catch (PersistentModelTooModernException e) {
			throw new ImportThemeException(e);
		}
	}

	private void exportSubjectQsAndBoxModel(ZipOutputStream zos, String publishId, String publishPrefixPath,
			String qsFilePropertyFileNameInZip, String qsFileNameInZip, String boxModelFileNameInZip)
					throws AbstractIntegratedException, SQLException, IOException, ModelParseException,
					EncryptedLicenseCheckException {

		// One folder per stored file row, named by a random UUID, holds that entity's property
		// entry and QS file. Entities whose files have the same names therefore never collide in
		// the zip.
		List<PublishSubjectFilePO> publishSubjectFilePOs = getPublishSubjectFileDao().loadPublishSubjectFile(publishId);
		InputStream qsFileInputStream = null;
		try {
			for (int i = 0; i < publishSubjectFilePOs.size(); i++) {
				PublishSubjectFilePO publishSubjectFilePO = publishSubjectFilePOs.get(i);
				String qsFileName = publishSubjectFilePO.getFilePath();
				String entityName = publishSubjectFilePO.getEntityName();

				String qsFileFloder = UUID.randomUUID().toString();
				ExportPublishQsFileProperty carryDataProperty = new ExportPublishQsFileProperty();
				carryDataProperty.setEntityName(entityName);

				zos.putNextEntry(new ZipEntry(
						publishPrefixPath + File.separator + qsFileFloder + File.separator + qsFilePropertyFileNameInZip));
				// Unlike the schema property, this XML is written straight into the zip stream.
				com.dornemex.abi.common.xml.XmlUtil.save(carryDataProperty.toXml(), zos);
				IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS,
						qsFileName);
				qsFileInputStream = qingFileVisitor.getInputStream();
				zos.putNextEntry(new ZipEntry(
						publishPrefixPath + File.separator + qsFileFloder + File.separator + qsFileNameInZip));
				IOUtil.copy(qsFileInputStream, zos);
				zos.flush();
				// Each input stream is closed as soon as it is copied. The finally block covers a
				// stream left open when a write throws mid-loop.
				CloseUtil.close(new Closeable[] { qsFileInputStream });
			}
		} finally {
			CloseUtil.close(new Closeable[] { qsFileInputStream });
		}
		// The box model is written once per publish, after all data files, at the root of the
		// publish prefix.
		Box box = getPublishSubjectModelDao().loadBoxByPublishId(publishId);
		byte[] byteContent = com.dornemex.abi.common.xml.XmlUtil.toByteArray(box.toXml());
		zos.putNextEntry(new ZipEntry(publishPrefixPath + File.separator + boxModelFileNameInZip));
		zos.write(byteContent);
	}

	private void checkSourceIsExist(String bizTag)
			throws AbstractIntegratedException, SQLException, PublishSourceSubjectNotExistException {
		// Only presence is checked. A theme of either type passes.
		ThemePO theme = getThemeDao().getThemeByID(bizTag);
		if (theme == null) {
			throw new PublishSourceSubjectNotExistException();
		}
	}

	@Override
	public void overwritePublish(String tag, PublishPO publishInfoNew, PublishPO publishInfoOld,
			List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<IFile> savedQingFiles)
					throws AbstractIntegratedException, PublishException {
		try {
			// The order matters. Schemas are replaced first, old carried files and rows are
			// removed next, and only then are new files saved, so the old and new data never sit
			// side by side under one publish.
			updateSchema(publishInfoNew, publishInfoOld, abstractPublishSourceModelList, true);

			// The old publish's carry flag decides whether there is anything to delete, while the
			// rows are looked up by the new publish's id.
			deletePersistentFileAndData(publishInfoOld.isCarryData(), publishInfoNew.getId());

			IUserSession qingSession = SessionUtil.getUserSessionImpl();
			AbstractDataSource dataSource = qingSession
					.getCache(AbstractDataSource.getCacheKey(tag), AbstractDataSource.class);
			// Stamps the cached data with the new publish's create time, which
			// savePersistentFileAndData stores as each file's extract time.
			if ((publishInfoNew.isCarryData()) && (null != dataSource)) {
				dataSource.setExtractDataTime(publishInfoNew.getCreateTime().getTime());
			}
			savePersistentFileAndData(dataSource, publishInfoNew, savedQingFiles);

			// The publish row itself is updated last with update type 10, after schemas and files
			// are in place.
			getPublishInfoDao().updatePublishInfo(10, publishInfoNew);
		} catch (SQLException e) {
			throw new PublishException(e);
		} catch (IOException e) {
			throw new PublishException(e);
		}
	}

	@Override
	public void queryPublishInfo(List<PublishVO> publishVOList, boolean forDetail) throws PublishException {
	}

	private void deletePersistentFileAndData(boolean isCarryDataOld, String publishId)
			throws AbstractIntegratedException, SQLException {
		// Does nothing unless the publish carried data. Each stored QS file is deleted without an
		// owner check before the file and model rows are removed.
		if (isCarryDataOld) {
			List<PublishSubjectFilePO> publishSubjectFilePOs = getPublishSubjectFileDao()
					.loadPublishSubjectFile(publishId);
			for (int i = 0; i < publishSubjectFilePOs.size(); i++) {
				PublishSubjectFilePO publishSubjectFilePO = publishSubjectFilePOs.get(i);
				String qsFileName = publishSubjectFilePO.getFilePath();
				// Rows with a null or empty path have no file to delete, but their rows are still
				// removed below.
				if ((qsFileName != null) && (!"".equals(qsFileName))) {
					IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext,
							PersistentFileType.DATAMODELING_QS, qsFileName);
					fileUpdater.deleteIgnoreUserId();
				}
			}
			getPublishSubjectFileDao().deleteSubjectFileByPublishId(publishId);
			getPublishSubjectModelDao().deleteSubjectModelByPublishId(publishId);
		}
	}

	/**
	 * 更新方案信息
	 * 
	 * @param publishInfoNew
	 * @param publishInfoOld
	 * @param importSubjectSourceList
	 * @throws AbstractIntegratedException
	 * @throws SQLException PublishException
	 */
	private void updateSchema(PublishPO publishInfoNew, PublishPO publishInfoOld,
			List<AbstractPublishSourceModel> importSubjectSourceList, boolean isOverride)
					throws AbstractIntegratedException, SQLException, PublishException {

		// Override mode rebuilds every schema from the incoming list and replaces the rows stored
		// under the old publish id.
		if (isOverride) {
			List<SchemaModel> schemaModelList = packageInfoToSchemaModel(importSubjectSourceList, publishInfoNew,
					false);
			getSchemaManageDao().updateSchemaBoList(publishInfoOld.getId(), schemaModelList);
		} else {
			// Gathers the attrs of the schemas that remain, in the order updated, kept, new. An
			// attr changed in place appears in both of the first two groups. Only the first
			// default found is used afterwards.
			List<SchemaAttrVO> existPublishSchema = new ArrayList<SchemaAttrVO>(importSubjectSourceList.size());
			// Only published schemas owned by "SystemUser" are compared, with 0 as the last filter
			// argument.
			List<SchemaBO> existPublishSchemaList = getSchemaManageDao().findSchemaByBiztag(publishInfoOld.getId(),
					"SystemUser", 0);
			// 编辑发布信息前，调整已发布方案的序号
			adjustPublishSchemaSeq(importSubjectSourceList, existPublishSchemaList);
			List<String> deletePublishSchemaIdList = obtainDeletePublishSchema(importSubjectSourceList,
					existPublishSchemaList);
			if (deletePublishSchemaIdList.size() > 0) {
				getSchemaManageDao().deletePublishSchemaInfoById(deletePublishSchemaIdList);

			}

			// 获取更新的已发布方案属性
			List<SchemaAttrVO> updatePublishSchemaList = obtainUpdatePublishSchema(importSubjectSourceList,
					existPublishSchemaList);
			if (updatePublishSchemaList.size() > 0) {
				existPublishSchema.addAll(updatePublishSchemaList);
				getSchemaManageDao().updateSchemaAttrList(updatePublishSchemaList);
			}

			// 获取当前方案选择存在的已发布方案
			List<SchemaAttrVO> samePublishSchemaList = obtainSamePublishSchema(importSubjectSourceList,
					existPublishSchemaList);
			if (samePublishSchemaList.size() > 0) {
				// The index equals the list's current size, so this append and the one for new
				// schemas keep the order updated, kept, new.
				existPublishSchema.addAll(updatePublishSchemaList.size(), samePublishSchemaList);
			}
			// 获取当前方案选择不存在的已发布方案
			List<AbstractPublishSourceModel> newPublishSchemaList = obtainNewPublishSchema(importSubjectSourceList,
					existPublishSchemaList);
			if (newPublishSchemaList.size() > 0) {
				// Edit mode keeps the seqs set by adjustPublishSchemaSeq. Entries whose content
				// cannot be found are dropped and so are not added below.
				List<SchemaModel> schemaModelList = packageInfoToSchemaModel(newPublishSchemaList, publishInfoNew, true);
				if (schemaModelList.size() > 0) {
					List<SchemaAttrVO> schemaAttrVOList = packageInfoToSchemaAttrVO(schemaModelList);
					existPublishSchema.addAll(updatePublishSchemaList.size() + samePublishSchemaList.size(),
							schemaAttrVOList);
					getSchemaManageDao().insertSchemaList(schemaModelList);
				}
			}
			updateSchemaIdForPublishInfo(existPublishSchema, publishInfoNew, publishInfoOld);
		}
	}

	/**
	 * 发布方案修改完成后更新发布表的默认方案Id
	 * 
	 * 
	 * @param schemaAttrVOList
	 * @throws AbstractIntegratedException SQLException
	 */
	private void updateSchemaIdForPublishInfo(List<SchemaAttrVO> schemaAttrVOList, PublishPO publishInfoNew,
			PublishPO publishInfoOld) throws AbstractIntegratedException, SQLException {
		// An empty list leaves the new publish's schemaId and every relation unchanged. Otherwise
		// the first default in the list, or else the first entry, becomes the schemaId.
		if (schemaAttrVOList.size() > 0) {
			String defaultPublishSchema = findSetDefaultPublishSchema(schemaAttrVOList);
			publishInfoNew.setSchemaId(
					defaultPublishSchema != null ? defaultPublishSchema : schemaAttrVOList.get(0).getfId());
			// With no default found, null never equals the old id, so the old default relation is
			// still cleared and no new one is set. For example, old S1 and new list [S2 default]:
			// S1 is cleared, then S2 is set.
			if (!Objects.equals(defaultPublishSchema, publishInfoOld.getSchemaId())) {
				// 取消原默认方案
				getSchemaManageDao().updateSchemaRelation(publishInfoOld.getSchemaId(), "0", "SystemUser");
				if (defaultPublishSchema != null) {
					updateCustomSetDefaultSchema(defaultPublishSchema, publishInfoNew);
				}
			}
		}
	}

	/**
	 * Copies only fId and the default flag, which is all that updateSchemaIdForPublishInfo reads.
	 */
	private List<SchemaAttrVO> packageInfoToSchemaAttrVO(List<SchemaModel> schemaModelList) {
		List<SchemaAttrVO> schemaAttrVOList = new ArrayList<SchemaAttrVO>(schemaModelList.size());
		for (SchemaModel schemaModel : schemaModelList) {
			SchemaAttrVO schemaAttrVO = new SchemaAttrVO();
			schemaAttrVO.setfId(schemaModel.getSchemaBO().getfId());
			schemaAttrVO.setIsDefault(schemaModel.getSchemaBO().IsDefault());
			schemaAttrVOList.add(schemaAttrVO);
		}
		return schemaAttrVOList;
	}

	/**
	 * 编辑发布信息前，调整已发布方案的序号。
	 * 
	 * 
	 * @param importSubjectSourceList,existPublishSchemaList
	 * @throws AbstractIntegratedException SQLException
	 */
	private void adjustPublishSchemaSeq(List<AbstractPublishSourceModel> importSubjectSourceList,
			List<SchemaBO> existPublishSchemaList) throws AbstractIntegratedException, SQLException {
		// Numbers the incoming list from size-1 down to 0 by changing the attr objects in place.
		// Four entries get 3, 2, 1, 0. Only entries that match an already published schema are
		// saved here.
		int schemaSeq = importSubjectSourceList.size() - 1;
		for (AbstractPublishSourceModel abstractPublishSourceModel : importSubjectSourceList) {
			PublishSchemaModel publishSourceModel = (PublishSchemaModel) abstractPublishSourceModel;
			publishSourceModel.getSchemaAttr().setSeq(schemaSeq--);
		}
		// 更新已发布方案的新排序
		List<SchemaAttrVO> updateSchemaSeq = obtainSamePublishSchema(importSubjectSourceList, existPublishSchemaList);
		if (updateSchemaSeq.size() > 0) {
			getSchemaManageDao().updatePublishSchemaSeq(updateSchemaSeq);
		}
	}

	/**
	 * 获取当前方案选择的已发布方案
	 * 
	 * 
	 * @param importSubjectSourceList,existPublishSchemaList
	 * @return List<SchemaAttrVO>
	 */
	private List<SchemaAttrVO> obtainSamePublishSchema(List<AbstractPublishSourceModel> importSubjectSourceList,
			List<SchemaBO> existPublishSchemaList) {
		// The result follows the order of the published list, not the incoming one. Each holds the
		// incoming attr, with its new seq and name, for the first incoming entry that has the same
		// fId.
		List<SchemaAttrVO> samePublishSchema = new ArrayList<SchemaAttrVO>(existPublishSchemaList.size());
		for (SchemaBO schemaBO : existPublishSchemaList) {
			for (AbstractPublishSourceModel abstractPublishSourceModel : importSubjectSourceList) {
				PublishSchemaModel publishSchemaModel = (PublishSchemaModel) abstractPublishSourceModel;
				if (Objects.equals(schemaBO.getfId(), publishSchemaModel.getSchemaAttr().getfId())) {
					samePublishSchema.add(publishSchemaModel.getSchemaAttr());
					break;
				}
			}
		}
		return samePublishSchema;
	}

	/**
	 * 修改方案的个人默认方案标志
	 * 
	 * 
	 * @param updateDefaultSchemaId,publishPO
	 * @throws AbstractIntegratedException SQLException
	 */
	private void updateCustomSetDefaultSchema(String updateDefaultSchemaId, PublishPO publishPO)
			throws AbstractIntegratedException, SQLException {

		// If the DAO finds no users for this publish, a SystemUser default relation is inserted
		// for the schema. Otherwise the existing relation is switched to "1".
		List<String> defaultPlanUserId = getSchemaManageDao().findSetDefaultPlanUserId(publishPO);

		if (defaultPlanUserId.size() == 0) {
			SchemaBO schemaBO = new SchemaBO();
			schemaBO.setfId(updateDefaultSchemaId);
			schemaBO.setUserId("SystemUser");
			schemaBO.setIsDefault(true);
			getSchemaManageDao().insertSchemaRelation(schemaBO);
		} else {
			// 覆盖自定义默认方案
			getSchemaManageDao().updateSchemaRelation(updateDefaultSchemaId, "1", "SystemUser");
		}
	}

	/**
	 * 获取删除的已发布方案
	 * 
	 * 
	 * @param importSubjectSourceList,existPublishSchemaList
	 * @return List<String>
	 */
	private static List<String> obtainDeletePublishSchema(List<AbstractPublishSourceModel> importSubjectSourceList,
			List<?> existPublishSchemaList) {
		// Each published fId is marked 1 and changed to 2 when some incoming entry has the same
		// fId. The ones still at 1 are returned. With published {A,B,C} and incoming [B,D], A and
		// C come back in HashMap order, and D is ignored. Elements that are neither SchemaBO nor
		// SchemaModel are skipped.
		List<String> deleteSchemaIdList = new ArrayList<String>(existPublishSchemaList.size());
		Map<String, Integer> existSchemaId = new HashMap<String, Integer>(existPublishSchemaList.size());
		for (int i = 0; i < existPublishSchemaList.size(); i++) {
			if (existPublishSchemaList.get(i) instanceof SchemaBO) {
				SchemaBO schemaBO = ((SchemaBO) existPublishSchemaList.get(i));
				existSchemaId.put(schemaBO.getfId(), 1);
			}
			if (existPublishSchemaList.get(i) instanceof SchemaModel) {
				SchemaModel schemaModel = ((SchemaModel) existPublishSchemaList.get(i));
				existSchemaId.put(schemaModel.getSchemaBO().getfId(), 1);
			}
		}
		for (int i = 0; i < importSubjectSourceList.size(); i++) {
			PublishSchemaModel publishSourceModel = (PublishSchemaModel) importSubjectSourceList.get(i);
			String editPublishSchemaId = publishSourceModel.getSchemaAttr().getfId();
			if (existSchemaId.containsKey(editPublishSchemaId)) {
				existSchemaId.put(editPublishSchemaId, 2);
			}
		}
		for (Map.Entry<String, Integer> entry : existSchemaId.entrySet()) {
			if (entry.getValue().intValue() == 1) {
				deleteSchemaIdList.add(entry.getKey());
			}
		}
		return deleteSchemaIdList;
	}

	/**
	 * 获取更新的已发布方案
	 * 
	 * 
	 * @param importSubjectSourceList,existPublishSchemaList
	 * @return List<SchemaAttrVO>
	 */
	private static List<SchemaAttrVO> obtainUpdatePublishSchema(List<AbstractPublishSourceModel> importSubjectSourceList,
			List<SchemaBO> existPublishSchemaList) {
		// An entry counts as updated when its fId matches a published schema and either the name
		// or the default flag differs. An unchanged match is not returned, and seq changes are
		// handled by adjustPublishSchemaSeq.
		List<SchemaAttrVO> updateSchemaAttrList = new ArrayList<SchemaAttrVO>(existPublishSchemaList.size());
		for (int i = 0; i < existPublishSchemaList.size(); i++) {
			SchemaBO schemaBO = existPublishSchemaList.get(i);
			for (int j = 0; j < importSubjectSourceList.size(); j++) {
				PublishSchemaModel publishSchemaModel = (PublishSchemaModel) importSubjectSourceList.get(j);
				SchemaAttrVO updatePublishSchemaAttr = publishSchemaModel.getSchemaAttr();
				if ((Objects.equals(schemaBO.getfId(), updatePublishSchemaAttr.getfId()))
						&& ((!Objects.equals(schemaBO.getSchemaName(), updatePublishSchemaAttr.getSchemaName()))
								|| (schemaBO.IsDefault() != updatePublishSchemaAttr.IsDefault()))) {
					updateSchemaAttrList.add(updatePublishSchemaAttr);
				}
			}
		}
		return updateSchemaAttrList;
	}

	/**
	 * 查找设置了默认方案的发布方案
	 * 
	 * 
	 * @param schemaList
	 * @return 默认方案id
	 */
	private static String findSetDefaultPublishSchema(List<?> schemaList) {
		// Returns the fId of the first element marked default, checking each supported element
		// type. Returns null when none is default or the list is empty.
		for (int i = 0; i < schemaList.size(); i++) {
			if (schemaList.get(i) instanceof SchemaBO) {
				SchemaBO schemaBO = (SchemaBO) schemaList.get(i);
				if (schemaBO.IsDefault()) {
					return schemaBO.getfId();
				}
			}
			if (schemaList.get(i) instanceof AbstractPublishSourceModel) {
				// An AbstractPublishSourceModel is cast to PublishSchemaModel, so any other
				// subclass would fail here.
				PublishSchemaModel publishSchemaModel = (PublishSchemaModel) schemaList.get(i);
				if (publishSchemaModel.getSchemaAttr().IsDefault()) {
					return publishSchemaModel.getSchemaAttr().getfId();
				}
			}
			if (schemaList.get(i) instanceof SchemaAttrVO) {
				SchemaAttrVO schemaAttrVO = (SchemaAttrVO) schemaList.get(i);
				if (schemaAttrVO.IsDefault()) {
					return schemaAttrVO.getfId();
				}
			}
			if (schemaList.get(i) instanceof SchemaModel) {
				SchemaModel schemaModel = (SchemaModel) schemaList.get(i);
				if (schemaModel.getSchemaBO().IsDefault()) {
					return schemaModel.getSchemaBO().getfId();
				}
			}
		}
		return null;
	}

	/**
	 * 获取新的已发布方案
	 * 
	 * 
	 * @param importSubjectSourceList,existPublishSchemaList
	 * @return List<AbstractPublishSourceModel>
	 */
	private static List<AbstractPublishSourceModel> obtainNewPublishSchema(
			List<AbstractPublishSourceModel> importSubjectSourceList, List<SchemaBO> existPublishSchemaList) {
		// Keeps, in incoming order, the entries whose fId matches no published schema, such as
		// imported ones that have no fId.
		List<AbstractPublishSourceModel> NewSchemaList = new ArrayList<AbstractPublishSourceModel>(
				importSubjectSourceList.size());
		for (int i = 0; i < importSubjectSourceList.size(); i++) {
			boolean bNewDefaultSchema = false;
			PublishSchemaModel publishSchemaModel = ((PublishSchemaModel) importSubjectSourceList.get(i));
			SchemaAttrVO updatePublishSchemaAttr = publishSchemaModel.getSchemaAttr();
			for (int j = 0; j < existPublishSchemaList.size(); j++) {
				SchemaBO schemaBO = existPublishSchemaList.get(j);
				if (Objects.equals(schemaBO.getfId(), updatePublishSchemaAttr.getfId())) {
					bNewDefaultSchema = true;
					break;
				}
			}
			if (!bNewDefaultSchema) {
				NewSchemaList.add(publishSchemaModel);
			}
		}
		return NewSchemaList;
	}

	private void setFullPath(List<OutsideReference> outSideRefList)
			throws AbstractIntegratedException, SQLException {
		// Only references without a path are looked up, and each of them is treated as a map
		// reference by its target id. The path is built as namespace, group and map name joined by
		// "/", with the namespace in its persisted form.
		for (int j = 0; j < outSideRefList.size(); j++) {
			OutsideReference outSideRef = outSideRefList.get(j);
			if (outSideRef.getRefToFullPath() == null) {
				String mapId = outSideRef.getRefToId();
				MapVO mapVO = getMapManageDao().getMapPath(mapId);
				String mapNameSpace = NameSpace.getNameSpace(mapVO.getNameSpace()).toPersistance();
				String mapPath = mapNameSpace + "/" + mapVO.getMapGroupName() + "/" + mapVO.getMapName();
				outSideRef.setRefToFullPath(mapPath);
			}
		}
	}

	public void addPublicSchemaInfo(Map<String, String> result) throws AbstractIntegratedException, SQLException {
		// Source 0 is reported as "longer" and any other value as "square", stored under
		// "schemaType" in the same map.
		String schemaId = result.get("schemaId");
		SchemaManageDao schemaDao = getSchemaManageDao();
		int schemaSource = schemaDao.findSchemaById(schemaId).getSource();
		String schemaType = schemaSource == 0 ? "longer" : "square";
		result.put("schemaType", schemaType);
	}

	@Override
	public String getPublishSourceName(String bizTag, String publishSourceType)
			throws SQLException, AbstractIntegratedException {
		ThemePO themePO = getThemeDao().getThemeByID(bizTag);
		// Returns null when the theme is missing, rather than throwing.
		if (themePO != null) {
			return themePO.getThemeName();
		} else {
			return null;
		}
	}

	@Override
	public String getPublishSourceGroupName(String bizTag, String publishSourceType)
			throws SQLException, AbstractIntegratedException {
		ThemePO themePO = getThemeDao().getThemeByID(bizTag);
		if (themePO != null) {
			return themePO.getThemeGroupName();
		} else {
			return null;
		}
	}

	@Override
	public PublishSourceEnum confirmSourceTypeByPublishInfo(PublishPO publishInfo)
			throws AbstractIntegratedException, SQLException {
		String tagId = publishInfo.getTagId();
		ThemePO themePO = getThemeDao().getThemeByID(tagId);
		// Theme type "1" means a dashboard and "0" a subject. Any other value throws, and a
		// missing theme yields null.
		if (themePO != null) {
			if ("1".equals(themePO.getThemeType())) {
				return PublishSourceEnum.dashboard;
			} else if ("0".equals(themePO.getThemeType())) {
				return PublishSourceEnum.subject;
			} else {
				throw new SQLException("can't confirm SourceType");
			}
		} else {
			return null;
		}
	}

	/**
	 * Built on first use with this domain's user context, transaction and executor, then reused.
	 */
	private SchemaDomain getSchemaDomain() {
		if (schemaDomain == null) {
			schemaDomain = new SchemaDomain();
			schemaDomain.setUserContext(userContext);
			schemaDomain.setTx(tx);
			schemaDomain.setDBExecutor(dbExecutor);
		}
		return schemaDomain;
	}

	/**
	 * 获取方案属性集合
	 * 
	 * @param bizTag：发布id，主题id，仪表盘id
	 * @param source：查询参数
	 * @param userId：用户id
	 * @param isEditPublishInfo：是否是编辑发布情况
	 * @return ResponseUtil
	 */
	@Override
	public byte[] getAllSchemaAttrs(String bizTag, int source, String userId, boolean isEditPublishInfo) {
		try {
			String publishSourceId = bizTag;
			// When editing a publish, the attrs are loaded from the biz tag the SchemaDomain
			// resolves for that publish id rather than from the publish id itself.
			if (PublishUtil.isPublish(bizTag) && isEditPublishInfo) {
				publishSourceId = getSchemaDomain().getLastBizTagByFId(bizTag);
			}
			List<SchemaAttrVO> schemaAttrVOS = getSchemaDomain().loadSchemaAttrs(publishSourceId, userId, source);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(schemaAttrVOS);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 设置默认方案
	 * 
	 * @param bizTag：发布id，主题id，仪表盘id
	 * @param modelJsonString：方案属性对象
	 * @param userId：用户id
	 * @return ResponseUtil
	 */
	@Override
	public byte[] setPublicPlanDefaultAttr(String bizTag, String modelJsonString, String userId) {
		// Decoding happens outside the try, so malformed JSON is thrown rather than returned as an
		// error response.
		SchemaAttrVO vo = JsonUtil.decodeFromString(modelJsonString, SchemaAttrVO.class);
		int source = vo.getSource();
		try {
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					getSchemaDomain().setSchemaDefaultAttr(bizTag, userId, source, vo));
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 按发布id获取方案属性
	 * 
	 * @param fid：发布id，仪表盘id
	 * @param userId：用户id
	 * @param source：类型 长幅/方屏
	 * @return ResponseUtil
	 */
	@Override
	public byte[] getSchemaAttrByPublishId(String fid, String userId, int source) {
		try {
			List<SchemaAttrVO> schemaAttrVOList = getSchemaDomain().getSchemaAttrByPublishId(fid, userId, source);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(schemaAttrVOList);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@Override
	public boolean checkBeforeEditAndPublishInfo(PublishPO publishPO,
			List<AbstractPublishSourceModel> abstractPublishSourceModelList)
					throws PublishException, SQLException, AbstractIntegratedException {
		return checkBeforeEditPublishInfo(publishPO, abstractPublishSourceModelList);
	}

	@Override
	public boolean checkBeforeMovingRight(PublishPO publishPO,
			List<AbstractPublishSourceModel> abstractPublishSourceModelList)
					throws AbstractIntegratedException, SQLException, PublishException {
		// Always answers false for subject publishes.
		return false;
	}

	@Override
	public void checkPublishSourceExist(PublishPO publishPO) throws AbstractIntegratedException, SQLException, PublishException {
	}

	/**
	 * 判断编辑发布信息后是否不再保留任何已发布方案
	 * 
	 * @return true表示已有方案全部被删除且没有新增有效方案
	 * @throws SQLException PublishException AbstractIntegratedException
	 */
	public boolean checkBeforeEditPublishInfo(PublishPO publishInfoNew,
			List<AbstractPublishSourceModel> importSubjectSourceList)
					throws SQLException, PublishException, AbstractIntegratedException {
		// True when the edit would delete every published schema and keep no new one. With
		// published [A,B] and incoming [C] whose content cannot be found, 2 deletions equal 2
		// published and the count is 0, so it returns true. A reference check failure throws here,
		// as it would during the real edit.
		List<SchemaBO> existPublishSchemaList = getSchemaManageDao().findSchemaByBiztag(publishInfoNew.getId(),
				"SystemUser", 0);
		List<String> deletePublishSchemaIdList = obtainDeletePublishSchema(importSubjectSourceList,
				existPublishSchemaList);
		List<AbstractPublishSourceModel> newPublishSchemaList = obtainNewPublishSchema(importSubjectSourceList,
				existPublishSchemaList);
		int newSchemaCount = countPackagedSchema(newPublishSchemaList, publishInfoNew);

		return deletePublishSchemaIdList.size() == existPublishSchemaList.size()
				&& newSchemaCount == 0;
	}

	/**
	 * Counts the entries that packageInfoToSchemaModel would keep, running the same reference
	 * checks, without generating ids or writing any rows.
	 */
	private int countPackagedSchema(List<AbstractPublishSourceModel> importSubjectSourceList, PublishPO publishInfo)
			throws SQLException, AbstractIntegratedException, PublishException {
		// Uses the same content lookup and reference checks as packageInfoToSchemaModel, but
		// counts instead of building rows. An entry counts when it has in-memory content or stored
		// bytes.
		List<String> schemaIdList = new ArrayList<String>(importSubjectSourceList.size());
		for (AbstractPublishSourceModel model : importSubjectSourceList) {
			PublishSchemaModel publishSchemaModel = (PublishSchemaModel) model;
			if (publishSchemaModel.getSchemaContent() == null && !schemaIdList.contains(publishSchemaModel.getSchemaAttr().getfId())) {
				schemaIdList.add(publishSchemaModel.getSchemaAttr().getfId());
			}
		}
		Map<String, byte[]> existSchemaContentMap = schemaIdList.isEmpty() ? new HashMap<String, byte[]>() : getSchemaManageDao().loadSchemaContentList(schemaIdList);
		int count = 0;
		for (AbstractPublishSourceModel model : importSubjectSourceList) {
			PublishSchemaModel publishSchemaModel = (PublishSchemaModel) model;
			ModelBook schemaContent = publishSchemaModel.getSchemaContent();
			String fId = publishSchemaModel.getSchemaAttr().getfId();
			List<OutsideReference> outerRefList = schemaContent == null ? getSchemaManageDao().loadSchemaRef(fId) : schemaContent.pickReferences();
			checkOutsideReferenceExist(schemaContent, outerRefList, publishInfo);
			if (schemaContent != null || existSchemaContentMap.get(fId) != null) {
				count++;
			}
		}
		return count;
	}

	@Override
	protected List<String> getPublishInfoLockedKeys(PublishPO info)
			throws AbstractIntegratedException, SQLException {
		// One lock key per schema currently published under this publish id.
		List<String> schemaLockedKeys = getSchemaDomain().getPublishedSchemaByTag(info.getId()).stream()
				.map(schemaBO -> SchemaDomain.getSchemaLockedKey(schemaBO.getfId())).collect(Collectors.toList());
		return schemaLockedKeys;
	}
}
