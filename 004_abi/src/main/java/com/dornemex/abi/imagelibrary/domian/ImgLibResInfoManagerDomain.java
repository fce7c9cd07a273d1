/*
 * Contributes the image library's part to file-usage listings. Two builders each append one SELECT
 * over file resources of type IMAGELIBRARY, left-joined to the image and category tables, and push
 * bind values into the caller's list in the same order as the placeholders. handleConcatInfo then
 * turns a result's joined path text into display fields, looking up the image and its category
 * through a lazily created ImageLibraryDao to build a labelled full category path.
 */
package com.dornemex.abi.imagelibrary.domian;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.imagelibrary.dao.ImageLibraryDao;
import com.dornemex.abi.imagelibrary.model.ImageCategory;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.resource.domain.IResInfoManagerDomain;
import com.dornemex.abi.resource.exception.ResourceManagementException;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Date;
import java.util.List;

public class ImgLibResInfoManagerDomain implements IResInfoManagerDomain {

	private IDBExecutor dbExecutor;
	private UserContext userContext;
	/**
	 * Created on first use by getImageLibraryDao; read it only through that method.
	 */
	private ImageLibraryDao imageLibraryDao;

	public ImgLibResInfoManagerDomain(UserContext userContext, IDBExecutor dbExecutor,
			ITransactionManagement scopeOrTx) {
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
	}

	/**
	 * Builds the DAO on the shared dbExecutor the first time it is called and returns that same
	 * instance afterwards.
	 */
	private ImageLibraryDao getImageLibraryDao() {
		if (imageLibraryDao == null) {
			imageLibraryDao = new ImageLibraryDao(dbExecutor);
		}
		return imageLibraryDao;
	}

	@Override
	public void buildFileUsageQuerySQL(String spaceId, ResourceFromType resourceFromType, String searchParam,
			List<String> buildUnionQuerySql, List<String> searchInfoList) {
		// A null type means no type filter, so this branch runs for null as well as for
		// IMAGELIBRARY; any other type adds no SQL and no parameters.
		if (!((resourceFromType == null) || (resourceFromType == ResourceFromType.IMAGELIBRARY))) {
			return;
		}
		StringBuilder querySQL = new StringBuilder();
		querySQL.append(
				"SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ");
		// Joins image id, category name and category id with slashes; ISNULL turns a missing
		// left-join row into an empty part, so a resource whose image row is gone yields '//'.
		querySQL.append(" TO_CHAR(ISNULL(II.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(IC.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(IC.FID,'')) AS FROMPATH ");
		querySQL.append(
				" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR WHERE FR.FSPACEID = ? ");
		// First bind value, for the FSPACEID placeholder.
		searchInfoList.add(spaceId);

		// The subquery's closing text is kept apart so the optional name filter can be appended
		// first, landing inside the subquery's WHERE before its closing parenthesis.
		StringBuilder builderOfEnd = new StringBuilder();
		builderOfEnd.append(" AND FR.FFROMTYPE='IMAGELIBRARY' ) FR ");
		builderOfEnd.append(" LEFT JOIN T_ABI_IMGLIB_IMG_INFO II ON FR.FFROMID=II.FID ");
		builderOfEnd.append(" LEFT JOIN T_ABI_IMGLIB_CATEGORY IC ON II.FCATEGORYID=IC.FID ");
		if (StringUtils.isNotBlank(searchParam)) {
			querySQL.append(" AND (UPPER(FR.FDISPLAYNAME) LIKE ?)");
			// Case-insensitive substring match: a search for 'logo' binds '%LOGO%' against the
			// upper-cased display name, and it is added after spaceId to match placeholder order.
			searchInfoList.add("%" + searchParam.toUpperCase() + "%");
		}

		querySQL.append(builderOfEnd);

		buildUnionQuerySql.add(querySQL.toString());
	}

	@Override
	public void buildFileUsageQuerySQLByIds(List<String> spaceIds, ResourceFromType resourceFromType, String searchParam,
			List<String> buildUnionQuerySql, List<String> searchInfoList) {
		// Same type rule as buildFileUsageQuerySQL.
		if (!((resourceFromType == null) || (resourceFromType == ResourceFromType.IMAGELIBRARY))) {
			return;
		}
		StringBuilder querySQL = new StringBuilder();
		querySQL.append(
				"SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, ");
		querySQL.append(" TO_CHAR(ISNULL(II.FID,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(IC.FNAME,'')) || TO_CHAR('/') || TO_CHAR(ISNULL(IC.FID,'')) AS FROMPATH ");
		querySQL.append(
				" FROM (SELECT FR.FFROMID, FR.FSPACEID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR WHERE FR.FSPACEID IN ");
		// The IN list is sized from spaceIds, and the ids are added next in the same order so each
		// binds to its own placeholder.
		querySQL.append(SqlUtil.appendInCondition("", spaceIds.size()));
		searchInfoList.addAll(spaceIds);

		StringBuilder builderOfEnd = new StringBuilder();
		builderOfEnd.append(" AND FR.FFROMTYPE='IMAGELIBRARY' ) FR ");
		builderOfEnd.append(" LEFT JOIN T_ABI_IMGLIB_IMG_INFO II ON FR.FFROMID=II.FID ");
		builderOfEnd.append(" LEFT JOIN T_ABI_IMGLIB_CATEGORY IC ON II.FCATEGORYID=IC.FID ");
		// Added after the space ids, so its bind value follows them in searchInfoList.
		if (StringUtils.isNotBlank(searchParam)) {
			querySQL.append(" AND (UPPER(FR.FDISPLAYNAME) LIKE ?)");
			searchInfoList.add("%" + searchParam.toUpperCase() + "%");
		}

		querySQL.append(builderOfEnd);

		buildUnionQuerySql.add(querySQL.toString());
	}

	@Override
	public void buildScheduleRecordQuerySQL(String spaceId, List<String> buildUnionQuerySql, List<Object> searchInfoList) {
	}

	@Override
	public void processAllScheduleExecuteListQuerySQL(List<String> executeSql, List<Object> searchInfoList,
			String currentResourceId, String searchParam, Integer currentStatus, Integer currentScheduleType,
			Long startDateTimeStamp, Long endDateTimeStamp) {

	}

	@Override
	public void processAllScheduleExecuteListQuerySQLByIds(List<String> executeSql, List<Object> searchInfoList,
			List<String> currentResourceIdStr, String searchParam, Integer currentStatus, Integer currentScheduleType,
			Long startDateTimeStamp, Long endDateTimeStamp) {

	}

	/**
	 * Splits the joined text into positions: 0 is used as the image id, 1 as the initial path
	 * name, 2 as the path.
	 */
	@Override
	public void handleConcatInfo(FileResourceVO fileResourceVO) {
		String concatInfo = fileResourceVO.getConcatInfo();
		int imageIdIndex = 0;
		int imageGroupNameIndex = 1;
		int imageCategoryIdIndex = 2;
		String[] infos = StringUtils.splitConcatInfos(concatInfo);
		// Raw values are set first, so if a lookup below fails the name taken from the split text
		// stays in place.
		fileResourceVO.setFromPathName(infos[imageGroupNameIndex]);
		fileResourceVO.setFromPath(infos[imageCategoryIdIndex]);
		// A blank image id marks the source as missing and skips every lookup.
		fileResourceVO.setSourceExist(StringUtils.isNotBlank(infos[imageIdIndex]));
		if (StringUtils.isNotBlank(infos[imageIdIndex])) {
			try {
				ImageModel imageModel = getImageLibraryDao().getImageById(infos[imageIdIndex]);
				// The category's full name is fetched first; a label prefix is then added
				// according to the category's flags.
				String fullCategoryName = getImageLibraryDao().getFullCategoryNameById(imageModel.getCategoryId());

				ImageCategory category = getImageLibraryDao().getCategoryByFid(imageModel.getCategoryId());
				// Preset categories get one label; the others get two, ownership then origin. For
				// example, a public, non-gallery category whose full name is 'A/B' becomes
				// '<common label>/<uploaded label>/A/B'.
				if (category.isPreset()) {
					fullCategoryName = Messages.getMLS("preset", "\u9884\u7f6e", Messages.ProjectName.ABI_THEME) + "/"
							+ fullCategoryName;
				} else {
					String prefix0;
					if (category.isPublic()) {
						prefix0 = Messages.getMLS("common", "\u516c\u5171", Messages.ProjectName.ABI_THEME);
					} else {
						prefix0 = Messages.getMLS("personal", "\u4e2a\u4eba", Messages.ProjectName.ABI_THEME);
					}

					String prefix1;
					if (category.isGallery()) {
						prefix1 = Messages.getMLS("downloaded", "\u6765\u81ea\u4e91\u7d20\u6750",
								Messages.ProjectName.ABI_THEME);
					} else {
						prefix1 = Messages.getMLS("uploadedByUsers", "\u4e0a\u4f20\u7684\u56fe\u7247",
								Messages.ProjectName.ABI_THEME);
					}
					fullCategoryName = prefix0 + "/" + prefix1 + "/" + fullCategoryName;
				}
				fileResourceVO.setFromPathName(fullCategoryName);
			} catch (Exception e) {
				LogUtil.error("search full path error", e);
			}
		}

	}

	@Override
	public List<ScheduleExecuteVO> findScheduleExecuteListByUserId(Date dateMin, Date dateMax)
			throws AbstractIntegratedException, ResourceManagementException {
		return null;
	}

}
