/*
 * Prepares the data source for a subject, either for a direct subject request or for a published
 * subject. The constructor takes the user, database, transaction and progress resources from the
 * context it receives. When that context is a publish context, it builds a
 * SubjectPrepareDataContext from it and installs that in the base class, so later casts succeed.
 * Both public entry points reach the private createDataSource, which checks the subject and model
 * and then hands off to an extractor. Publishes that carry data skip extraction: their stored
 * files are copied into temp files and a ThemeDataSource is cached directly, with the outcome
 * reported through callBackFunction.finishAll.
 */
package com.dornemex.abi.preparedata.handler.subject;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.common.cache.LinkageContext;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.exception.PrepareDataRejectException;
import com.dornemex.abi.preparedata.exception.PrepareEncryptedLicenseCheckException;
import com.dornemex.abi.preparedata.exception.PublishedPrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectModelNoEntityException;
import com.dornemex.abi.preparedata.exception.SubjectModelNoEntityOwnerException;
import com.dornemex.abi.preparedata.exception.SubjectModelNotDefinedException;
import com.dornemex.abi.preparedata.exception.SubjectModelNotDefinedOwnerException;
import com.dornemex.abi.preparedata.exception.SubjectModelParseException;
import com.dornemex.abi.preparedata.exception.SubjectNotFoundPrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectPrepareDataException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.publish.IPublishDataPrepareHandler;
import com.dornemex.abi.preparedata.handler.publish.PublishPrepareDataContext;
import com.dornemex.abi.preparedata.model.OutsideEntityFilter;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.preparedata.preparedatacontext.SubjectPrepareDataContext;
import com.dornemex.abi.publish.dao.PublishSubjectFileDao;
import com.dornemex.abi.publish.dao.PublishSubjectModelDao;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSubjectFilePO;
import com.dornemex.abi.subject.domain.SubjectRuntimeDomain;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubjectPrepareDataHandler extends AbstractPrepareDataHandler implements IPublishDataPrepareHandler
{
	// --------------- private reference --------------------
	private UserContext userContext;

	/**
	 * Shared with the lazily created DAOs and passed to ShareSubjectExtractor, so every database
	 * step of this handler goes through the same executor.
	 */
	private IDBExecutor dbExecutor;
	
	private SubjectRuntimeDomain subjectDomain;

	private CollaborationSpaceDomain spaceDomain;

	/**
	 * Created on first use by getPublishSubjectModelDao; read it through that getter, since the
	 * field stays null until then.
	 */
	private PublishSubjectModelDao publishSubjectModelDao;

	private PublishSubjectFileDao publishSubjectFileDao;

	// ------------- call back function --------------------
	private IMultiFileCallbackFunction callBackFunction;

	// ------------ operation info ---------------
	private ProgressModel progressModel;

	// ------------ optimize sign --------------
	private boolean startBySchedule;
	
	// 是否启用 发布优化
	private Boolean isEnableClippingOptimization = Boolean.parseBoolean(System.getProperty("abi.clipping.enable", "true"));

	/**
	 * Everything read here comes from the context as given, before any swap below, so the publish
	 * path copies the same user, executor and progress model into the new subject context.
	 */
	public SubjectPrepareDataHandler(IPrepareDataContext extractContext)
	{
		super(extractContext);
		userContext = getPrepareContext().getUserContext();
		dbExecutor = getPrepareContext().getDBExecutor();
		startBySchedule = getPrepareContext().isStartBySchedule();
		subjectDomain = new SubjectRuntimeDomain(getPrepareContext().getUserContext(), getPrepareContext()
				.getTransManagement(), getPrepareContext().getDBExecutor());

		spaceDomain = new CollaborationSpaceDomain(getPrepareContext().getTransManagement(), getPrepareContext()
				.getDBExecutor(), getPrepareContext().getUserContext());
		
		progressModel = getPrepareContext().getProgressModel();
		
		// With any other context type, callBackFunction stays unset until setCallBackFunction is
		// called.
		if (getPrepareContext() instanceof SubjectPrepareDataContext)
		{
			SubjectPrepareDataContext subjectPrepareDataContext = (SubjectPrepareDataContext) extractContext;
			callBackFunction = subjectPrepareDataContext.getSubjectPrepareDataCallBackImpl();
		}
		else if (getPrepareContext() instanceof PublishPrepareDataContext)
		{
			// 由发布上下文构造主题上下文
			SubjectPrepareDataContext subjectPrepareDataContext = new SubjectPrepareDataContext();
			subjectPrepareDataContext.setUserContext(userContext);
			subjectPrepareDataContext.setDBExecutor(dbExecutor);
			subjectPrepareDataContext.setStartBySchedule(getPrepareContext().isStartBySchedule());
			subjectPrepareDataContext.setTx(getPrepareContext().getTransManagement());
			subjectPrepareDataContext.setDealProgresss(getPrepareContext().isDealProgresss());
			subjectPrepareDataContext.setProgressModel(getPrepareContext().getProgressModel());
			
			subjectPrepareDataContext.setTag(getPrepareContext().getTag());
			subjectPrepareDataContext.setFirstFromCache(getPrepareContext().isFirstFromCache());
			callBackFunction = subjectPrepareDataContext.getSubjectPrepareDataCallBackImpl();
			
			// Replaces the base context so that createDataSource's cast to
			// SubjectPrepareDataContext works on the publish path as well.
			super.prepareContext = subjectPrepareDataContext;
			
			PublishPrepareDataContext publishPrepareDataContext = (PublishPrepareDataContext) extractContext;
			// Links the new subject context back into the publish context, so both contexts refer
			// to the same subject context.
			publishPrepareDataContext.setGeneralPrepareDataContext(subjectPrepareDataContext);
		}
	}

	private PublishSubjectModelDao getPublishSubjectModelDao()
	{
		if (publishSubjectModelDao == null)
		{
			publishSubjectModelDao = new PublishSubjectModelDao(dbExecutor);
		}
		return publishSubjectModelDao;
	}

	private PublishSubjectFileDao getPublishSubjectFileDao()
	{
		if (publishSubjectFileDao == null)
		{
			publishSubjectFileDao = new PublishSubjectFileDao(dbExecutor);
		}
		return publishSubjectFileDao;
	}

	public void setCallBackFunction(IMultiFileCallbackFunction callBackFunction)
	{
		this.callBackFunction = callBackFunction;
	}

	public void setProgressModel(ProgressModel progressModel)
	{
		this.progressModel = progressModel;
	}

	// ==================IPrepareDataHandler==================

	@Override
	public void createDataSource() throws PrepareDataException
	{
		// The cast relies on the constructor having left a SubjectPrepareDataContext in place; any
		// other context type throws ClassCastException here.
		SubjectPrepareDataContext subjectPrepareDataContext = (SubjectPrepareDataContext) this.getPrepareContext();
		
		String subjectId = subjectPrepareDataContext.getThemeId();
		String creatorId = subjectPrepareDataContext.getCreatorId();
		boolean isSaveMode = subjectPrepareDataContext.isSaveMode();
		
		// Passing null as schemaId means ShareSubjectExtractor gets no schema on this path.
		createDataSource(subjectId, creatorId, isSaveMode, null);
	}
	
	// 创建数据源，schemaId 仅在非调度抽取时使用
	private void createDataSource(String subjectId, String creatorId, boolean isSaveModel, String schemaId)
	{
		SubjectPrepareDataContext subjectPrepareDataContext = (SubjectPrepareDataContext) this.getPrepareContext();
		
		String tag = subjectPrepareDataContext.getTag();
		boolean isFirstFromCache = subjectPrepareDataContext.isFirstFromCache();
		ICustomPrepareDataCallBack customPrepareDataCallBack = subjectPrepareDataContext.getCustomPrepareDataCallBack();
		
		// 首次优先从缓存获取，缓存存在则直接完成
		if (isFirstFromCache)
		{
			// The cache is keyed by the context tag. A hit ends the request at once with
			// finishAll(null), which reports success without any checks or extraction.
			String cacheKey = ThemeDataSource.getCacheKey(tag);
			ThemeDataSource datasourceCache = SessionUtil.getCache(cacheKey, ThemeDataSource.class);
			if (datasourceCache != null)
			{
				callBackFunction.finishAll(null);
				return;
			}
		}

		ThemePO themePO = null;
		Box box = null;
		AbstractSubjectDataExtractor subjectDataExtractor = null;
		// The order matters: the reject check runs before the theme is loaded, and the theme must
		// be loaded before the box model, because its spaceId selects the model and the space
		// creator.
		try
		{
			// 1️⃣ 检查模型是否是拒绝预抽取
			checkSubjectIsRejectPrepareData(subjectId);

			// 2️⃣ 检查模型合法性
			themePO = loadAndCheckThemePo(subjectId);

			// 3️⃣ 检查模型配置合法性
			box = loadAndCheckBoxModel(subjectId, themePO.getSpaceId());
			
			// 联动过滤条件
			List<OutsideEntityFilter> outsideEntityFilters = subjectPrepareDataContext.getOutsideEntityFilters();

			String spaceCreator = spaceDomain.getSpaceCreator(themePO.getSpaceId());
			
			// 4️⃣ 初始化抽取器
			if (startBySchedule) {
				// Scheduled runs use SubjectDataExtractor with no schema. Interactive runs use
				// ShareSubjectExtractor, which also receives schemaId and the executor.
				subjectDataExtractor = new SubjectDataExtractor(userContext, subjectDomain, progressModel, themePO, box, startBySchedule, isSaveModel, creatorId, null, outsideEntityFilters, spaceCreator);
			} else {
				subjectDataExtractor = new ShareSubjectExtractor(userContext, subjectDomain, progressModel, themePO, box, startBySchedule, isSaveModel, creatorId, schemaId, dbExecutor, outsideEntityFilters, spaceCreator);
			}
			subjectDataExtractor.setSpaceId(themePO.getSpaceId());
			subjectDataExtractor.setCallBackFunction(callBackFunction);
			subjectDataExtractor.setCustomPrepareDataCallBack(customPrepareDataCallBack);

			// 5️⃣ 尝试从TempFile存储中获取数据
			boolean success = subjectDataExtractor.tryToGetDataSourceFromTemp();
			// On success this returns without calling finishAll here; the extractor was given the
			// callback above. Otherwise control leaves the try block and extract() runs outside
			// it, so its exceptions are not turned into finishAll calls by these handlers.
			if (success)
			{
				return;
			}
		}
		catch (PrepareDataException e)
		{
			// PrepareDataException instances are passed through unchanged, while
			// ModelParseException and all other exceptions are wrapped in subject-specific
			// exceptions before being reported.
			callBackFunction.finishAll(e);
			return;
		}
		catch (ModelParseException e)
		{
			callBackFunction.finishAll(new SubjectModelParseException(e));
			return;
		}
		catch (Exception e)
		{
			callBackFunction.finishAll(new SubjectPrepareDataException(e));
			return;
		}

		// 6️⃣ 进行模型抽取
		subjectDataExtractor.extract();
	}


	/**
	 * BIZ_UNION entities are always kept. SINGLE entities are kept only if their source's domain
	 * supports fixing on schedule, and other entity types are skipped. A source with no supported
	 * domain is logged and skipped. For example, a box with a union U and a single S on an
	 * unsupported source yields [U].
	 */
	private List<AbstractEntity> selectEntityToFixIfSchedule(Box box)
	{
		List<AbstractEntity> entities = box.getEntities();
		List<AbstractEntity> entityToFix = new ArrayList<AbstractEntity>();
		for (AbstractEntity abstractEntity : entities)
		{
			switch (abstractEntity.getEntityType())
			{
			case BIZ_UNION:
				entityToFix.add(abstractEntity);
				break;
			case SINGLE: {
				Entity entity = (Entity) abstractEntity;
				AbstractSource source = box.getSource(entity.getSource());
				AbstractDataSourceDomain sourceDomain = null;
				try
				{
					sourceDomain = SourceDomainFactory.getSourceDomain(source);
					if (sourceDomain.supportEntityFixOnSchedule())
					{
						entityToFix.add(entity);
					}
				}
				catch (UnSupportDataSourceException e)
				{
					LogUtil.error("", e);
				}
				break;
			}
			}
		}
		return entityToFix;
	}

	/**
	 * A license failure while loading becomes PrepareEncryptedLicenseCheckException with the same
	 * message and code. A missing box and a box with no entities each throw their own exception,
	 * and a space member gets the Owner variant of either one.
	 */
	private Box loadAndCheckBoxModel(String subjectId, String spaceId) throws AbstractIntegratedException,
			ModelParseException, SQLException, PrepareDataException
	{
		Box box = null;
		try
		{
			box = subjectDomain.loadModelIncludePreset(spaceId, subjectId);
		}
		catch (EncryptedLicenseCheckException e)
		{
			throw new PrepareEncryptedLicenseCheckException(e.getMessage(), e.getErrorCode());
		}
		if (box == null)
		{
			boolean spaceMember = SpaceAccessUtil.isSpaceMember(userContext.getUserId(), spaceId);
			if (spaceMember)
			{
				throw new SubjectModelNotDefinedOwnerException();
			}
			else
			{
				throw new SubjectModelNotDefinedException();
			}
		}
		else
		{
			if (box.getEntities().isEmpty())
			{
				boolean spaceMember = SpaceAccessUtil.isSpaceMember(userContext.getUserId(), spaceId);
				if (spaceMember)
				{
					throw new SubjectModelNoEntityOwnerException();
				}
				else
				{
					throw new SubjectModelNoEntityException();
				}
			}
		}

		return box;
	}

	private ThemePO loadAndCheckThemePo(String subjectId) throws AbstractIntegratedException, SQLException,
			SubjectNotFoundPrepareDataException
	{
		// Only a theme whose type is "0" is accepted. A null theme or any other type is reported
		// as not found.
		ThemePO themePO = subjectDomain.getThemeByID(subjectId);
		if (themePO != null && "0".equals(themePO.getThemeType()))
		{
			return themePO;
		}
		else
		{
			throw new SubjectNotFoundPrepareDataException();
		}
	}
	
	// -------------- 发布数据抽取 --------------
	
    @Override
	public void createPublishDataSource(PublishPO publishPO, boolean bEditScene) {
		
    	// 交付数据处理（数据源文件 + 缓存）
		if (publishPO.isCarryData()) {
			createDataSourceWitdData(publishPO);
		} else {
			// 是否启用了发布设置的裁剪优化
			if (!bEditScene && isEnableClippingOptimization && Integer.parseInt("2") == publishPO.getPublishTargetType()) { 
				createDataSource(publishPO.getTagId(), publishPO.getCreatorId(), true, publishPO.getSchemaId());
			} else {
				createDataSource(publishPO.getTagId(), publishPO.getCreatorId(), true, null);
			}
		}
	}

	// 创建发布后如果携带数据，就不重新抽取数据，而是拷贝直接保存的数据
	private void createDataSourceWitdData(PublishPO publishPO) {
		
		// The tag is taken from the progress model, not from the context, and it becomes the tag
		// of the cached data source below.
		String tag = progressModel.getTag();
		
		try {
		
			String publishId = publishPO.getId();

			//获取box
			Box box = getPublishSubjectModelDao().loadBoxByPublishId(publishId);
			
			//获取存储的数据文件
			List<PublishSubjectFilePO> publishSubjectFilePOs = getPublishSubjectFileDao().loadPublishSubjectFile(publishId);
			
			Map<String, String> dataPathMap;
			// This defaults to the current time, and each file with a non-null extract time
			// overwrites it. With times 100, null, 300 in list order the result is 300, so the
			// last such file wins.
			long extractDataTime = System.currentTimeMillis();
			
			dataPathMap = new HashMap<String, String>(publishSubjectFilePOs.size());
			for (int i = 0; i < publishSubjectFilePOs.size(); i++) {
				
				PublishSubjectFilePO publishSubjectFilePO = publishSubjectFilePOs.get(i);
				// Keys are entity names, so if two files share an entity name the later path
				// replaces the earlier one.
				dataPathMap.put(publishSubjectFilePO.getEntityName(), publishSubjectFilePO.getFilePath());

				if (publishSubjectFilePO.getExtractDataTime() != null) {
					extractDataTime = publishSubjectFilePO.getExtractDataTime().getTime();
				}
			}
			
			// new Temp qsFile
			Map<String, String> newTempDataFiles = new HashMap<String, String>();
			for (Map.Entry<String, String> dataTableEntry : dataPathMap.entrySet()) {
				
				// temp file
				String dataFileName = dataPathMap.get(dataTableEntry.getKey());
				IFileVisitor dataFile = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, dataFileName);
				if (dataFile.exists()) {
					
					IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
					// The key comes from the persistent file name and is stored in the global
					// session, so later publish openings of the same file reuse one temp copy
					// rather than copying again.
					String cachekey = "TempQsFile." + dataFileName;
					
					// 先从缓存中找之前copy的文件
					String tempDataFileName = globalQingSession.get(cachekey);
					IFileVisitor tmpDataFile = FileFactory.newFileVisitor(TempFileType.TEMP_QS, tempDataFileName);
					// 缓存中没有，或是temp文件不存在，重新copy
					if (tempDataFileName == null || tmpDataFile.exists() == false) {
						IFile tempDataFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
						FileFactory.copy(dataFile, tempDataFile, true);
						tempDataFileName = tempDataFile.getName();
						// FIXME: 是否要清理之前缓存中的temp qsfile
						globalQingSession.set(cachekey, tempDataFileName);
					}
					
					newTempDataFiles.put(dataTableEntry.getKey(), tempDataFileName);
				} else {
					// A single missing persistent file aborts the whole method. The catch-all
					// below reports it as PublishedPrepareDataException, and nothing is cached.
					throw new FileNotFoundException(dataFileName);
				}
			}
			
			// 填充data model
			ThemeDataSource dataSource = new ThemeDataSource();
			dataSource.setTag(tag);
			dataSource.setOriginalCreatorId(publishPO.getCreatorId());
			dataSource.setDataFiles(newTempDataFiles);
			dataSource.setLastVisitTime(System.currentTimeMillis());
			dataSource.setExtractDataTime(extractDataTime);
			dataSource.setBox(box);
			
			// 设置联动信息
			LinkageContext linkageContext = subjectDomain.getLinkageContext(box);
			// Linkage form info comes from the stored box, so the cached source carries the same
			// linkage as the published model.
			dataSource.addAllLinkageFormInfo(linkageContext.getLinkageFormInfos());
			
			// Caching happens before the success callback, so a listener reacting to
			// finishAll(null) can already find the data source under its tag.
			SessionUtil.setCache(dataSource);

			callBackFunction.finishAll(null);
		} catch (EncryptedLicenseCheckException e) {
			// License failures are reported as they are, while parse errors and all other
			// exceptions are wrapped.
			callBackFunction.finishAll(e);
		} catch (ModelParseException e) {
			callBackFunction.finishAll(new SubjectModelParseException(e));
		} catch (Exception e) {
			callBackFunction.finishAll(new PublishedPrepareDataException(e));
		}
	}

	// 检查拒绝预先抽取
	private void checkSubjectIsRejectPrepareData(String subjectId) throws PrepareDataRejectException,
			AbstractIntegratedException, SQLException
	{
		// On rejection the theme is reloaded only to name its owner in the exception. The name
		// stays an empty string when the theme or its user ID is missing.
		boolean isRejectPrepare = subjectDomain.checkSubjectIsRejectPrepareData(subjectId);
		if (isRejectPrepare)
		{
			ThemePO themeByID = subjectDomain.getThemeByID(subjectId);
			String userName = "";
			if (themeByID != null && themeByID.getUserID() != null)
			{
				userName = IntegratedHelper.getUserName(themeByID.getUserID());
			}
			throw new PrepareDataRejectException(userName);
		}
	}

}
