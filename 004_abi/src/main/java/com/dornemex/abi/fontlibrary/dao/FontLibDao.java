/*
 * Stores and queries fonts, their resource rows, uploaded-file details and generated CSS/JS
 * content through the injected IDBExecutor, and maps result sets into FontPo, FontVo,
 * FontResourcePo, ImExportFontEntity and UploadFileInfo objects. Font rows in T_ABI_FONT_LIB link
 * to T_ABI_FONT_RESOURCE rows by FFONTID, and file names and sizes are joined in from
 * T_ABI_FILE_RESOURCE. Generated content is kept per account in T_ABI_CONFIG. The UserContext
 * drives several queries: when the current user id equals IntegratedHelper.getPresetUserId(),
 * path-type filters, name checks and code lookups are narrowed to preset rows. IN lists come from
 * createMultiplePlaceholders and LIKE patterns from createFuzzySearchPlaceholders, so every
 * parameter array must follow the placeholder order those helpers produce.
 */
package com.dornemex.abi.fontlibrary.dao;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.model.DynamicFileTypeEnum;
import com.dornemex.abi.fontlibrary.model.FontPathTypeEnum;
import com.dornemex.abi.fontlibrary.model.FontPo;
import com.dornemex.abi.fontlibrary.model.FontResourcePo;
import com.dornemex.abi.fontlibrary.model.FontVo;
import com.dornemex.abi.fontlibrary.model.ImExportFontEntity;
import com.dornemex.abi.fontlibrary.model.UploadFileInfo;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.SqlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 字体库数据访问层
 * 
 */
public class FontLibDao {

	/**
	 * Runs every statement in this class, and also wraps byte content as a binary parameter for
	 * T_ABI_CONFIG.
	 */
	private IDBExecutor dbExecutor;

	/**
	 * Supplies the current user id, which is compared with the preset user id to choose
	 * preset-only filters, and the account id that keys generated content.
	 */
	private UserContext userContext;

	/**
	 * Both collaborators are stored as given and are not checked for null, so a null executor
	 * fails at the first query.
	 */
	public FontLibDao(IDBExecutor dbExecutor, UserContext userContext) {
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
	}

	/**
	 * 保存字体基本信息
	 * 
	 * @param fontPo
	 *            字体内存实体实例
	 * @throws SQLException
	 *             SQLException
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 */
	public void saveFontBasicInfo(FontPo fontPo)
	        throws SQLException,
	            AbstractIntegratedException {
		// The index fills the seven placeholders in column order: FID, FCODE, FDISPLAYNAME,
		// FCREATORID, FMODIFIERID, FCREATETIME, FMODIFYTIME. The last slot is written without
		// incrementing, so adding a column means growing the array and the SQL together.
		int index = 0;
		Object[] params = new Object[7];
		params[index++] = fontPo.getId();
		params[index++] = fontPo.getCode();
		params[index++] = fontPo.getDisplayName();
		params[index++] = fontPo.getCreatorId();
		params[index++] = fontPo.getModifierId();
		params[index++] = fontPo.getCreateTime();
		params[index] = fontPo.getModifyTime();

		// The id and both timestamps come from the caller's FontPo and nothing is generated here,
		// so the caller must fill them before saving.
		dbExecutor.execute(
		        "INSERT INTO T_ABI_FONT_LIB (FID, FCODE, FDISPLAYNAME, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFYTIME) VALUES (?,?,?,?,?,?,?)",
		        params);
	}

	/**
	 * 批量保存字体资源
	 * 
	 * @param resourcePoList
	 *            字体资源存储实体实例列表
	 * @throws SQLException
	 *             SQLException
	 */
	public void batchAddFontResource(List<FontResourcePo> resourcePoList)
	        throws SQLException {
		// One inner list per resource, each holding five values in the column order of the INSERT
		// below.
		List<List<Object>> params = new LinkedList<List<Object>>();
		for (FontResourcePo resourcePo : resourcePoList) {
			List<Object> objects = new ArrayList<Object>(5);

			objects.add(resourcePo.getId());
			objects.add(resourcePo.getFontId());
			objects.add(resourcePo.getPath());
			objects.add(resourcePo.getOrder());
			objects.add(resourcePo.getPathType());

			params.add(objects);
		}

		// Rows are sent in batches of at most 1000. An empty input list reaches the executor as an
		// empty parameter list.
		dbExecutor.executeBatchInsert(
		        "INSERT INTO T_ABI_FONT_RESOURCE (FID, FFONTID, FPATH, FORDER, FPATHTYPE) VALUES (?,?,?,?,?)",
		        params, 1000);
	}

	/**
	 * 根据字体名称模糊查询符合条件的字体Id
	 * 
	 * @param searchContent
	 *            对应字体代码或字体显示名
	 * @return 符合条件的指定名称的字体Id列表
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<String> loadFontLibIds(String searchContent)
	        throws AbstractIntegratedException,
	            SQLException {
		// Null and empty search text are treated the same way and match every font.
		if (searchContent != null && searchContent.length() > 0) {
			// The pattern is uppercased to pair with UPPER() on both columns, which makes the
			// match case-insensitive. "%%" works as two adjacent wildcards, so "ab" becomes
			// "%%AB%%" and matches any value containing AB. Unlike createFuzzySearchPlaceholders,
			// this path does not escape % or _ in the input.
			searchContent = "%%" + searchContent.toUpperCase() + "%%";
		} else
			searchContent = "%%%%";
		// The same pattern is bound to both placeholders, so a font is returned when either its
		// code or its display name matches.
		return dbExecutor.query(
		        "SELECT FID FROM T_ABI_FONT_LIB WHERE UPPER(FCODE) LIKE ? OR UPPER(FDISPLAYNAME) LIKE ?",
		        new Object[]{
		            searchContent, searchContent}, new ResultHandler<List<String>>() {

			        @Override
			        public List<String> handle(ResultSet rs)
			                throws SQLException {
				        List<String> ids = new LinkedList<String>();
				        while (rs.next()) {
					        ids.add(rs.getString("FID"));
				        }
				        return ids;
			        }
		        });
	}

	/**
	 * 获得字体的基本信息和资源文件
	 * 
	 * @param id
	 *            字体Id
	 * @return 字体值对象
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public FontVo loadFont(String id)
	        throws AbstractIntegratedException,
	            SQLException {
		// The subquery first selects the single font row, which is then left-joined to its
		// resources and their uploaded files. One row comes back per resource, and a font without
		// resources still yields one row whose resource columns are null.
		return dbExecutor.query(
		        "SELECT FL.FID, FL.FCODE, FL.FDISPLAYNAME, FL.FCREATORID, FR.FID AS FRESOURCEID, FR.FFONTID, "
		                + "FR.FPATH, FR.FPATHTYPE, FR.FORDER, QFR.FDISPLAYNAME AS FFILEDISPLAYNAME, QFR.FFILESIZE FROM "
		                + "(SELECT FID, FCODE, FDISPLAYNAME, FCREATORID FROM T_ABI_FONT_LIB WHERE FID = ?) FL "
		                + "LEFT JOIN T_ABI_FONT_RESOURCE FR ON FL.FID = FR.FFONTID "
		                + "LEFT JOIN T_ABI_FILE_RESOURCE QFR ON QFR.FFILENAME = FR.FPATH",
		        new Object[]{
		        	id
		        }, new ResultHandler<FontVo>() {
			        @Override
			        public FontVo handle(ResultSet rs)
			                throws SQLException {
				        // If there is no row, no font has that id, and this is reported as null
				        // rather than as an empty FontVo.
				        if (!rs.next())
					        return null;

				        FontVo fontVo = new FontVo();
				        // Font-level columns repeat on every joined row, so they are read only
				        // from the first one.
				        String creatorId = rs.getString("FCREATORID");

				        fontVo.setId(rs.getString("FID"));
				        fontVo.setCode(rs.getString("FCODE"));
				        fontVo.setDisplayName(rs.getString("FDISPLAYNAME"));
				        // A font counts as preset when its creator is the preset user; a null
				        // creator id gives false.
				        fontVo.setPreset(IntegratedHelper.getPresetUserId().equals(creatorId));
				        // The rs.next() above has already moved onto the first row, so its
				        // resource is added here before the loop, and the loop then adds every
				        // remaining row.
				        fontVo.addFontResource(getFontResourcePoFromResultSet(rs));
				        while (rs.next()) {
					        fontVo.addFontResource(getFontResourcePoFromResultSet(rs));
				        }

				        return fontVo;
			        }
		        });
	}

	/**
	 * Maps the current row's resource columns. It reads the FRESOURCEID alias so the resource id
	 * is not mixed up with the font's FID. Columns left null by the left joins come back as null,
	 * except FORDER, which getInt reads as 0.
	 */
	private FontResourcePo getFontResourcePoFromResultSet(ResultSet rs)
	        throws SQLException {
		FontResourcePo fontResourcePo = new FontResourcePo();
		fontResourcePo.setFontId(rs.getString("FFONTID"));
		fontResourcePo.setId(rs.getString("FRESOURCEID"));
		fontResourcePo.setPathType(rs.getString("FPATHTYPE"));
		fontResourcePo.setPath(rs.getString("FPATH"));
		fontResourcePo.setOrder(rs.getInt("FORDER"));
		fontResourcePo.setFileDisplayName(rs.getString("FFILEDISPLAYNAME"));
		fontResourcePo.setFileSize(rs.getString("FFILESIZE"));
		return fontResourcePo;
	}

	/**
	 * 获得所有字体
	 * 
	 * @return 字体值对象
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<FontVo> loadFontLib()
	        throws AbstractIntegratedException,
	            SQLException {
		// The inner join leaves out fonts that have no resource rows, and font ids are not
		// selected at all.
		return dbExecutor.query("SELECT FL.FCODE, FL.FDISPLAYNAME, FR.FPATH, FR.FPATHTYPE, "
		        + "FR.FORDER FROM T_ABI_FONT_LIB FL "
		        + "INNER JOIN T_ABI_FONT_RESOURCE FR ON FL.FID = FR.FFONTID ",
		        new Object[]{}, new ResultHandler<List<FontVo>>() {
			        @Override
			        public List<FontVo> handle(ResultSet rs)
			                throws SQLException {
				        // Rows are grouped by FCODE. The first row for a code creates the FontVo
				        // with its display name, and every row adds one resource, so two fonts
				        // sharing a code would be merged into one entry.
				        Map<String, FontVo> map = new HashMap<String, FontVo>();
				        while (rs.next()) {
					        String code = rs.getString("FCODE");
					        FontVo fontVo = map.get(code);
					        if (null == fontVo) {
						        fontVo = new FontVo();
						        map.put(code, fontVo);
						        fontVo.setCode(code);
						        fontVo.setDisplayName(rs.getString("FDISPLAYNAME"));
					        }
					        FontResourcePo fontResourcePo = new FontResourcePo();
					        fontResourcePo.setPath(rs.getString("FPATH"));
					        fontResourcePo.setPathType(rs.getString("FPATHTYPE"));
					        fontResourcePo.setOrder(rs.getInt("FORDER"));
					        fontVo.addFontResource(fontResourcePo);
				        }

				        // The list follows HashMap iteration order, so the fonts come back in no
				        // defined order.
				        return new LinkedList<FontVo>(map.values());
			        }
		        });
	}

	/**
	 * 动态生成的文件是否存在
	 * 
	 * @return true为存在 false为不存在
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	private boolean isDynamicFileExist(String fileKey)
	        throws AbstractIntegratedException,
	            SQLException {
		// Counts the config rows with the given key; updateDynamicGenerateContent uses the result
		// to choose between UPDATE and INSERT.
		return dbExecutor.query(
		        "SELECT COUNT(1) AS DYNAMICFILECOUNT FROM T_ABI_CONFIG WHERE FKEY = ?",
		        new Object[]{
		            fileKey}, new ResultHandler<Boolean>() {
			        @Override
			        public Boolean handle(ResultSet rs)
			                throws SQLException {
				        // COUNT returns one row, so rs.next() only guards the read, and any count
				        // above zero means the key exists.
				        return rs.next() && rs.getInt("DYNAMICFILECOUNT") > 0;
			        }
		        });
	}

	/**
	 * 加载给定字体Id的字体资源列表
	 * 
	 * @param fontId
	 *            字体Id
	 * @return 字体资源POJO对象
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<FontResourcePo> loadFontResources(final String fontId)
	        throws AbstractIntegratedException,
	            SQLException {
		// Unlike loadFont, this joins file details where FFROMID matches the resource id, not
		// where the file name matches FPATH. Resources with no matching file row still appear.
		return dbExecutor.query("SELECT FR.FID, FR.FPATH, FR.FORDER, "
		        + "FR.FPATHTYPE, TQFR.FFILESIZE, TQFR.FDISPLAYNAME FROM "
		        + "T_ABI_FONT_RESOURCE FR LEFT JOIN T_ABI_FILE_RESOURCE TQFR "
		        + "ON TQFR.FFROMID = FR.FID WHERE FFONTID = ?",
		        new Object[]{
		        	fontId
		        }, new ResultHandler<List<FontResourcePo>>() {
			        @Override
			        public List<FontResourcePo> handle(ResultSet rs)
			                throws SQLException {
				        List<FontResourcePo> fontResourcePos = new LinkedList<FontResourcePo>();
				        while (rs.next()) {
					        FontResourcePo fontResourcePo = new FontResourcePo();
					        String id = rs.getString("FID");
					        fontResourcePo.setId(id);
					        // The font id is copied from the argument rather than read from the
					        // row.
					        fontResourcePo.setFontId(fontId);
					        fontResourcePo.setPathType(rs.getString("FPATHTYPE"));
					        fontResourcePo.setPath(rs.getString("FPATH"));
					        fontResourcePo.setOrder(rs.getInt("FORDER"));
					        // When no file row was joined, getLong returns 0, so such a resource
					        // reports a size of 0.
					        fontResourcePo.setFileSize(rs.getLong("FFILESIZE"));
					        fontResourcePo.setFileDisplayName(rs.getString("FDISPLAYNAME"));
					        fontResourcePos.add(fontResourcePo);
				        }
				        return fontResourcePos;
			        }
		        });
	}

	/**
	 * 删除指定字体的资源表记录
	 * 
	 * @param id
	 *            字体Id
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public void deleteFontResourcesByFontId(String id)
	        throws AbstractIntegratedException,
	            SQLException {
		// Removes only the resource rows; the font row in T_ABI_FONT_LIB stays.
		dbExecutor.execute("DELETE FROM T_ABI_FONT_RESOURCE WHERE FFONTID = ?", new Object[]{id});
	}

	/**
	 * 修改字体代码 字体显示名 修改人 修改时间
	 * 
	 * @param fontId
	 *            字体Id
	 * @param name
	 *            新的字体名称
	 * @param displayName
	 *            新的字体显示名
	 * @param modifierId
	 *            修改人Id
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public void updateFontInfo(String fontId,
	        String name,
	        String displayName,
	        String modifierId)
	        throws AbstractIntegratedException,
	            SQLException {
		// Parameters follow the SET list and then the WHERE clause: code, display name, modifier,
		// time, id.
		int index = 0;
		Object[] params = new Object[5];
		params[index++] = name;
		params[index++] = displayName;
		params[index++] = modifierId;
		// The modify time is taken from the application clock at call time, not from the database.
		params[index++] = new Date();
		params[index++] = fontId;
		dbExecutor.execute(
		        "UPDATE T_ABI_FONT_LIB FL SET FCODE = ?, FDISPLAYNAME = ?, FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID = ?",
		        params);
	}

	/**
	 * 使用字体Id列表批量获取字体对应的上传文件名
	 * 
	 * @param fontIds
	 *            字体ID列表
	 * @return 字体的上传文件名
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<String> loadUploadFileNameByFontIds(List<String> fontIds)
	        throws AbstractIntegratedException,
	            SQLException {
		// An empty id list returns an empty list without running a query, because
		// createMultiplePlaceholders(0) does not produce a usable IN list.
		int size = fontIds.size();
		if (size > 0) {
			String sql = "SELECT FPATH FROM T_ABI_FONT_RESOURCE WHERE FPATHTYPE = ? AND FFONTID IN "
			        + createMultiplePlaceholders(fontIds.size());
			List<Object> params = new LinkedList<Object>();
			// Only resources of the current user's path type are returned: the PRESET index for
			// the preset user and the QING index for everyone else, bound as a decimal string. The
			// path type comes first and the font ids follow, matching the order in the SQL.
			params.add(String.valueOf(getPathType()));
			params.addAll(fontIds);
			return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<String>>() {

				@Override
				public List<String> handle(ResultSet rs)
				        throws SQLException {
					// Paths are collected in row order, one entry per matching resource row.
					List<String> paths = new ArrayList<String>(16);
					while (rs.next()) {
						paths.add(rs.getString("FPATH"));
					}

					return paths;
				}
			});
		} else
			return Collections.emptyList();
	}

	/**
	 * Chooses the resource path type by role: the preset user maps to FontPathTypeEnum.PRESET and
	 * every other user to FontPathTypeEnum.QING. Callers turn the index into a string before
	 * binding it.
	 */
	private int getPathType() {
		boolean isPresetUser = IntegratedHelper.getPresetUserId().equals(userContext.getUserId());
		return isPresetUser ? FontPathTypeEnum.PRESET.getIndex() : FontPathTypeEnum.QING.getIndex();
	}

	/**
	 * 使用字体Id获取字体对应的上传文件名
	 * 
	 * @param fontId
	 *            字体ID
	 * @return 字体的上传文件名
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<String> loadUploadFileNameByFontId(String fontId)
	        throws AbstractIntegratedException,
	            SQLException {
		// Single-id form of loadUploadFileNameByFontIds, with the same path-type filter from
		// getPathType.
		String sql = "SELECT FPATH FROM T_ABI_FONT_RESOURCE WHERE FPATHTYPE = ? AND FFONTID = ?";
		Object[] params = new Object[2];
		params[0] = String.valueOf(getPathType());
		params[1] = fontId;
		return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs)
			        throws SQLException {
				List<String> paths = new ArrayList<String>(16);
				while (rs.next()) {
					paths.add(rs.getString("FPATH"));
				}

				return paths;
			}
		});

	}

	/**
	 * 获得所有预置字体ID
	 * 
	 * @return 预置字体的ID列表
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<String> loadAllPresetFontId()
	        throws AbstractIntegratedException,
	            SQLException {
		// Preset fonts are recognised only by a creator id equal to the preset user id.
		return dbExecutor.query("SELECT FID FROM T_ABI_FONT_LIB WHERE FCREATORID = ?",
		        new Object[]{
		            IntegratedHelper.getPresetUserId()}, new ResultHandler<List<String>>() {
			        @Override
			        public List<String> handle(ResultSet rs)
			                throws SQLException {
				        List<String> presetIds = new LinkedList<String>();
				        while (rs.next()) {
					        presetIds.add(rs.getString("FID"));
				        }

				        return presetIds;
			        }
		        });
	}

	/**
	 * 批量删除字体记录
	 * 
	 * @param fontIds
	 *            字体ID列表
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public void batchRemoveFonts(List<String> fontIds)
	        throws AbstractIntegratedException,
	            SQLException {
		// An empty list does nothing, which also keeps createMultiplePlaceholders from being
		// called with 0.
		int size = fontIds.size();
		if (size > 0) {
			// Both deletes filter on the same ids, so they share one placeholder list and one
			// parameter array.
			String placeholders = createMultiplePlaceholders(size);
			String sqlOfRemoveFontLibs = "DELETE FROM T_ABI_FONT_LIB WHERE FID IN " + placeholders;
			String sqlOfRemoveFontResources = "DELETE FROM T_ABI_FONT_RESOURCE WHERE FFONTID IN "
			        + placeholders;
			Object[] params = new Object[size];
			for (int i = 0; i < size; i++) {
				params[i] = fontIds.get(i);
			}
			// The two deletes are separate statements: font rows go first, then their resource
			// rows.
			dbExecutor.execute(sqlOfRemoveFontLibs, params);
			dbExecutor.execute(sqlOfRemoveFontResources, params);
		}
	}

	/**
	 * 根据字体Id删除给定的字体记录和字体资源记录
	 * 
	 * @param fontId
	 *            字体ID
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public void removeFont(String fontId)
	        throws AbstractIntegratedException,
	            SQLException {
		// Deletes the font row first and then its resource rows, binding the same single id to
		// both statements.
		String removeFontSql = "DELETE FROM T_ABI_FONT_LIB WHERE FID = ?";
		String removeFontResourceSql = "DELETE FROM T_ABI_FONT_RESOURCE WHERE FFONTID = ?";
		Object[] params = new Object[]{fontId};
		dbExecutor.execute(removeFontSql, params);
		dbExecutor.execute(removeFontResourceSql, params);
	}

	/**
	 * 根据字体名称列表批量获得预置字体ID列表
	 * 
	 * @param fontCodes
	 *            字体名称列表
	 * @return 字体ID列表
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<String> batchLoadPresetFontIds(List<String> fontCodes)
	        throws AbstractIntegratedException,
	            SQLException {
		// The #1 marker is replaced by an IN list sized to fontCodes; for example, three codes
		// give "FCODE IN (?,?,?)".
		String sql = "SELECT FID FROM T_ABI_FONT_LIB WHERE FCREATORID = ? AND FCODE IN #1";
		sql = sql.replace("#1", createMultiplePlaceholders(fontCodes.size()));
		List<Object> params = new ArrayList<Object>(16);
		// The preset user id must come first to match FCREATORID = ?, followed by the codes in
		// list order.
		params.add(IntegratedHelper.getPresetUserId());
		params.addAll(fontCodes);

		return dbExecutor.query(sql,
		        params.toArray(), new ResultHandler<List<String>>() {
			        @Override
			        public List<String> handle(ResultSet rs)
			                throws SQLException {
				        List<String> fontIds = new ArrayList<String>(16);
				        while (rs.next()) {
					        String fontId = rs.getString("FID");
					        fontIds.add(fontId);
				        }
				        return fontIds;
			        }
		        });
	}

	/**
	 * Builds a parenthesised list of size comma-separated question marks. Each pass appends "?,",
	 * then the trailing character is deleted and ")" is added. For size 3: "(?,?,?," becomes
	 * "(?,?,?" and then "(?,?,?)". For size 0 there is no comma, so the "(" is deleted instead and
	 * the result is just ")", which is why callers check for an empty list first.
	 */
	private String createMultiplePlaceholders(int size) {
		StringBuilder str = new StringBuilder("(");
		while (size-- > 0) {
			str.append("?,");
		}
		str.deleteCharAt(str.length() - 1);
		str.append(")");
		return str.toString();
	}

	/**
	 * 根据字体名称模糊查询获得所有自定义字体总条数
	 * 
	 * @param searchContent
	 *            字体名称
	 * @return 自定义字体总条数
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public int getFontTotalRows(String searchContent)
	        throws AbstractIntegratedException,
	            SQLException {
		// The escaped, uppercased pattern is built once and bound to both LIKE placeholders; no
		// creator filter is applied, so every font is counted.
		String fuzzySearchContent = createFuzzySearchPlaceholders(searchContent);
		Object[] params = new Object[2];
		Arrays.fill(params, fuzzySearchContent);
		return dbExecutor.query(
		        "SELECT COUNT(1) AS FONTTOTALROW FROM T_ABI_FONT_LIB WHERE (UPPER(FCODE) LIKE ? "
		                + "ESCAPE '#') OR (UPPER(FDISPLAYNAME) LIKE ? ESCAPE '#')",
		        params, new ResultHandler<Integer>() {
			        @Override
			        public Integer handle(ResultSet rs)
			                throws SQLException {
				        // The 0 fallback applies only if no row comes back, since COUNT normally
				        // yields exactly one.
				        return rs.next() ? rs.getInt("FONTTOTALROW") : 0;
			        }
		        });
	}

	/**
	 * 根据字体名称模糊查询获得所有预置字体总条数
	 * 
	 * @param searchContent
	 *            字体名称
	 * @return 预置字体总条数
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public int getPresetFontTotalRows(String searchContent)
	        throws AbstractIntegratedException,
	            SQLException {
		// All three parameters start as the pattern, and the first is then replaced by the preset
		// user id, so the order matches FCREATORID = ? followed by the two LIKE placeholders.
		String fuzzySearchPlaceholders = createFuzzySearchPlaceholders(searchContent);
		Object[] params = new Object[3];
		Arrays.fill(params, fuzzySearchPlaceholders);
		params[0] = IntegratedHelper.getPresetUserId();
		return dbExecutor
		        .query(
		                "SELECT COUNT(1) AS PRESETFONTTOTALROW FROM T_ABI_FONT_LIB WHERE FCREATORID = ? AND ((UPPER(FCODE) LIKE ? "
		                        + "ESCAPE '#') OR (UPPER(FDISPLAYNAME) LIKE ? ESCAPE '#'))",
		                params, new ResultHandler<Integer>() {
			                @Override
			                public Integer handle(ResultSet rs)
			                        throws SQLException {
				                return rs.next() ? rs.getInt("PRESETFONTTOTALROW") : 0;
			                }
		                });
	}

	/**
	 * 返回一定范围的非预置字体信息
	 * 
	 * @param offset
	 *            偏移量
	 * @param pageSize
	 *            大小
	 * @param searchContent
	 *            字体名称
	 * @return 自定义字体的POJO对象
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<FontPo> loadAllNoPresetFonts(int offset, int pageSize, String searchContent)
	        throws AbstractIntegratedException,
	            SQLException {
		return loadFonts(false, offset, pageSize, searchContent);
	}

	/**
	 * 返回一定范围的预置字体信息
	 * 
	 * @param offset
	 *            偏移量
	 * @param pageSize
	 *            大小
	 * @param searchContent
	 *            字体名称
	 * @return 预置字体的POJO对象
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<FontPo> loadAllPresetFonts(int offset, int pageSize, String searchContent)
	        throws AbstractIntegratedException,
	            SQLException {
		return loadFonts(true, offset, pageSize, searchContent);
	}

	/**
	 * Shared query behind both paged loaders. With isPreset true it keeps fonts created by the
	 * preset user; otherwise it keeps fonts with any other creator. Rows with a NULL FCREATORID
	 * match neither, because a comparison with NULL is never true in SQL. Results are ordered with
	 * the most recently modified first.
	 */
	private List<FontPo> loadFonts(boolean isPreset,
	        int offset,
	        int pageSize,
	        String searchContent)
	        throws AbstractIntegratedException,
	            SQLException {
		String sql = isPreset
		        ? "SELECT TOP %s,%s FID, FCODE, FDISPLAYNAME, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFYTIME FROM "
		                + "T_ABI_FONT_LIB WHERE FCREATORID = ? AND ((UPPER(FCODE) LIKE ? ESCAPE '#') "
		                + "OR (UPPER(FDISPLAYNAME) LIKE ? ESCAPE '#')) ORDER BY FMODIFYTIME DESC"
		        : "SELECT TOP %s,%s FID, FCODE, FDISPLAYNAME, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFYTIME FROM "
		                + "T_ABI_FONT_LIB WHERE FCREATORID <> ? AND ((UPPER(FCODE) LIKE ? ESCAPE '#') "
		                + "OR (UPPER(FDISPLAYNAME) LIKE ? ESCAPE '#')) ORDER BY FMODIFYTIME DESC";
		
		// String.format fills the first %s with pageSize and the second with offset, so pageSize
		// 20 and offset 40 give "TOP 20,40". Only the two ints enter the SQL text this way; the
		// search text stays a bound parameter.
		sql = String.format(sql, pageSize, offset);
		String fuzzySearchPlaceholders = createFuzzySearchPlaceholders(searchContent);
		Object[] params = new Object[3];
		Arrays.fill(params, fuzzySearchPlaceholders);
		// Same parameter layout as getPresetFontTotalRows: the creator id first, then the pattern
		// twice.
		params[0] = IntegratedHelper.getPresetUserId();
		return dbExecutor.query(sql, params, new ResultHandler<List<FontPo>>() {
			@Override
			public List<FontPo> handle(ResultSet rs)
			        throws SQLException {
				List<FontPo> fontPos = new LinkedList<FontPo>();
				while (rs.next()) {
					FontPo fontPo = new FontPo();
					fontPo.setId(rs.getString("FID"));
					fontPo.setCode(rs.getString("FCODE"));
					fontPo.setDisplayName(rs.getString("FDISPLAYNAME"));
					fontPo.setCreatorId(rs.getString("FCREATORID"));
					fontPo.setModifierId(rs.getString("FMODIFIERID"));
					fontPo.setCreateTime(rs.getTimestamp("FCREATETIME"));
					fontPo.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
					// The timestamps are read a second time to fill preformatted display strings
					// next to the raw values.
					fontPo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
					fontPo.setModifyFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FMODIFYTIME")));
					fontPos.add(fontPo);
				}
				return fontPos;
			}
		});
	}

	/**
	 * Builds the LIKE pattern for the queries that declare ESCAPE '#'. The text is escaped by fix,
	 * uppercased to pair with UPPER() in the SQL, and wrapped in "%%". Null or empty input gives
	 * "%%%%", which matches every value, and "ab" gives "%%AB%%".
	 */
	private String createFuzzySearchPlaceholders(String searchContent) {
		String afterFixContent = fix(searchContent);
		String searchContentConvertIntoSql = "%%";
		if (afterFixContent.length() > 0) {
			searchContentConvertIntoSql += afterFixContent.toUpperCase();
		}
		searchContentConvertIntoSql += "%%";
		return searchContentConvertIntoSql;
	}

	/**
	 * Null becomes an empty string, and any other text goes through SqlUtil with '#' as the escape
	 * character, which must stay the same as the ESCAPE '#' clauses in the SQL.
	 */
	private String fix(String needFixStr) {
		return needFixStr == null ? "" : SqlUtil.escapeSpecialCharsForLikeStatement(needFixStr, "#");
	}

	/**
	 * 查询上传文件的详细信息
	 * 
	 * @param fileName
	 *            文件名
	 * @return 上传文件的详细信息
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public UploadFileInfo getFileInfo(String fileName)
	        throws AbstractIntegratedException,
	            SQLException {
		// Looks up a file by its stored name and reads at most the first matching row.
		return dbExecutor.query(
		        "SELECT FFILENAME, FDISPLAYNAME, FFILESIZE FROM T_ABI_FILE_RESOURCE WHERE FFILENAME = ?",
		        new Object[]{
		        	fileName
		        }, new ResultHandler<UploadFileInfo>() {
			        @Override
			        public UploadFileInfo handle(ResultSet rs)
			                throws SQLException {
				        // The object is created before checking for a row, so a missing file
				        // yields an empty UploadFileInfo rather than null.
				        UploadFileInfo uploadFileInfo = new UploadFileInfo();
				        if (rs.next()) {
					        uploadFileInfo.setFileName(rs.getString("FFILENAME"));
					        uploadFileInfo.setDisplayName(rs.getString("FDISPLAYNAME"));
					        // The size is read as an int here, while loadFontResources reads the
					        // same column as a long.
					        uploadFileInfo.setFileSize(rs.getInt("FFILESIZE"));
				        }
				        return uploadFileInfo;
			        }
		        });
	}

	/**
	 * 将js或css文件内容存到T_ABI_CONFIG中
	 * 
	 * @param fileTypeEnum
	 *            文件类型
	 * @param content
	 *            文件内容
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public void updateDynamicGenerateContent(DynamicFileTypeEnum fileTypeEnum, byte[] content)
	        throws AbstractIntegratedException,
	            SQLException {
		// The whole byte array is wrapped as one binary parameter; content must not be null,
		// because its length is read.
		Object contentObject = dbExecutor.createSqlParameterBytes(content, 0, content.length);
		// The config key combines the file type with the current account id, so each account keeps
		// its own CSS and JS entries.
		String fileKey = fileTypeEnum.getKey(userContext.getAccountId());
		// This updates only when a row already exists for this key. Otherwise it
		// inserts a new row for this key, with FALIAS and FKEY both set to the key.
		if (isDynamicFileExist(fileKey)) {
			// Update path: the new content is bound first, then the key for the WHERE clause.
			Object[] params = new Object[2];
			params[0] = contentObject;
			params[1] = fileKey;
			dbExecutor.execute("UPDATE T_ABI_CONFIG SET FVALUE = ? WHERE FKEY = ?", params);
		} else {
			Object[] params = new Object[4];
			// The inserted row gets a random UUID as its id.
			params[0] = UUID.randomUUID().toString();
			params[1] = fileKey;
			params[2] = fileKey;
			params[3] = contentObject;
			dbExecutor.execute("INSERT INTO T_ABI_CONFIG (FID, FALIAS, FKEY, FVALUE) VALUES (?,?,?,?)",
			        params);
		}
	}

	/**
	 * 获取存到T_ABI_CONFIG中的js,css两个文件
	 * 
	 * @return 以文件键为key、文件内容为值的映射
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public Map<String, byte[]> getDynamicFileContent()
	        throws AbstractIntegratedException,
	            SQLException {
		// Both keys are built from the current account, so only that account's entries can be
		// returned.
		final String accountId = userContext.getAccountId();
		return dbExecutor.query(
		        "SELECT FKEY, FVALUE FROM T_ABI_CONFIG WHERE FKEY IN (?, ?)",
		        new Object[]{
		            DynamicFileTypeEnum.CSS.getKey(accountId), DynamicFileTypeEnum.JS.getKey(accountId)},
		        new ResultHandler<Map<String, byte[]>>() {
			        @Override
			        public Map<String, byte[]> handle(ResultSet rs)
			                throws SQLException {
				        // There is one entry per stored key that was found. A key with no row is
				        // simply absent, so the map can hold zero, one or two entries.
				        Map<String, byte[]> result = new HashMap<String, byte[]>(16);
				        while (rs.next()) {
					        String fileType = rs.getString("FKEY");
					        byte[] content = rs.getBytes("FVALUE");
					        result.put(fileType, content);
				        }
				        return result;
			        }
		        });
	}

	/**
	 * 判断给定的字体ID是否存在
	 * 
	 * @param fontId
	 *            字体ID
	 * @return true：存在，false:不存在
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public boolean isFontExist(String fontId)
	        throws AbstractIntegratedException,
	            SQLException {
		// Returns true when at least one font row has this id.
		return dbExecutor.query("SELECT COUNT(1) AS FONTCOUNT FROM T_ABI_FONT_LIB WHERE FID = ?",
		        new Object[]{
		        	fontId
		        }, new ResultHandler<Boolean>() {
			        @Override
			        public Boolean handle(ResultSet rs)
			                throws SQLException {
				        return rs.next() && rs.getInt("FONTCOUNT") > 0;
			        }
		        });
	}

	/**
	 * 使用ID批量查询字体信息
	 * 
	 * @param fontIds
	 *            字体ID列表
	 * @return 要导出的字体信息列表
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */

	public List<ImExportFontEntity> loadFontVoByIds(List<String> fontIds)
	        throws AbstractIntegratedException,
	            SQLException {
		// The subquery left-joins each requested font to its resources, and the outer left join
		// adds the file display name and size where FPATH matches FFILENAME. The file name is
		// aliased FILEDISPLAYNAME so it does not clash with the font's FDISPLAYNAME.
		String sql = "SELECT FA.FID, FA.FCODE, FA.FDISPLAYNAME, FA.FPATH, FA.FORDER, FA.FPATHTYPE, FB.FDISPLAYNAME AS FILEDISPLAYNAME, FB.FFILESIZE "
		        + "FROM "
		        + "(SELECT FL.FID, FCODE, FDISPLAYNAME, FPATH, FPATHTYPE, FORDER  FROM T_ABI_FONT_LIB FL "
		        + "LEFT JOIN T_ABI_FONT_RESOURCE ON FL.FID = FFONTID WHERE FL.FID IN #1) FA "
		        + "LEFT JOIN T_ABI_FILE_RESOURCE FB ON FA.FPATH = FB.FFILENAME";
		// An empty id list skips the query, because the IN list needs at least one placeholder.
		int size = fontIds.size();
		if (size > 0) {
			sql = sql.replace("#1", createMultiplePlaceholders(size));
			List<String> params = new ArrayList<String>(size);
			params.addAll(fontIds);
			return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<ImExportFontEntity>>() {

				@Override
				public List<ImExportFontEntity> handle(ResultSet rs)
				        throws SQLException {

					// Rows are grouped by font id: getFontFromMap returns the entity for the row's
					// FID, creating it the first time, and bindResourceInFont then adds the row's
					// resource if it has one.
					Map<String, ImExportFontEntity> fontEntityMap = new HashMap<String, ImExportFontEntity>();
					while (rs.next()) {
						ImExportFontEntity fontEntity = getFontFromMap(rs, fontEntityMap);
						bindResourceInFont(rs, fontEntity);
					}
					// The list follows HashMap iteration order, not the order of fontIds.
					return new ArrayList<ImExportFontEntity>(fontEntityMap.values());
				}
			});
		} else
			return Collections.emptyList();
	}

	/**
	 * Turns the current joined row into a resource of the given font. FPATHTYPE is read as text
	 * and parsed to an int, so a non-numeric value throws NumberFormatException.
	 */
	private void bindResourceInFont(ResultSet rs, ImExportFontEntity fontEntity)
	        throws SQLException {
		String path = rs.getString("FPATH");
		int order = rs.getInt("FORDER");
		String pathType = rs.getString("FPATHTYPE");
		// A font without resource rows keeps its entity but gets no resource.
		if (pathType == null)
			return;
		String fileDisplayName = rs.getString("FILEDISPLAYNAME");
		// getLong gives 0 when no file row matched the path.
		long fileSize = rs.getLong("FFILESIZE");
		FontResourcePo fontResourcePo = new FontResourcePo();
		fontResourcePo.setPath(path);
		fontResourcePo.setOrder(order);
		fontResourcePo.setPathType(Integer.parseInt(pathType));
		fontResourcePo.setFileDisplayName(fileDisplayName);
		fontResourcePo.setFileSize(fileSize);
		fontEntity.addFontResource(fontResourcePo);
	}

	/**
	 * Returns the entity for the row's FID, creating it from the row's code and display name the
	 * first time that id appears; later rows for the same font reuse it.
	 */
	private ImExportFontEntity getFontFromMap(ResultSet rs,
	        Map<String, ImExportFontEntity> fontVoMap)
	        throws SQLException {
		String fid = rs.getString("FID");
		ImExportFontEntity fontEntity = fontVoMap.get(fid);
		if (fontEntity == null) {
			fontEntity = new ImExportFontEntity();
			fontEntity.setId(fid);
			fontEntity.setCode(rs.getString("FCODE"));
			fontEntity.setDisplayName(rs.getString("FDISPLAYNAME"));
			fontVoMap.put(fid, fontEntity);
		}
		return fontEntity;
	}

	/**
	 * 过滤重复的字体名称，批量返回重复的名称列表
	 * 
	 * @param codes
	 *            待判定是否重复的字体名称
	 * @return 重复的字体名称列表
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public List<String> filterOutDuplicatedCode(List<String> codes)
	        throws AbstractIntegratedException,
	            SQLException {
		// #1 becomes an optional creator filter and #2 the IN list; buildSqlAndParams fills both
		// together with the matching parameters.
		String sql = "SELECT FCODE FROM T_ABI_FONT_LIB WHERE #1 FCODE IN #2";
		List<Object> params = new ArrayList<Object>(16);
		// The result lists codes that already exist, one entry per matching row, so a code used by
		// two fonts appears twice.
		sql = buildSqlAndParams(sql, params, codes);
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs)
			        throws SQLException {
				List<String> duplicateCodes = new ArrayList<String>(16);
				while (rs.next()) {
					String code = rs.getString("FCODE");
					duplicateCodes.add(code);
				}
				return duplicateCodes;
			}
		});
	}

	/**
	 * 根据sql构建参数，以ArrayList方式填充参数列表
	 * 
	 * @param sql
	 *            占位符是"?"的sql
	 * @param params
	 *            参数列表
	 * @param names
	 *            批量参数列表
	 * @return 构建完成的sql语句
	 */
	private String buildSqlAndParams(String sql, List<Object> params, List<String> names) {
		// The preset user is checked only against preset fonts, so the creator id is added before
		// the names to match "FCREATORID = ? AND" ahead of "FCODE IN". Any other user is checked
		// against every font and binds only the names.
		boolean isPresetRole = IntegratedHelper.getPresetUserId().equals(userContext.getUserId());
		if (isPresetRole) {
			sql = sql.replace("#1", "FCREATORID = ? AND");
			params.add(IntegratedHelper.getPresetUserId());
			params.addAll(names);
		} else {
			sql = sql.replace("#1", "");
			params.addAll(names);
		}
		// The placeholder count equals names.size(). For example, the preset user with codes A and
		// B gets "WHERE FCREATORID = ? AND FCODE IN (?,?)" with parameters [presetId, A, B].
		sql = sql.replace("#2", createMultiplePlaceholders(names.size()));
		return sql;
	}

	/**
	 * 判定字体名称是否可用
	 * 
	 * @param newName
	 *            用户提交的字体名称
	 * @param isCode
	 *            是否是字体名称
	 * @param excludeFontId
	 *            排除的字体ID
	 * @return true：可用 ; false :不可用
	 * @throws AbstractIntegratedException
	 *             AbstractIntegratedException
	 * @throws SQLException
	 *             SQLException
	 */
	public boolean checkNameAvailable(String newName, boolean isCode, String excludeFontId)
	        throws AbstractIntegratedException,
	            SQLException {
		// #1 picks the column, #2 adds an optional id exclusion and #3 an optional creator filter.
		// Each helper appends its parameter in that same order, so the list lines up with the
		// placeholders.
		String sql = "SELECT COUNT(1) AS NAMEEXIST FROM T_ABI_FONT_LIB WHERE #1 = ? #2 #3";
		sql = sql.replace("#1", isCode ? "FCODE" : "FDISPLAYNAME");
		List<Object> params = new ArrayList<Object>(2);
		params.add(newName);
		// Must run before addExcludeRoleInSql so that the excluded id is bound before the preset
		// id.
		sql = addExcludeFontIdInSql(sql, excludeFontId, params);
		sql = addExcludeRoleInSql(sql, params);
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs)
			        throws SQLException {
				// The name is available only when the count is 0. Example: code "X" excluding "f1"
				// for a non-preset user gives "WHERE FCODE = ? AND FID <> ? " with [X, f1], and no
				// match returns true.
				return rs.next() && rs.getInt("NAMEEXIST") == 0;
			}
		});
	}

	/**
	 * A null id removes #2; any other id adds "AND FID <> ?", so a font being renamed does not
	 * clash with itself.
	 */
	private String addExcludeFontIdInSql(String sql, String excludeFontId, List<Object> params) {
		boolean needExclude = excludeFontId != null;
		if (needExclude) {
			params.add(excludeFontId);
			return sql.replace("#2", "AND FID <> ?");
		}
		return sql.replace("#2", "");
	}

	/**
	 * For the preset user, the check is limited to fonts created by that user; for any other user
	 * #3 is removed and all fonts are checked.
	 */
	private String addExcludeRoleInSql(String sql, List<Object> params) {
		String presetUserId = IntegratedHelper.getPresetUserId();
		boolean isPresetRole = presetUserId.equals(userContext.getUserId());
		if (isPresetRole) {
			params.add(presetUserId);
			return sql.replace("#3", "AND FCREATORID = ?");
		}
		return sql.replace("#3", "");
	}

	/**
	 * Finds a font by code, limited to preset fonts when the current user is the preset user. Only
	 * the first row is read, and a missing code returns an empty FontPo with a null id rather than
	 * null.
	 */
	public FontPo loadFontInfoByCode(String code)
	        throws AbstractIntegratedException,
	            SQLException {
		String sql = "SELECT FID, FCODE, FDISPLAYNAME, FCREATORID FROM T_ABI_FONT_LIB WHERE FCODE = ? #1";
		String presetUserId = IntegratedHelper.getPresetUserId();
		List<Object> params;
		// Each branch sizes its parameter list to the placeholders it leaves in the SQL: two with
		// the creator filter, one without.
		if (presetUserId.equals(userContext.getUserId())) {
			sql = sql.replace("#1", "AND FCREATORID = ?");
			params = new ArrayList<Object>(2);
			params.add(code);
			params.add(presetUserId);
		} else {
			sql = sql.replace("#1", "");
			params = new ArrayList<Object>(1);
			params.add(code);
		}
		return dbExecutor.query(sql, params.toArray(), new ResultHandler<FontPo>() {
			@Override
			public FontPo handle(ResultSet rs)
			        throws SQLException {
				FontPo fontPo = new FontPo();
				if (rs.next()) {
					fontPo.setId(rs.getString("FID"));
					fontPo.setCode(rs.getString("FCODE"));
					fontPo.setDisplayName(rs.getString("FDISPLAYNAME"));
					fontPo.setCreatorId(rs.getString("FCREATORID"));
					return fontPo;
				}
				return fontPo;
			}
		});
	}

}
