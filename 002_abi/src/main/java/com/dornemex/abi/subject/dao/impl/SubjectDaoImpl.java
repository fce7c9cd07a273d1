/*
 * Stores and reads each analysis theme's serialized model, its computed-data records and users'
 * recently used data sources, all through one IDBExecutor. A model's bytes are split into 32 KB
 * chunks saved as indexed rows, and loaders rebuild them by joining rows in index order, with
 * BoxSerializationUtil converting between Box and bytes. Saving or deleting a model also clears
 * the theme's computed data in three tables, so data computed against the previous model is
 * removed. A computed-data record links one data row to entity file paths and an optional schedule
 * box file through the data row's id. Recent-source entries are stored as XML blobs keyed by a
 * source hash and rebuilt through SourceFactory.
 */
package com.dornemex.abi.subject.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.ModelPersistenceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.source.IFileSavable;
import com.dornemex.abi.data.model.vo.RecentUsedSources;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.publish.dao.PublishSubjectModelDao;
import com.dornemex.abi.subject.dao.BoxSerializationUtil;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.model.SubjectBO;
import com.dornemex.abi.subject.model.SubjectDataBO;
import com.dornemex.abi.subject.model.SubjectDetailVO;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state besides the executor and two helper DAOs that are created lazily.
 */
@SuppressWarnings("deprecation")
public class SubjectDaoImpl implements ISubjectDao {

	/**
	 * blob大小(字节)
	 */
	private static final int BLOB_SIZE = 32 * 1024;

	/**
	 * Every query, statement, id generation and blob parameter in this class goes through this
	 * executor.
	 */
	private IDBExecutor dbExecutor;

	/** 最近使用的数据源显示的数量 */
	private static final int RECENT_SOURCE_SHOW_COUNT = 4;
	private IThemeDao themeDao;

	/**
	 * Created on first use with the same executor, so theme status updates go through the same
	 * database access as this DAO.
	 */
	private IThemeDao getThemeDao() {
		if (this.themeDao == null) {
			this.themeDao = new ThemeDaoImpl(dbExecutor);
		}
		return themeDao;
	}

	public SubjectDaoImpl(IDBExecutor dbExecutor) {
		super();
		this.dbExecutor = dbExecutor;
	}

	private PublishSubjectModelDao publishSubjectModelDao;

	/**
	 * Built lazily on the same executor, like getThemeDao.
	 */
	private PublishSubjectModelDao getPublishSubjectModelDao() {
		if (this.publishSubjectModelDao == null) {
			this.publishSubjectModelDao = new PublishSubjectModelDao(
					this.dbExecutor);
		}
		return this.publishSubjectModelDao;
	}

	/**
	 * Merges the given Box with its original stream and the stored model bytes via
	 * BoxSerializationUtil, then replaces the theme's model chunks. A null result from the
	 * serializer ends the call with nothing changed. Otherwise the theme's data, data-file and
	 * schedule-box rows are deleted, even when the serialized model is empty; in that case the old
	 * chunks stay in place.
	 */
	@Override
	public void saveSubjectModel(String themeID, Box box,
			InputStream boxModelOrignalStream)
			throws AbstractIntegratedException, SQLException,
			EncryptedLicenseCheckException, ModelPersistenceException {

		// The stored model is read before it is overwritten, because the serializer takes it as
		// one of its inputs.
		InputStream dbStream = this.loadSubjectModelStreamByThemeID(themeID);
		byte[] boxModelBytes = BoxSerializationUtil.toBytes(box,
				boxModelOrignalStream, dbStream);

		if (boxModelBytes == null) {
			return;
		}

		int length = boxModelBytes.length;

		if (length > 0) {

			/**
			 * 判断数据模型是否为加密的：未加密的模型以“<”开头。
			 */
			byte[] modelStartByte = new byte[1];
			// Only the first byte is examined. A plain XML model starts with '<', and any other
			// first byte marks the theme as encrypted with status 1. Nothing here sets the status
			// back to unencrypted.
			System.arraycopy(boxModelBytes, 0, modelStartByte, 0, 1);
			try {
				String magicFlag = new String(modelStartByte, "UTF-8");

				//数据模型加密了，修改数据集所在主题的模型加密状态
				if (!"<".equals(magicFlag)) {
					//修改模型加密状态
					this.getThemeDao().updateThemeEncryptedStatus(themeID,1);
				}

			} catch (UnsupportedEncodingException e) {
				// An encoding failure is only logged, so the save goes on without touching the
				// encrypted status.
				LogUtil.error(e.getMessage(), e);
			}
			
			// All old chunks are removed before the insert, so a shorter model leaves no stale
			// higher-index chunks behind.
			this.dbExecutor.execute("DELETE FROM T_ABI_Theme_Model WHERE FThemeID=?", new Object[] { themeID });
			// 根据模型的大小，向上取值计算出数据块的个数。
			int count = (length % BLOB_SIZE) == 0 ? (length / BLOB_SIZE) : (length
					/ BLOB_SIZE + 1);

			int contentSize = 0;
			int offset = 0;
			List<Object[]> params = new ArrayList<Object[]>(count);
			// The chunk count above is the ceiling of length / BLOB_SIZE. Each pass takes a full
			// BLOB_SIZE slice except possibly the last. For 70000 bytes, 70000 / 32768 is 2 with
			// remainder 4464, so count is 3 and the slices are 32768, 32768 and 4464 bytes at
			// offsets 0, 32768 and 65536.
			for (int i = 0; i < count; i++) {
				contentSize = (length - i * BLOB_SIZE > BLOB_SIZE) ? BLOB_SIZE
						: length - i * BLOB_SIZE;
				int index = 0;
				Object[] param = new Object[3];
				param[index++] = themeID; // FThemeID
				// FContentIndex is the chunk's position, and the loaders sort by it when joining
				// the bytes back together.
				param[index++] = i; // FContentIndex
				param[index++] = this.dbExecutor.createSqlParameterBytes(
						boxModelBytes, offset, contentSize);
				offset += contentSize;
				params.add(param);
			}
			// All chunks go in one batch after the loop, each row pointing into boxModelBytes by
			// offset and size.
			this.dbExecutor
					.executeBatch(
							"INSERT INTO T_ABI_Theme_Model (FThemeID,FContentIndex,FContent) VALUES(?,?,?)",
							params);
		}

		// 保存模型同时，删除主题最新的计算数据
		this.dbExecutor
				.execute(
						"DELETE FROM T_ABI_THEME_DATA_FILE WHERE FTHEMEID = ?",
						new Object[] { themeID });
		this.dbExecutor.execute(
				"DELETE FROM T_ABI_THEME_DATA WHERE FTHEMEID=?", new Object[] { themeID });
		this.dbExecutor.execute(
				"DELETE FROM T_ABI_THEME_SCHEDULE_BOX WHERE FTHEMEID=?",
				new Object[] { themeID });

	}

	/**
	 * Joins every FContent chunk of the theme in ascending FContentIndex order into one byte array
	 * and passes it to BoxUtil.parseByteToInputStream. The handler yields null when there are no
	 * rows or all chunks are empty. Unlike loadSubjectModelStream, this lookup is not limited to a
	 * space.
	 */
	@Override
	public InputStream loadSubjectModelStreamByThemeID(final String themeID)
			throws AbstractIntegratedException, SQLException {

		byte[] content = this.dbExecutor
				.query("SELECT FContent FROM T_ABI_THEME_MODEL WHERE FTHEMEID=? ORDER BY FCONTENTINDEX ASC",
						new Object[] { themeID },
						new ResultHandler<byte[]>() {
							@Override
							public byte[] handle(ResultSet rs)
									throws SQLException {
								ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
								while (rs.next()) {
									try {
										byte[] bytes = rs.getBytes("FContent");
										outputStream.write(bytes);
									} catch (IOException e) {
										// A write failure on the in-memory buffer is logged and
										// the loop goes on to the next row, so that chunk is
										// missing from the result.
										LogUtil.error(e.getMessage(), e);
									}
								}
								if (outputStream.size() > 0) {
									return outputStream.toByteArray();
								}
								return null;
							}
						});
		return BoxUtil.parseByteToInputStream(content);
	}

	/**
	 * Removes the model chunks plus the same three computed-data tables that saveSubjectModel
	 * clears, each as a separate statement keyed by theme id.
	 */
	@Override
	public void deleteSubject(String themeID)
			throws AbstractIntegratedException, SQLException {

		this.dbExecutor.execute(
				"DELETE FROM T_ABI_Theme_Model WHERE FThemeID=?", new Object[] { themeID });
		// 同时删除主题的计算数据
		this.dbExecutor.execute(
				"DELETE FROM T_ABI_THEME_DATA_FILE WHERE FTHEMEID = ?",
				new Object[] { themeID });
		this.dbExecutor.execute(
				"DELETE FROM T_ABI_THEME_DATA WHERE FTHEMEID=?", new Object[] { themeID });
		this.dbExecutor.execute(
				"DELETE FROM T_ABI_THEME_SCHEDULE_BOX WHERE FTHEMEID=?",
				new Object[] { themeID });
	}

	/**
	 * Deletes one computed-data record. T_ABI_THEME_DATA and T_ABI_THEME_SCHEDULE_BOX are matched
	 * on FID because saveSubjectDataBO gives the schedule-box row the same id as the data row;
	 * data-file rows are matched on FTHEMEDATAID.
	 */
	@Override
	public void deleteSubjectData(String dataId)
			throws AbstractIntegratedException, SQLException {
		this.dbExecutor
				.execute("DELETE FROM T_ABI_THEME_DATA WHERE FID=?", new Object[] { dataId });
		this.dbExecutor.execute(
				"DELETE FROM T_ABI_THEME_SCHEDULE_BOX WHERE FID=?", new Object[] { dataId });
		this.dbExecutor
				.execute(
						"DELETE FROM T_ABI_THEME_DATA_FILE WHERE FTHEMEDATAID=?",
						new Object[] { dataId });
	}

	/**
	 * Clears every computed-data record of the theme for all users and leaves the model chunks in
	 * place.
	 */
	@Override
	public void deleteSubjectDataByThemeId(String themeId)
			throws AbstractIntegratedException, SQLException {

		this.dbExecutor.execute(
				"DELETE FROM T_ABI_THEME_DATA_FILE WHERE FTHEMEID = ?",
				new Object[] { themeId });
		this.dbExecutor.execute(
				"DELETE FROM T_ABI_THEME_DATA WHERE FTHEMEID=?", new Object[] { themeId });
		this.dbExecutor.execute(
				"DELETE FROM T_ABI_THEME_SCHEDULE_BOX WHERE FTHEMEID=?",
				new Object[] { themeId });
	}

	/**
	 * Space-scoped load that parses with the second toModel argument set to true, whereas
	 * loadSubjectModel passes false. It returns null when the stream obtained for that space and
	 * theme is null.
	 */
	@Override
	public Box loadSubjectModelIncludePreset(String spaceId, String themeID)
			throws AbstractIntegratedException, SQLException,
			ModelParseException, EncryptedLicenseCheckException {
		InputStream content = this.loadSubjectModelStream(spaceId, themeID);
		if (content == null) {
			return null;
		}
		return BoxSerializationUtil.toModel(content, true);
	}

	/**
	 * Loads by theme id alone and parses with the flag false; a null stream gives a null Box.
	 */
	@Override
	public Box loadSubjectModel(String themeID)
			throws AbstractIntegratedException, SQLException,
			ModelParseException, EncryptedLicenseCheckException {
		InputStream content = this.loadSubjectModelStreamByThemeID(themeID);
		if (content == null) {
			return null;
		}
		return BoxSerializationUtil.toModel(content, false);
	}

	/**
	 * Reads the user's recent-source XML blobs newest first and lets getUserRecentUesdSource
	 * decide, row by row, which ones to keep. Reading stops as soon as the result carries the
	 * show-more flag, so in limited mode at most RECENT_SOURCE_SHOW_COUNT sources come back.
	 * Example with hashes A, B, A, C, D, E and no exclusions: A, B, C and D are kept, the second A
	 * is skipped, and E sets the flag and ends the scan. needexcludeSources must not be null,
	 * since its hash set is read first.
	 */
	@Override
	public RecentUsedSources loadUserRecentUsedSourceList(final String spaceId,
			final String userId, final Sources needexcludeSources,
			final boolean showMoreFlag) throws AbstractIntegratedException,
 SQLException,
			ModelParseException {

		return this
				.dbExecutor
				.query(
						"SELECT TS.FCONTENT FROM T_ABI_RECENT_USED_SOURCE TS WHERE  TS.FSPACEID = ? AND TS.FUSERID = ? ORDER BY TS.FCREATETIME DESC",
						new Object[] { spaceId, userId },
						new ResultHandler<RecentUsedSources>() {

							@Override
							public RecentUsedSources handle(ResultSet rs)
									throws SQLException {

								RecentUsedSources recentUsedSources = new RecentUsedSources();
								Set<String> needexcludeSourceHashCodeSet = needexcludeSources
										.getSourceHashCodeSet();
								List<AbstractSource> recentSourceList = new ArrayList<AbstractSource>();
								Set<String> hashCodeSet = new HashSet<String>();

								while (rs.next()) {

									ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
									try {
										byte[] bytes = rs.getBytes("FContent");
										outputStream.write(bytes);
									} catch (IOException e) {
										LogUtil.error(e.getMessage(), e);
									}

									// Empty blobs are skipped without recording a hash.
									if (outputStream.size() <= 0) {
										continue;
									}

									getUserRecentUesdSource(outputStream,
											recentSourceList, hashCodeSet,
											needexcludeSourceHashCodeSet,
											showMoreFlag, recentUsedSources);

									// 判断是否已达到显示数量上限
									if (recentUsedSources.isShowMoreFlag()) {
										break;
									}

								}

								// The list is attached only after the scan, however the scan
								// ended.
								recentUsedSources
										.setSources(recentSourceList);

								return recentUsedSources;
							}

						});

	}

	/**
	 * 获取用户最近使用的数据源数据
	 * @param outputStream
	 * @param recentSourceList
	 * @param hashCodeSet
	 * @param needexcludeSourceHashCodeSet
	 * @param showMoreFlag
	 * @param recentUsedSources
	 * @throws SQLException
	 */
	private void getUserRecentUesdSource(ByteArrayOutputStream outputStream,
			List<AbstractSource> recentSourceList, Set<String> hashCodeSet,
			Set<String> needexcludeSourceHashCodeSet, boolean showMoreFlag,
			RecentUsedSources recentUsedSources) throws SQLException {
		try {
			IXmlElement model;

			model = XmlUtil.loadRootElement(new ByteArrayInputStream(
					outputStream.toByteArray()));

			// The concrete source class is chosen from the XML, and fromXml then fills it from the
			// same element.
			AbstractSource source = SourceFactory.instanceFromXml(model);
			source.fromXml(model);
			String hashCode = source.getSourceHashCode();

			// A hash is kept only the first time it appears and only if it is not excluded.
			// hashCodeSet is updated afterwards for each parsed row, so later rows with the same
			// hash, which are older, are dropped.
			if (!hashCodeSet.contains(hashCode)
					&& !needexcludeSourceHashCodeSet.contains(hashCode)) {
				if (showMoreFlag) {
					recentSourceList.add(source);
				} else {
					// 去重后如果超过RECENT_SOURCE_SHOW_COUNT条记录，则只显示RECENT_SOURCE_SHOW_COUNT条，并标记有更多。
					if (recentSourceList.size() == RECENT_SOURCE_SHOW_COUNT) {
						// Reaching here means a fifth distinct source exists beyond the four
						// already kept. The flag is set and the source is not added, which makes
						// the caller stop reading.
						recentUsedSources.setShowMoreFlag(true);
						return;
					}
					recentSourceList.add(source);
				}
			}

			hashCodeSet.add(hashCode);

		} catch (Exception e) {
			// Any parse or factory failure is rethrown as SQLException so it can leave the
			// ResultHandler, whose handle method declares only SQLException.
			throw new SQLException(e);
		}
	}

	/**
	 * Answers whether the same user in the same space has a recent-source entry with this hash,
	 * recorded under a different theme, whose file URL equals newPath. Each matching row is parsed
	 * and cast to IFileSavable, and the first URL match sets the flag and ends the scan. With an
	 * empty newPath no row can match, so the result is false.
	 */
	@Override
	public boolean getFromToUserRecentUsedSourceFlag(String spaceId,
			String userId, final String themeId, final String hashCode,
			final String newPath) throws AbstractIntegratedException,
			SQLException {

		return this
				.dbExecutor
				.query("SELECT TS.FCONTENT FROM T_ABI_RECENT_USED_SOURCE TS"
						+ " WHERE TS.FSPACEID = ? AND TS.FUSERID = ? AND TS.FTHEMEID != ? AND TS.FHASHCODE =?",
						new Object[] { spaceId, userId, themeId, hashCode },
						new ResultHandler<Boolean>() {

							/** 从其他模型发布到用户最近使用的数据源标识 */
							private boolean fromToUserRecentUsedSourceFlag = false;

							// The flag is a field of the handler, and a new handler is made on
							// each call, so the flag starts false every time.
							@Override
							public Boolean handle(ResultSet rs)
									throws SQLException {
								AbstractSource source = null;

								while (rs.next()) {

									ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
									try {
										byte[] bytes = rs.getBytes("FContent");
										outputStream.write(bytes);
									} catch (IOException e) {
										LogUtil.error(e.getMessage(), e);
									}

									if (outputStream.size() <= 0) {
										continue;
									}

									try {
										IXmlElement model;

										model = XmlUtil
												.loadRootElement(new ByteArrayInputStream(
														outputStream
																.toByteArray()));

										source = SourceFactory
												.instanceFromXml(model);

										source.fromXml(model);
										if (!StringUtils.isNotEmpty(newPath)) {
											continue;
										}
										if (newPath
												.equals(((IFileSavable) source)
														.getFileUrl())) {
											this.fromToUserRecentUsedSourceFlag = true;
										} else {
											continue;
										}

									} catch (Exception e) {
										throw new SQLException(e);
									}
									// Reached only after a match, because every other path through
									// the loop body continues.
									break;
								}

								return this.fromToUserRecentUsedSourceFlag;
							}

						});

	}

	/**
	 * Adds one row per source and removes none; repeats across calls are resolved when reading, by
	 * hash with the newest first. Each source is first reduced with cloneUserRecentUsedSource and
	 * serialized to XML, and a source whose XML comes out empty is skipped. All rows from one call
	 * share the same creation time.
	 */
	@Override
	public void saveUserRecentUsedSource(String spaceId, String userId,
			List<AbstractSource> sources, String themeId)
			throws AbstractIntegratedException, SQLException {

		Date createTime = new Date();

		List<Object[]> params = new ArrayList<Object[]>();

		for (AbstractSource source : sources) {
			AbstractSource recentUsedSource = source
					.cloneUserRecentUsedSource();
			byte[] boxModelBytes = XmlUtil.toByteArray(recentUsedSource
					.toXml());
			int length = boxModelBytes.length;

			if (length > 0) {
				Object[] param = new Object[7];
				// A separate id is generated for each stored source.
				String fId = this.dbExecutor.genStringId(
						"T_ABI_RECENT_USED_SOURCE");
				param[0] = fId; // FID
				param[1] = userId; // FUSERID
				param[2] = this.dbExecutor.createSqlParameterBytes(
						boxModelBytes, 0, length); // FCONTENT
				param[3] = recentUsedSource.getSourceHashCode(); // FHASHCODE
				param[4] = createTime; // FCREATETIME
				param[5] = themeId; // FTHEMEID
				param[6] = spaceId; // FSPACEID

				params.add(param);
			}
		}

		this.dbExecutor
				.executeBatch(
						"INSERT INTO T_ABI_RECENT_USED_SOURCE (FID,FUSERID,FCONTENT,FHASHCODE,FCREATETIME,FTHEMEID,FSPACEID) VALUES(?,?,?,?,?,?,?)",
						params);
	}

	@Override
	public void deleteSpaceRecentUsedSources(Set<String> haveDeletedSourceSet,
			String spaceId, String themeId)
			throws AbstractIntegratedException, SQLException {

		// One DELETE per hash, limited to the given theme; an empty set runs no statement.
		for (String hashCode : haveDeletedSourceSet) {
			this.dbExecutor
					.execute(
							"DELETE FROM T_ABI_RECENT_USED_SOURCE WHERE FSPACEID = ? AND FHASHCODE = ? AND FTHEMEID = ?",
							new Object[] { spaceId, hashCode, themeId });
		}
	}

	@Override
	public void deleteUserRecentUsedSources(Set<String> haveDeletedSourceSet,
			String spaceId, String userId, String themeId)
			throws AbstractIntegratedException, SQLException {

		// Same as deleteSpaceRecentUsedSources, but also limited to one user.
		for (String hashCode : haveDeletedSourceSet) {
			this.dbExecutor
					.execute(
							"DELETE FROM T_ABI_RECENT_USED_SOURCE WHERE FSPACEID = ? AND FUSERID = ? AND FHASHCODE = ? AND FTHEMEID = ?",
							new Object[] { spaceId, userId, hashCode, themeId });
		}
	}

	/**
	 * Stores one computed-data record and returns its generated id. That id becomes the FID of the
	 * optional schedule-box row and the FThemeDataID of every data-file row; this is how findData,
	 * findDataPathMap and deleteSubjectData find them again. getDataFile must not return null,
	 * since its size is read before the loop.
	 */
	@Override
	public String saveSubjectDataBO(String userId, SubjectDataBO subjectDataBO)
			throws AbstractIntegratedException, SQLException {
		String themeID = subjectDataBO.getThemeID();
		String dataID = this.dbExecutor.genStringId("T_ABI_Theme_Data");
		this.dbExecutor.execute("INSERT INTO T_ABI_THEME_DATA "
						+ "(FID, FThemeID, FUserId, FCREATEDATE,FMODIFYDATE) VALUES (?,?,?,?,?)", new Object[] { dataID,
				themeID, userId, subjectDataBO.getCreateTime(),subjectDataBO.getUpdateTime() });
        //若主题配置了定时计算，则计算的中间盒子保存在T_ABI_THEME_SCHEDULE_BOX
        String boxFileName =subjectDataBO.getBoxModelFile();
        // The schedule-box row is written only when a box file name is set; an empty string still
        // counts as set.
        if(null != boxFileName){
            this.dbExecutor.execute("INSERT INTO T_ABI_THEME_SCHEDULE_BOX "
                            + "(FID, FThemeID, FUserId, FCREATEDATE,FBOXFILE) VALUES (?,?,?,?,?)", new Object[] { dataID,
                    themeID, userId, subjectDataBO.getCreateTime(),subjectDataBO.getBoxModelFile() });
        }
		Map<String, String> dataFiles = subjectDataBO.getDataFile();
		List<Object[]> params = new ArrayList<Object[]>(dataFiles.size());
		// Ids for all data-file rows are requested in one call sized to the map and used up in the
		// map's iteration order.
		String[] fIDs = this.dbExecutor.genStringId("T_ABI_Theme_Data_File",
				dataFiles.size());
		int index = 0;
		for (Map.Entry<String, String> entryName : dataFiles.entrySet()) {
			String fID = fIDs[index++];
			String dataPath = dataFiles.get(entryName.getKey());
			params.add(new Object[] { fID, dataID, themeID, entryName.getKey(),
					dataPath });
		}
		this.dbExecutor
				.executeBatch(
						"INSERT INTO "
								+ "T_ABI_Theme_Data_File (FID, FThemeDataID, FThemeID, FEntityName, FDataPath) VALUES (?,?,?,?,?)",
						params);
		return dataID;
	}

	/**
	 * Picks the user's newest computed-data record for the theme by FCREATEDATE, reading only the
	 * first row. Two more queries then fill in its data-file map and schedule box file. Returns
	 * null when the user has no record for the theme. The modify date is not loaded.
	 */
	@Override
	public SubjectDataBO findNewData(String userID, final String themeId)
			throws AbstractIntegratedException, SQLException {

		SubjectDataBO dataBO = this.dbExecutor
				.query("SELECT FID,FCREATEDATE FROM T_ABI_THEME_DATA WHERE FTHEMEID=? AND FUSERID = ? ORDER BY FCREATEDATE DESC",
						new Object[] { themeId, userID },
						new ResultHandler<SubjectDataBO>() {
							@Override
							public SubjectDataBO handle(ResultSet rs)
									throws SQLException {
								if (rs.next()) {
									SubjectDataBO subjectDataBO = new SubjectDataBO();
									subjectDataBO.setId(rs.getString("FID"));
									subjectDataBO.setCreateTime(rs
											.getTimestamp("FCREATEDATE"));
									return subjectDataBO;
								}
								return null;
							}
						});
		if (dataBO == null) {
			return null;
		}
		// 设置主题ID
		dataBO.setThemeID(themeId);
		Map<String, String> dataPathMap = this.findDataPathMap(dataBO.getId());
		dataBO.setDataFile(dataPathMap);
		//查询定时计算服务计算出的中间盒子
        String boxFile = this.findScheduleBoxFileByDataID(dataBO.getId());
        dataBO.setBoxModelFile(boxFile);
		return dataBO;
	}

	/**
	 * Checks only that a data row with dataId exists. themeId is copied onto the result as given,
	 * not compared with the stored theme, and the creation time is not loaded.
	 */
	public SubjectDataBO findData(final String themeId, String dataId)
			throws AbstractIntegratedException, SQLException {

		Boolean dataExist = this.dbExecutor
				.query("SELECT FID,FCREATEDATE FROM T_ABI_Theme_Data WHERE FID=? ORDER BY FCREATEDATE DESC",
						new Object[] { dataId },
						new ResultHandler<Boolean>() {
							@Override
							public Boolean handle(ResultSet rs)
									throws SQLException {
								return rs.next();
							}
						});
		// The handler returns rs.next() directly, so one existing row is enough.
		if (!dataExist) {
			return null;
		}
		SubjectDataBO dataBO = new SubjectDataBO();
		dataBO.setId(dataId);
		dataBO.setThemeID(themeId);
		Map<String, String> dataPathMap = this.findDataPathMap(dataBO.getId());
		dataBO.setDataFile(dataPathMap);
		//查询定时计算服务计算出的中间盒子
        String boxFile = this.findScheduleBoxFileByDataID(dataBO.getId());
        dataBO.setBoxModelFile(boxFile);
		return dataBO;
	}

    /**
     * Depends on the schedule-box row sharing the data row's id; returns null when the record has
     * no schedule box.
     */
    private String findScheduleBoxFileByDataID(String dataId)
            throws AbstractIntegratedException, SQLException {
        @SuppressWarnings("unchecked")
        String boxFile = this.dbExecutor
                .query("SELECT FBoxFile FROM T_ABI_THEME_SCHEDULE_BOX WHERE FID=?",
                        new Object[] {dataId},
                        new ResultHandler<String>() {
                            @Override
                            public String handle(ResultSet rs)
                                    throws SQLException {
                                if (rs.next()) {
                                    return rs.getString("FBoxFile");
                                }
                                return null;
                            }
                        });
        return boxFile;
    }

    /**
     * Maps entity name to data path for one data record. If two rows share an entity name, the row
     * read later overwrites the earlier one. An unknown id gives an empty map, not null.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map<String, String> findDataPathMap(String dataId)
			throws AbstractIntegratedException, SQLException {
		Map<String, String> dataPathMap;
		dataPathMap = this.dbExecutor
				.query("SELECT FEntityName,FDataPath FROM T_ABI_Theme_Data_File WHERE FThemeDataID=?",
						new Object[] { dataId },
						new ResultHandler<Map<String, String>>() {
							@Override
							public Map<String, String> handle(ResultSet rs)
									throws SQLException {
								Map<String, String> dataPathMap = new HashMap<String, String>(
										16);
								while (rs.next()) {
									String entityName = rs
											.getString("FEntityName");
									String dataPath = rs.getString("FDataPath");
									dataPathMap.put(entityName, dataPath);
								}
								return dataPathMap;
							}
						});
		return dataPathMap;
	}

	/**
	 * Ids of the user's data records for a theme, newest first; an empty list when there are none.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<String> findAllSubjectDataIds(String userId,String themeId)
			throws AbstractIntegratedException, SQLException {

		String sql = "SELECT FID FROM T_ABI_THEME_DATA"
				+ " WHERE FUSERID = ? and FTHEMEID=? " + " ORDER BY FCREATEDATE DESC";

		Object[] param = new Object[] { userId ,themeId};

		return this.dbExecutor.query(sql, param,
				new ResultHandler<List<String>>() {

					@Override
					public List<String> handle(ResultSet rs)
							throws SQLException {
						@SuppressWarnings("null")
						List<String> ids = new ArrayList<String>(10);
						while (rs.next()) {
							ids.add(rs.getString("FID"));
						}
						return ids;
					}
				});

	}

	/**
	 * Collects the data paths of every data record of the theme for all users. Entity names are
	 * selected but dropped, and duplicate paths are kept.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> findAllDataPath(final String themeId)
			throws AbstractIntegratedException, SQLException {
		List<String> dataPathMap;
		dataPathMap = this.dbExecutor
				.query("SELECT FEntityName,FDataPath FROM T_ABI_Theme_Data_File WHERE FThemeID=?",
						new Object[] { themeId },
						new ResultHandler<List<String>>() {
							@Override
							public List<String> handle(ResultSet rs)
									throws SQLException {
								List<String> dataPathMap = new ArrayList<String>(
										10);
								while (rs.next()) {
									String dataPath = rs.getString("FDataPath");
									dataPathMap.add(dataPath);
								}
								return dataPathMap;
							}
						});
		return dataPathMap;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List<String> findAllDataPath(List<String> dataIdList)
			throws AbstractIntegratedException, SQLException {
		// Returns early with the immutable empty list, so no IN condition is built without values.
		if (CollectionUtils.isEmpty(dataIdList)) {
			return Collections.emptyList();
		}
		// The IN condition is built for as many ids as the list holds, and the ids are bound as
		// its parameters in list order.
		InSqlConditionBuilder inSqlbuilder = new InSqlConditionBuilder(
				dataIdList.size());
		String sql = "SELECT FEntityName,FDataPath FROM T_ABI_Theme_Data_File WHERE "
				+ inSqlbuilder.build("FThemeDataID");
		return this.dbExecutor.query(sql,
				dataIdList.toArray(), new ResultHandler<List<String>>() {

					@Override
					public List<String> handle(ResultSet rs)
							throws SQLException {
						List<String> dataPathList = new ArrayList<String>(10);
						while (rs.next()) {
							String dataPath = rs.getString("FDataPath");
							dataPathList.add(dataPath);
						}
						return dataPathList;
					}

				});
	}

    /**
     * Returns the box file of only the first schedule-box row of the theme. With several rows,
     * which one comes first is left to the database, since the query has no ORDER BY.
     */
    @Override
    public String findScheduleBoxFile(String themeId)
            throws AbstractIntegratedException, SQLException {
        @SuppressWarnings("unchecked")
        String boxFile = this.dbExecutor
                .query("SELECT FBoxFile FROM T_ABI_THEME_SCHEDULE_BOX WHERE FThemeID=?",
                        new Object[] {themeId},
                        new ResultHandler<String>() {
                            @Override
                            public String handle(ResultSet rs)
                                    throws SQLException {
                                if (rs.next()) {
                                    String boxFile = rs.getString("FBoxFile");
                                    return boxFile;
                                }
                                return null;
                            }
                        });
        return boxFile;
    }
    
	/**
	 * Without a user id, the schedule-box files of all users of the theme are returned. A
	 * non-empty user id narrows the query, and its placeholder is appended after the theme's so
	 * the parameter list stays in step.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<String> findAllScheduleBoxFile(String themeId,String userId)
			throws AbstractIntegratedException, SQLException {

		String sql = "SELECT FBoxFile FROM T_ABI_THEME_SCHEDULE_BOX"
				+ " WHERE FThemeID=?";
		List<Object> params = new ArrayList<Object>(2);

		params.add(themeId);

		if (StringUtils.isNotEmpty(userId)) {
			sql += " AND FUSERID=? ";
			params.add(userId);
		}

		return this.dbExecutor.query(sql, params.toArray(),
				new ResultHandler<List<String>>() {

					@Override
					public List<String> handle(ResultSet rs)
							throws SQLException {
						List<String> boxFileList = new ArrayList<String>(10);
						while (rs.next()) {
							String boxFile = rs.getString("FBoxFile");
							boxFileList.add(boxFile);
						}
						return boxFileList;
					}
				});
	}

	/**
	 * Same chunk joining as loadSubjectModelStreamByThemeID. The inner join to the theme group and
	 * the space filter mean a theme outside spaceId yields no rows and therefore null content.
	 */
	@Override
	public InputStream loadSubjectModelStream(final String spaceId,
			final String themeID) throws AbstractIntegratedException,
			SQLException {

		byte[] content = this.dbExecutor
				.query("SELECT TMODEL.FContent FROM T_ABI_THEME_MODEL TMODEL LEFT JOIN T_ABI_THEME THEME ON TMODEL.FTHEMEID = THEME.FID INNER JOIN T_ABI_THEME_GROUP TG ON TG.FID = THEME.FTHEMEGROUPID Where THEME.FID=? AND TG.FSPACEID = ? ORDER BY TMODEL.FCONTENTINDEX ASC",
						new Object[] { themeID, spaceId },
						new ResultHandler<byte[]>() {
							@Override
							public byte[] handle(ResultSet rs)
									throws SQLException {
								ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
								while (rs.next()) {
									try {
										byte[] bytes = rs.getBytes("FContent");
										outputStream.write(bytes);
									} catch (IOException e) {
										LogUtil.error(e.getMessage(), e);
									}
								}
								if (outputStream.size() > 0) {
									return outputStream.toByteArray();
								}
								return null;
							}
						});
		return BoxUtil.parseByteToInputStream(content);
	}

	/**
	 * Returns one row per theme and schema pair in the user's theme groups; through the left join,
	 * themes without a matching schema still appear with null schema fields. Only themes of type
	 * '0' pass the WHERE clause, so a group with no such theme yields no row.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<SubjectDetailVO> listSubjectDetail(String userId,
			Integer schemaSource) throws AbstractIntegratedException,
			SQLException {

		String sql = "SELECT TG.FID AS FTHEMEGROUPID, TG.FNAME AS FTHEMEGROUPNAME,"
				+ " T.FID AS FTHEMEID, T.FNAME AS FTHEMENAME, TS.FID AS FSHEMAID, TS.FSCHEMANAME AS FSCHEMANAME "
				+ " FROM T_ABI_THEME_GROUP TG LEFT JOIN T_ABI_THEME T ON T.FTHEMEGROUPID = TG.FID"
				+ " LEFT JOIN T_ABI_SASCHEMA TS ON TS.FBIZTAG = T.FID AND TS.FSOURCE = ? "
				+ " WHERE TG.FUSERID = ? AND T.FTYPE = '0'"
				+ "ORDER BY TG.FORDERID DESC, TG.FCREATEDATE, T.FORDERID, T.FCREATEDATE DESC, TS.FSEQ DESC, TS.FSCHEMATYPE DESC, TS.FCREATETIME DESC";

		// schemaSource comes first because its placeholder is in the join condition, ahead of the
		// user placeholder in the WHERE clause.
		Object[] param = new Object[] { schemaSource, userId};

		return this.dbExecutor.query(sql, param,
				new ResultHandler<List<SubjectDetailVO>>() {

					@Override
					public List<SubjectDetailVO> handle(ResultSet rs)
							throws SQLException {
						List<SubjectDetailVO> voList = new ArrayList<SubjectDetailVO>(
								10);
						while (rs.next()) {
							SubjectDetailVO vo = new SubjectDetailVO();
							vo.setThemeGroupId(rs.getString("FTHEMEGROUPID"));
							vo.setThemeGroupName(rs
									.getString("FTHEMEGROUPNAME"));
							vo.setThemeId(rs.getString("FTHEMEID"));
							vo.setThemeName(rs.getString("FTHEMENAME"));
							vo.setSchemaId(rs
									.getString("FSHEMAID"));
							vo.setSchemaName(rs
									.getString("FSCHEMANAME"));
							voList.add(vo);
						}
						return voList;
					}
				});

	}

	/**
	 * Clears every user's recent-source rows in the space, across all themes.
	 */
	@Override
	public void deleteUserRecentUsedSourceBySpaceId(String spaceId)
			throws AbstractIntegratedException, SQLException {
		this.dbExecutor
				.execute(
						"DELETE FROM T_ABI_RECENT_USED_SOURCE WHERE FSPACEID = ?",
						new Object[] { spaceId });
	}

	/**
	 * Builds one SubjectBO per theme in the space, each with its full model parsed. Rows arrive
	 * ordered by theme id and then chunk index, so one theme's chunks arrive together. They are
	 * gathered in a buffer until the theme id changes.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<SubjectBO> getSubjectBySpaceId(String spaceId)
			throws AbstractIntegratedException, SQLException {
		return this.dbExecutor
				.query("SELECT T_GROUP.FID AS FTHEMEGROUPID, THEME.FID AS FTHEMEID, THEME.FNAME AS FTHEMENAME, TMODEL.FCONTENT FROM T_ABI_THEME_GROUP T_GROUP"
						+ " LEFT JOIN T_ABI_THEME THEME ON T_GROUP.FID = THEME.FTHEMEGROUPID INNER JOIN T_ABI_THEME_MODEL TMODEL ON TMODEL.FTHEMEID = THEME.FID"
						+ " Where T_GROUP.FSPACEID = ? ORDER BY THEME.FID, TMODEL.FCONTENTINDEX",
						new Object[] { spaceId },
						new ResultHandler<List<SubjectBO>>() {
							@Override
							public List<SubjectBO> handle(ResultSet rs)
									throws SQLException {
								try {
									List<SubjectBO> result = new ArrayList<SubjectBO>(
											16);
									SubjectBO prev = null;
									ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
									while (rs.next()) {

										String themeId = rs.getString("FTHEMEID");
										if (prev == null) {
											prev = new SubjectBO();
											prev.setGroupID(rs
													.getString("FTHEMEGROUPID"));
											prev.setThemeID(themeId);
											prev.setThemeName(rs
													.getString("FTHEMENAME"));
										}
										// 主题切换时，把已读完的模型内容解析后加入结果
										if (!themeId.equals(prev.getThemeID())) {
											// On a change of theme, the buffered chunks belong to
											// the previous theme, so they are parsed into its Box
											// before the buffer is reset. Example: rows T1/0,
											// T1/1, T2/0 give T1's Box from chunks 0 and 1 when
											// T2's row is reached.
											prev.setBox(BoxSerializationUtil
													.toModel(BoxUtil
															.parseByteToInputStream(outputStream
																	.toByteArray()),
															true));
											// A fresh buffer keeps the next theme's bytes from
											// mixing with the previous theme's bytes.
											outputStream = new ByteArrayOutputStream();
											result.add(prev);
											prev = new SubjectBO();
											prev.setGroupID(rs
													.getString("FTHEMEGROUPID"));
											prev.setThemeID(themeId);
											prev.setThemeName(rs
													.getString("FTHEMENAME"));
										}
										byte[] bytes = rs.getBytes("FCONTENT");
										outputStream.write(bytes);
									}
									// The last theme never sees a change of id, so it is finished
									// here. With no rows, prev stays null and the result is empty.
									if (prev != null) {
										prev.setBox(BoxSerializationUtil
												.toModel(BoxUtil
														.parseByteToInputStream(outputStream
																.toByteArray()),
														true));
										result.add(prev);
									}
									return result;
								} catch (ModelParseException | EncryptedLicenseCheckException
										| IOException e) {
									// Parse and buffer errors are wrapped unchecked because handle
									// may only throw SQLException.
									throw new RuntimeException(e);
								}
							}
						});
	}

	/**
	 * From the first matching row, returns a two-element list with the table name first and the
	 * database name second; returns an empty list when no row matches. The positions carry the
	 * meaning, so the order must be kept.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<String> getTableInfoByTableId(String tableId) throws AbstractIntegratedException, SQLException {

		String sql = "SELECT FID, FRESOURCEID, FTYPE, FDBTYPE, FDBNAME, FTABLENAME, FCREATETIME, FMODIFIEDTIME FROM "
				+ "T_ABI_DATA_TABLE_FILE WHERE FRESOURCEID = ?";

		return this.dbExecutor.query(sql, new Object[] { tableId }, new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> result = new ArrayList<>();
				if (rs.next()) {
					result.add(rs.getString("FTABLENAME"));
					result.add(rs.getString("FDBNAME"));
				}
				return result;
			}
		});

	}

	/**
	 * Joins the table's content chunks in FCONTENTINDEX order, as the model loaders do, and passes
	 * null to parseByteToInputStream when no non-empty chunk exists.
	 */
	@Override
	public InputStream loadDataTableStream(final String tableId) throws AbstractIntegratedException, SQLException {
		byte[] content = this.dbExecutor
				.query("SELECT FCONTENT FROM T_ABI_DATA_TABLE WHERE FTABLEID = ? ORDER BY FCONTENTINDEX ASC",
						new Object[] { tableId }, new ResultHandler<byte[]>() {
							@Override
							public byte[] handle(ResultSet rs)
									throws SQLException {
								ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
								while (rs.next()) {
									try {
										byte[] bytes = rs.getBytes("FCONTENT");
										outputStream.write(bytes);
									} catch (IOException e) {
										LogUtil.error(e.getMessage(), e);
									}
								}
								return outputStream.size() > 0 ? outputStream.toByteArray() : null;
							}
						});
		return BoxUtil.parseByteToInputStream(content);
	}
}
