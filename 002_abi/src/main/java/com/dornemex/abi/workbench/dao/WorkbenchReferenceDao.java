/*
 * Stores and loads workbench references through the injected IDBExecutor, using one table of
 * reference rows and two tables of byte chunks. Reference rows are keyed by workbench id and ref
 * uid. Extension bytes and content bytes are cut into rows of at most 32768 bytes, indexed from 0,
 * and content rows also carry a version, so several versions of one reference can sit side by
 * side. The save methods only insert, so replacing data takes the matching delete first. The
 * loaders join the chunks back together in index order.
 */
package com.dornemex.abi.workbench.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.workbench.model.ReferenceMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WorkbenchReferenceDao {

	private static final String T_ABI_WB_Ref = "T_ABI_WB_REF";
	private static final String T_ABI_WB_REF_EXT = "T_ABI_WB_REF_EXT";
	private static final String T_ABI_WB_Ref_Content = "T_ABI_WB_REF_CONTENT";
	
	public static final int SCHEMA_BIZ_VERSION = -1;

	public static final int SCHEMA_GPT_VERSION = 0;

	public static final int SCHEMA_MODIFIED_VERSION = 1;

	/**
	 * Despite the constant's name, this matches a single reference (workbench id and uid), not
	 * every reference of the workbench.
	 */
	private static final String DELETE_WORKBENCH_REF_BY_WORKBENCHID = "DELETE FROM "
			+ T_ABI_WB_Ref + " WHERE FWORKBENCHID=? AND FUID=?";

	/**
	 * Removes every reference row of one workbench; the ext and content tables are left as they
	 * are.
	 */
	private static final String DELETE_SCHEMA_REF = "DELETE FROM "
			+ T_ABI_WB_Ref + " WHERE FWORKBENCHID=?";

	private static final String INSERT_WORKBENCH_REF = "INSERT INTO "
			+ T_ABI_WB_Ref
			+ " (FID,FUID,FWORKBENCHID,FREFTOID,FFULLPATH,FREFTYPE) VALUES(?,?,?,?,?,?)";

	private static final String LIST_WORKBENCH_REF = "SELECT FID,FWORKBENCHID,FUID,FREFTOID,FFULLPATH,FREFTYPE FROM "
			+ T_ABI_WB_Ref + " WHERE FWORKBENCHID=?";

	private static final String SELECT_WORKBENCH_REF = "SELECT FID,FWORKBENCHID,FUID,FREFTOID,FFULLPATH,FREFTYPE FROM "
			+ T_ABI_WB_Ref + " WHERE FWORKBENCHID=? AND FUID=?";

	public static final String LOAD_SCHEMA_REF = "SELECT FUID,FREFTOID,FFULLPATH,FREFTYPE FROM "
			+ T_ABI_WB_Ref + " WHERE FWORKBENCHID = ?";

	private static final String DELETE_WORKBENCH_REF_EXT_BY_FWORKBENCHID = "DELETE FROM "
			+ T_ABI_WB_REF_EXT + " WHERE FWORKBENCHID=? AND FREFUID=?";

	private static final String INSERT_WORKBENCH_REF_EXT = "INSERT INTO "
			+ T_ABI_WB_REF_EXT
			+ " (FID,FREFUID,FEXTINDEX,FEXT,FWORKBENCHID) VALUES(?,?,?,?,?)";

	private static final String LOAD_EXT_INFO = "SELECT FEXT,FEXTINDEX FROM "
			+ T_ABI_WB_REF_EXT
			+ " WHERE FREFUID=? AND FWORKBENCHID=? ORDER BY FEXTINDEX ASC";

	private static final String DELETE_WORKBENCH_REF_CONTENT_BY_FWORKBENCHID = "DELETE FROM "
			+ T_ABI_WB_Ref_Content + " WHERE FWORKBENCHID=? AND FREFUID=?";
	
	private static final String DELETE_WORKBENCH_REF_CONTENT_BY_FWORKBENCHID_AND_VERSION = "DELETE FROM "
			+ T_ABI_WB_Ref_Content + " WHERE FWORKBENCHID=? AND FREFUID=? AND FVERSION=?";

	private static final String INSERT_WORKBENCH_REF_CONTENT = "INSERT INTO "
			+ T_ABI_WB_Ref_Content
			+ " (FID,FREFUID,FCONTENTINDEX,FCONTENT,FWORKBENCHID,FVERSION) VALUES(?,?,?,?,?,?)";

	private static final String LOAD_SCHEMA_CONTENT = "SELECT FCONTENT,FCONTENTINDEX FROM "
			+ T_ABI_WB_Ref_Content
			+ " WHERE FREFUID=? AND FWORKBENCHID=? AND FVERSION=? ORDER BY FCONTENTINDEX ASC";

	/**
	 * Runs all SQL and also supplies the generated row ids and the byte parameters for chunk
	 * inserts.
	 */
	private IDBExecutor dbExecutor;

	public WorkbenchReferenceDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Maps each reference row of the workbench to a ReferenceMap. fileKey and outerRefKey are new
	 * random UUIDs on every call and are never stored, so two loads of the same row give different
	 * keys.
	 */
	public List<ReferenceMap> getRefList(String workbenchId)
			throws AbstractIntegratedException, SQLException {
		return dbExecutor.query(LIST_WORKBENCH_REF, new Object[] { workbenchId },
				new ResultHandler<List<ReferenceMap>>() {

					@Override
					public List<ReferenceMap> handle(ResultSet rs)
							throws SQLException {
						List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(
								10);
						while (rs.next()) {
							ReferenceMap refItem = new ReferenceMap();
							String fileKey = UUID.randomUUID()
									.toString();
							String outerRefKey = UUID.randomUUID()
									.toString();
							refItem.put("id", rs.getString("FID"));
							refItem.put("outerRefKey", outerRefKey);
							refItem.setUid(rs.getString("FUID"));
							refItem.setRefToFullPath(rs
									.getString("FFullPath"));
							refItem.setRefType(rs.getString("FRefType"));
							refItem.setRefToId(rs.getString("FRefToId"));
							refItem.setFileKey(fileKey);
							refItems.add(refItem);
						}
						return refItems;
					}
				});
	}

	/**
	 * Builds the same mapping as getRefList, but for a single uid. It returns null when no row
	 * matches, and only the first row is read if several match.
	 */
	public ReferenceMap getRefMap(String workbenchId, String uid)
			throws AbstractIntegratedException, SQLException {
		return dbExecutor.query(SELECT_WORKBENCH_REF, new Object[] {
				workbenchId, uid }, new ResultHandler<ReferenceMap>() {

			@Override
			public ReferenceMap handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					ReferenceMap refItem = new ReferenceMap();
					String fileKey = UUID.randomUUID()
							.toString();
					String outerRefKey = UUID.randomUUID()
							.toString();
					refItem.put("id", rs.getString("FID"));
					refItem.put("outerRefKey", outerRefKey);
					refItem.setUid(rs.getString("FUID"));
					refItem.setRefToFullPath(rs.getString("FFullPath"));
					refItem.setRefType(rs.getString("FRefType"));
					refItem.setRefToId(rs.getString("FRefToId"));
					refItem.setFileKey(fileKey);
					return refItem;
				}
				return null;
			}
		});
	}
	/**
	 * Reads the reference columns into OutsideReference objects, without the row id or any
	 * generated keys; a workbench with no rows gives an empty list.
	 */
	public List<OutsideReference> loadSchemaRef(final String fId)
			throws AbstractIntegratedException, SQLException {
		return this.dbExecutor.query(LOAD_SCHEMA_REF,
				new Object[] { fId }, new ResultHandler<List<OutsideReference>>() {

					@Override
					public List<OutsideReference> handle(ResultSet rs) throws SQLException {
						List<OutsideReference> list = new ArrayList<OutsideReference>(10);
						while ( rs.next())
						{
							 OutsideReference outsideRef = new OutsideReference();
							 outsideRef.setRefToId(rs.getString("FRefToId"));
							 outsideRef.setRefToFullPath(rs.getString("FFullPath"));
							 outsideRef.setRefType(rs.getString("FRefType"));
							 outsideRef.setUid(rs.getString("FUID"));
							 list.add(outsideRef);
						}
						return list;
					}
				});
	}
	/**
	 * Inserts one reference row under a newly generated FID.
	 */
	public void saveRefInfo(final String workbenchId, final ReferenceMap refItem)
			throws AbstractIntegratedException, SQLException {
		Object[] param = new Object[6];
		String fId = this.dbExecutor.genUUID();
		param[0] = fId;
		param[1] = refItem.getUid();
		param[2] = workbenchId;
		// Only one of FREFTOID and FFULLPATH holds a value. With a non-blank target id, the path
		// column gets a single space; otherwise the id column gets a single space and the full
		// path is stored.
		param[3] = StringUtils.isBlank(refItem.getRefToId()) ? " "
				: refItem.getRefToId();
		param[4] = StringUtils.isBlank(refItem.getRefToId()) ? refItem.getRefToFullPath() : " ";
		param[5] = refItem.getRefType();
		this.dbExecutor.execute(INSERT_WORKBENCH_REF, param);
		// The generated FID reaches refKey only after the insert returns; if execute throws,
		// refKey keeps its previous value.
		refItem.setRefKey(fId);
	}

	/**
	 * The parameter is used as the workbench id, so this removes all references of that workbench,
	 * not a single row.
	 */
	public void deleteOuterRef(final String fId)
			throws AbstractIntegratedException, SQLException {
		this.dbExecutor.execute(DELETE_SCHEMA_REF, new Object[] { fId });
	}

	public void deleteWorkbenchRef(String workbenchId, String uid)
			throws AbstractIntegratedException, SQLException {
		// Removes the reference row and its ext chunks first, then the content chunks of every
		// version for that uid.
		deleteWorkbenchReferenceMap(workbenchId, uid);
 		deleteWorkbenchRefContent(workbenchId, uid);
	}

	public void deleteWorkbenchReferenceMap(final String workbenchId, String uid)
			throws AbstractIntegratedException, SQLException {
		this.dbExecutor.execute(DELETE_WORKBENCH_REF_BY_WORKBENCHID,
				new Object[] { workbenchId, uid });
		this.dbExecutor.execute(DELETE_WORKBENCH_REF_EXT_BY_FWORKBENCHID,
				new Object[] { workbenchId, uid });
	}
	
	/**
	 * Leaves the chunks of other versions for the same reference in place.
	 */
	public void deleteWorkbenchRefContentByVersion(final String workbenchId, String uid, int version)
			throws AbstractIntegratedException, SQLException {
		this.dbExecutor.execute(DELETE_WORKBENCH_REF_CONTENT_BY_FWORKBENCHID_AND_VERSION,
				new Object[] { workbenchId, uid, version });
	}

	private void deleteWorkbenchRefContent(final String workbenchId, String uid)
			throws AbstractIntegratedException, SQLException {
		this.dbExecutor.execute(DELETE_WORKBENCH_REF_CONTENT_BY_FWORKBENCHID,
				new Object[] { workbenchId, uid });
	}

	/**
	 * Joins the content chunks of one reference and version, read in ascending FCONTENTINDEX
	 * order.
	 */
	public byte[] loadSchemaContent(final String workbenchId, String refUid, int version)
			throws AbstractIntegratedException, SQLException {
		return this.dbExecutor.query(LOAD_SCHEMA_CONTENT,
				new Object[] { refUid, workbenchId, version }, new ResultHandler<byte[]>() {

					@Override
					public byte[] handle(ResultSet rs) throws SQLException {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						int iCurrentIdx = 0;
						while (rs.next()) {
							try {
								// A row is skipped when its index is below the number of chunks
								// already written, or when its bytes are null. Indexes 0,0,1 write
								// the first 0, skip the second (1 > 0), then write 1 (1 > 1 is
								// false). A gap such as 0,2 is still joined without a hole.
								if(iCurrentIdx > rs.getInt("FCONTENTINDEX") || rs.getBytes("FCONTENT") == null) continue;
								os.write(rs.getBytes("FCONTENT"));
								iCurrentIdx++;
							} catch (IOException e) {
								// A write failure is only logged; the loop goes on, and the result
								// lacks that chunk.
								LogUtil.error(e.getMessage(), e);
							}
						}
						// No matching rows gives an empty array, not null.
						return os.toByteArray();
					}
				});
	}

	/**
	 * Adds chunk rows for one version and never deletes existing ones. Saving the same version
	 * twice without deleteWorkbenchRefContentByVersion first leaves duplicate indexes, which the
	 * loader then skips as described there.
	 */
	public void saveRefSchemaContent(final String workbenchId,
			final ReferenceMap refItem,int version, byte[] content)
			throws AbstractIntegratedException, SQLException {
		// A null content throws NullPointerException here; an empty array stores nothing.
		int length = content.length;
		if (length > 0) {
			// split the content into chunks of at most 32768 bytes
			int count = length % 32768 == 0 ? length
					/ 32768
					: length / 32768 + 1;
			int contentSize = 0;
			int offset = 0;
			List<Object[]> params = new ArrayList<Object[]>();
			for (int i = 0; i < count; i++) {
				// Each chunk is full except possibly the last. For 70000 bytes: 70000 / 32768 = 2
				// with remainder 4464, so count is 3, the sizes are 32768, 32768 and 4464, and the
				// offsets are 0, 32768 and 65536.
				contentSize = Math.min(length - i
						* 32768,
						32768);
				Object[] param = new Object[6];
				param[0] = this.dbExecutor.genUUID();
				param[1] = refItem.getUid();
				param[2] = i;
				param[3] = this.dbExecutor.createSqlParameterBytes(content,
						offset, contentSize);
				param[4] = workbenchId;
				param[5] = version;
				// offset advances by the chunk just taken, so each chunk starts where the previous
				// one ended.
				offset += contentSize;
				params.add(param);
			}
			// All chunks go in as one batch after the loop, so nothing is sent for an empty
			// content.
			this.dbExecutor.executeBatch(INSERT_WORKBENCH_REF_CONTENT, params);
		}
	}

	/**
	 * Joins the ext chunks by FEXTINDEX with the same skip rule as loadSchemaContent; ext rows
	 * have no version, so all of a reference's ext chunks are joined together.
	 */
	public byte[] loadExtContent(final String workbenchId,String refUid)
			throws AbstractIntegratedException, SQLException {
		return this.dbExecutor.query(LOAD_EXT_INFO,
				new Object[] { refUid, workbenchId }, new ResultHandler<byte[]>() {

					@Override
					public byte[] handle(ResultSet rs) throws SQLException {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						int iCurrentIdx = 0;
						while (rs.next()) {
							try {
								if(iCurrentIdx > rs.getInt("FEXTINDEX") || rs.getBytes("FEXT") == null) continue;
								os.write(rs.getBytes("FEXT"));
								iCurrentIdx++;
							} catch (IOException e) {
								LogUtil.error(e.getMessage(), e);
							}
						}
						return os.toByteArray();
					}
				});
	}

	/**
	 * Splits the bytes exactly like saveRefSchemaContent but writes to the ext table, which has no
	 * version column.
	 */
	public void saveRefExtContent(final String workbenchId,
			final ReferenceMap refItem, byte[] content)
			throws AbstractIntegratedException, SQLException {
		int length = content.length;
		if (length > 0) {
			// split the content into chunks of at most 32768 bytes
			int count = length % 32768 == 0 ? length
					/ 32768
					: length / 32768 + 1;
			int contentSize = 0;
			int offset = 0;
			List<Object[]> params = new ArrayList<Object[]>();
			for (int i = 0; i < count; i++) {
				contentSize = Math.min(length - i
						* 32768,
						32768);
				// Five parameters, matching the five columns of INSERT_WORKBENCH_REF_EXT in order.
				Object[] param = new Object[5];
				param[0] = this.dbExecutor.genUUID();
				param[1] = refItem.getUid();
				param[2] = i;
				param[3] = this.dbExecutor.createSqlParameterBytes(content,
						offset, contentSize);
				param[4] = workbenchId;
				offset += contentSize;
				params.add(param);
			}
			// Rows are only added. deleteWorkbenchReferenceMap is the only method shown here that
			// removes ext rows.
			this.dbExecutor.executeBatch(INSERT_WORKBENCH_REF_EXT, params);
		}
	}
}
