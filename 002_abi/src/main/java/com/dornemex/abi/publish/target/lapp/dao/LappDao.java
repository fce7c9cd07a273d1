/*
 * Persists and reads push configurations and their dependent tables through one IDBExecutor, using
 * parameterised SQL and one ResultHandler per query to turn rows into models. Config rows in
 * T_ABI_PUSH_CONFIG_INFO are keyed by FID, and the chat robot, mission cloud, schema, thumbnail,
 * bill and push record rows point back to them through FCONFIGID. Large binary content (schema
 * bytes and bill filters) is split into 32 KB rows with an index column and rebuilt by reading
 * those rows in index order. Schedules are stored as XML bytes and decoded with
 * ThemeDetailUtil.bytes2Schedule, and many config queries share one row mapper, so their column
 * lists must stay in step with it. The same class also covers publish lookups, schedule execution
 * history, datacenter sync state, third-party app settings and push record retention settings.
 */
package com.dornemex.abi.publish.target.lapp.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.data.util.DateUtils;
import com.dornemex.abi.manage.model.PushDetailVO;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishInfo;
import com.dornemex.abi.publish.lapp.model.PublishLappConfig;
import com.dornemex.abi.publish.lapp.model.ThirdPartyConfig;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.model.PushChatRobotDO;
import com.dornemex.abi.publish.model.PushRecordConfig;
import com.dornemex.abi.publish.model.PushRecordSavingStrategy;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.model.TimingPushBillPO;
import com.dornemex.abi.publish.target.lapp.model.DatacenterSyncModel;
import com.dornemex.abi.publish.target.lapp.model.LappPublishVO;
import com.dornemex.abi.publish.target.lapp.model.PushRecord;
import com.dornemex.abi.publish.target.lapp.model.PushThumbnailInfoModel;
import com.dornemex.abi.publish.target.lapp.model.PushTriggerTypeEnum;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.ChatRobotPushConfigModel;
import com.dornemex.abi.publish.target.lapp.push.missioncloud.MissionCloudPushConfigModel;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.schema.model.SchemaRefType;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThemeDetailUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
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
 * Holds no state beyond the executor it wraps. Each method runs a single statement or a single
 * batch, and none opens or commits a transaction, so several calls that must succeed together rely
 * on whatever transaction the executor is already in.
 */
public class LappDao {
   
	/**
	 * Chunk size for binary content: 32 * 1024 = 32768 bytes per row. saveSchema and insertBill
	 * both split by it, while the readers only concatenate rows in index order, so changing it
	 * affects only rows written afterwards.
	 */
	private static final int BLOB_SIZE = 32 * 1024;
	/**
	 * Executor used for every query, update and batch, and for generated row ids through
	 * genStringId; it is set once in the constructor.
	 */
	private IDBExecutor dbExecutor;
	
	public LappDao( IDBExecutor dbExecutor ) {
		this.dbExecutor = dbExecutor;
	}
	
	/**
	 * Inserts a new config row. Twenty positional parameters are filled through a running index,
	 * so the order of the assignments below must match the column list exactly; adding a column
	 * means changing the SQL, the array size and this sequence together. The schedule is
	 * serialised by schedule2Bytes, and a single Date instance is used for create time, update
	 * time and schema update time, so all three start out equal.
	 */
	public void saveConfigInfo( LappSchedulePushConfigModel pushConfigModel, int source, String userId ) 
			throws AbstractIntegratedException, SQLException, IOException {
		String sql = "INSERT INTO T_ABI_PUSH_CONFIG_INFO (FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,"
				+ "FNAME,FDESCTEXT,FOPENSCHEDULE,FCREATETIME,FUPDATETIME,FTHUMBNAILPATH,FSCHEMATYPE,FLAYOUTTYPE,FPUSHTARGET,"
		        + "FWARNINGRULENAME,FSPACEID,FMODIFIERID,FSCHEMAMODIFIERID,FSCHEMAUPDATETIME"
                +") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Object[] param = new Object[20];
		Date date = new Date();
		int i = 0;
		param[i++] = pushConfigModel.getId();
		param[i++] = userId;
		param[i++] = pushConfigModel.getTagId();
		param[i++] = pushConfigModel.getSourceType();
		param[i++] = pushConfigModel.getNameRule();
		// Serialised to XML bytes; a null schedule is stored as a null FSCHEDULE.
		param[i++] = schedule2Bytes(pushConfigModel.getSchedule());
		param[i++] = pushConfigModel.getName();
		param[i++] = pushConfigModel.getDescText();
		param[i++] = pushConfigModel.isOpenSchedule();
		param[i++] = date;
		param[i++] = date;
		param[i++] = pushConfigModel.getThumbnailPath();
		// The int source is written to FSCHEMATYPE as text, e.g. 1 becomes "1"; fixFilterType
		// later compares this column with '0', '1' and '2', and getLappSchedulePushConfigModel
		// reads it back with getInt.
		param[i++] = String.valueOf(source);
		param[i++] = pushConfigModel.getLayoutType();
		param[i++] = pushConfigModel.getPushTargetType();
		param[i++] = pushConfigModel.getWarningRuleName();
		// When the model has no space id, the user id is stored as the space, so such a config is
		// found by every FSPACEID filter that is given that user's id.
		param[i++] = StringUtils.isEmpty(pushConfigModel.getSpaceId()) ? userId : pushConfigModel.getSpaceId();
		// The creating user is recorded as both the modifier and the schema modifier, in addition
		// to being the owner in FUSERID.
		param[i++] = userId;
		param[i++] = userId;
		param[i++] = date;
		dbExecutor.execute( sql, param );
	}
	
	/**
	 * Writes one chat-robot row per webhook URL, each with its own generated id and all carrying
	 * the config id, and sends them in a single batch. An empty webhook list gives executeBatch an
	 * empty parameter list.
	 */
	public void saveChatRobotSchedulePushConfigInfo( ChatRobotPushConfigModel model ) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_PUSH_CHAT_ROBOT (FID,FWEBHOOK,FCONFIGID) VALUES (?,?,?)";
		List<String> webhookList = model.getWebhookList();
		// Capacity matches the webhook count because exactly one parameter array is added per
		// webhook.
		List<Object[]> params = new ArrayList<>( webhookList.size() );
		for ( int i = 0; i < webhookList.size(); i++ ) {
			Object[] param = new Object[3];
			param[0] = dbExecutor.genStringId( "T_ABI_PUSH_CHAT_ROBOT" );
			param[1] = webhookList.get( i );
			param[2] = model.getLappSchedulePushConfigModel().getId();
			params.add( param );
		}
		dbExecutor.executeBatch( sql, params );
	}
	
	/**
	 * Stores the single mission-cloud settings row for a config. Its generated FID is not
	 * returned; updateMissionCloudSchedulePushConfigInfo and
	 * deleteMissionCloudSchedulePushConfigInfo find the row by FCONFIGID instead.
	 */
	public void saveMissionCloudSchedulePushConfigInfo( MissionCloudPushConfigModel model ) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_PUSH_MISSIONCLOUD (FID,FPUSHTOTARGET,FUSERIDS,FGROUPIDS,FCONFIGID) VALUES (?,?,?,?,?)";
		Object[] param = new Object[5];
		param[0] = dbExecutor.genStringId( "T_ABI_PUSH_MISSIONCLOUD" );
		param[1] = model.getPushToTarget();
		param[2] = model.getUserIds();
		param[3] = model.getGroupIds();
		param[4] = model.getLappSchedulePushConfigModel().getId();
		dbExecutor.execute( sql, param );
	}

	/**
	 * Updates the editable fields of a config. The WHERE clause also requires FSPACEID to match,
	 * so a call with the wrong space changes no row and raises no error. Owner, tag, source,
	 * layout and push target are not touched, and FUPDATETIME is set to the current time.
	 */
	public void updateConfigInfo( LappSchedulePushConfigModel pushConfigModel, String spaceId, String userId ) 
			throws AbstractIntegratedException, SQLException, IOException {
		String sql = "UPDATE T_ABI_PUSH_CONFIG_INFO SET FNAME = ?, FNAMERULE = ?, "
				+ "FSCHEDULE = ?, FDESCTEXT = ?, fthumbnailpath = ?, FUPDATETIME = ?, "
				+ "FWARNINGRULENAME = ?, FWARNINGRULESTATUS = ?, FMODIFIERID = ? "
				+ "WHERE FID = ? AND FSPACEID = ?";
		Object[] param = new Object[11];
		param[0] = pushConfigModel.getName();
		param[1] = pushConfigModel.getNameRule();
		// Serialised the same way as on insert, so passing a model with a null schedule overwrites
		// the stored schedule with null.
		param[2] = schedule2Bytes( pushConfigModel.getSchedule() );
		param[3] = pushConfigModel.getDescText();
		param[4] = pushConfigModel.getThumbnailPath();
		param[5] = new Date();
		param[6] = pushConfigModel.getWarningRuleName();
		param[7] = pushConfigModel.getWarningRuleStatus();
		param[8] = userId;
		param[9] = pushConfigModel.getId();
		// Space id is bound last to match the order of placeholders in the WHERE clause.
		param[10] = spaceId;
		dbExecutor.execute( sql, param );
	}
	
	/**
	 * Unlike updateConfigInfo this update is scoped by owner (FUSERID) rather than by space, and
	 * it changes only the thumbnail path and the update time.
	 */
	public void updateConfigInfoThumbnail( LappSchedulePushConfigModel pushConfigModel, String userId ) 
			throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_PUSH_CONFIG_INFO SET fthumbnailpath = ?, FUPDATETIME = ? WHERE FID = ? AND FUSERID = ?";
		Object[] param = new Object[4];
		param[0] = pushConfigModel.getThumbnailPath();
		param[1] = new Date();
		param[2] = pushConfigModel.getId();
		param[3] = userId;
		dbExecutor.execute( sql, param );
	}
	
	/**
	 * Finds one user's configs of a source type and push target whose thumbnail path contains the
	 * image file name. The name is wrapped as a LIKE pattern, e.g. "a.png" becomes "%a.png%", so
	 * any % or _ inside the name also acts as a wildcard.
	 */
	public List< LappSchedulePushConfigModel > loadTimedPublishRefConfigInfo ( String userId, String publishSourceEnum, PushTargetType pushTargetType, String imageFileName )
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,FNAME,FDESCTEXT,"
				+ "FOPENSCHEDULE,FTHUMBNAILPATH,FLAYOUTTYPE,FSCHEMATYPE,FPUSHTARGET,FCREATETIME,FWARNINGRULENAME,"
				+ "FWARNINGRULESTATUS,FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FUSERID = ? AND FSOURCETYPE = ? AND FPUSHTARGET = ? AND FTHUMBNAILPATH like ?";
		// The push target is compared as the decimal string of its persisted int; the char '%'
		// concatenated with a String yields a String, so the pattern is plain text.
		return dbExecutor.query( sql, new Object[] { userId, publishSourceEnum, String.valueOf( pushTargetType.toPersistance() ), '%' + imageFileName + '%' }, new ResultHandler< List< LappSchedulePushConfigModel > >() {
			@Override
			public List< LappSchedulePushConfigModel > handle(ResultSet rs) throws SQLException {
				return dbExecutorHandle( rs );
			}
		});
	}
	
	/**
	 * Same search as the overload above but without the owner filter, so configs of all users are
	 * returned.
	 */
	public List< LappSchedulePushConfigModel > loadTimedPublishRefConfigInfo ( String publishSourceEnum, PushTargetType pushTargetType, String imageFileName )
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,FNAME,FDESCTEXT,"
				+ "FOPENSCHEDULE,FTHUMBNAILPATH,FLAYOUTTYPE,FSCHEMATYPE,FPUSHTARGET,FCREATETIME,FWARNINGRULENAME,"
				+ "FWARNINGRULESTATUS,FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FSOURCETYPE = ? AND FPUSHTARGET = ? AND FTHUMBNAILPATH like ?";
		return dbExecutor.query( sql, new Object[] { publishSourceEnum, String.valueOf( pushTargetType.toPersistance() ), '%' + imageFileName + '%' }, new ResultHandler< List< LappSchedulePushConfigModel > >() {
			@Override
			public List< LappSchedulePushConfigModel > handle(ResultSet rs) throws SQLException {
				return dbExecutorHandle( rs );
			}
		});
	}
	
	/**
	 * Counts the rows the first loadTimedPublishRefConfigInfo overload would load, using the same
	 * four parameters; returns 0 if the query yields no row.
	 */
	public int getTimedPublishRefTimeOfImage ( String userId, String publishSourceEnum, PushTargetType pushTargetType, String imageFileName )
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT COUNT(1) AS COUNT FROM T_ABI_PUSH_CONFIG_INFO WHERE FUSERID = ? AND FSOURCETYPE = ? AND FPUSHTARGET = ? AND FTHUMBNAILPATH like ?";
		return dbExecutor.query( sql, new Object[] { userId, publishSourceEnum, String.valueOf( pushTargetType.toPersistance() ), '%' + imageFileName + '%' }, new ResultHandler< Integer >() {
			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if ( rs.next() ) {
					return rs.getInt( "COUNT" );
				}
				return 0;
			}
		});
	}
	
	/**
	 * Matches on FCONFIGID, relying on the row written by saveMissionCloudSchedulePushConfigInfo;
	 * if the config has no such row nothing is updated and no error is raised.
	 */
	public void updateMissionCloudSchedulePushConfigInfo( MissionCloudPushConfigModel model ) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_PUSH_MISSIONCLOUD SET FPUSHTOTARGET = ?, FUSERIDS = ?, FGROUPIDS = ? WHERE FCONFIGID = ?";
		Object[] param = new Object[4];
		param[0] = model.getPushToTarget();
		param[1] = model.getUserIds();
		param[2] = model.getGroupIds();
		param[3] = model.getLappSchedulePushConfigModel().getId();
		dbExecutor.execute( sql, param );
	}
	
	/**
	 * Splits the schema bytes into BLOB_SIZE chunks stored as rows numbered from 0 in FINDEX, all
	 * sent in one batch; getSchemaContent rebuilds the array from them. An empty array writes no
	 * rows at all.
	 */
	public void saveSchema( String configId, byte[] modelBook ) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_PUSH_CONFIG_SCHEMA (FID,FCONFIGID,FINDEX,FCONTENT) VALUES (?,?,?,?)";
		int length = modelBook.length;
		if ( length > 0 ) {
			// Ceiling division: 70000 bytes gives 70000 / 32768 = 2 with remainder 4464, so count
			// is 3; exactly 65536 bytes gives 2 with no partial chunk.
			int count = length % BLOB_SIZE == 0 ? length / BLOB_SIZE : length / BLOB_SIZE + 1;
			int contentSize = 0;
			int offset = 0;
			List<Object[]> params = new ArrayList<>( count );
			for ( int i = 0; i < count; i++ ) {
				Object[] param = new Object[4];
				// Every chunk is full except possibly the last: for 70000 bytes the sizes are
				// 32768, 32768 and 4464, and offset advances by each size so the slices are
				// contiguous.
				contentSize = length - i * BLOB_SIZE > BLOB_SIZE ? BLOB_SIZE : length - i * BLOB_SIZE;
                String fId = dbExecutor.genStringId( "T_ABI_PUSH_CONFIG_SCHEMA" );
				param[0] = fId ;
				param[1] = configId;
				param[2] = i;
				// The slice is described by offset and contentSize and handed to the executor to
				// build the binary parameter for this row.
				param[3] = dbExecutor.createSqlParameterBytes( modelBook, offset, contentSize );
				offset += contentSize;
				params.add( param );
			}
			dbExecutor.executeBatch( sql, params );
		}
	}
	
	/**
	 * Stores the thumbnail geometry (the ape and sco width, height, top and left values) for a
	 * config and returns the generated row id; loadThumbnailInfo reads it back by config id.
	 */
	public String saveThumbnailInfo( LappSchedulePushConfigModel pushConfigModel ) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_PUSH_THUMBNAIL_INFO (FID,FCONFIGID,FAPEWIDTH,FAPEHEIGHT,FAPETOP,FAPELEFT,FSCOTOP,FSCOLEFT) VALUES (?,?,?,?,?,?,?,?)";
		String fid = dbExecutor.genStringId( "T_ABI_PUSH_THUMBNAIL_INFO" );
		Object[] param = new Object[8];
		param[0] = fid;
		param[1] = pushConfigModel.getId();
		param[2] = pushConfigModel.getApeWidth();
		param[3] = pushConfigModel.getApeHeight();
		param[4] = pushConfigModel.getApeTop();
		param[5] = pushConfigModel.getApeLeft();
		param[6] = pushConfigModel.getScoTop();
		param[7] = pushConfigModel.getScoLeft();
		dbExecutor.execute( sql, param );
		return fid;
	}
	
	/**
	 * Returns null when the config has no thumbnail row; if several rows exist only the first one
	 * returned by the database is mapped.
	 */
	public PushThumbnailInfoModel loadThumbnailInfo( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID,FCONFIGID,FAPEWIDTH,FAPEHEIGHT,FAPETOP,FAPELEFT,FSCOTOP,FSCOLEFT FROM T_ABI_PUSH_THUMBNAIL_INFO WHERE FCONFIGID=?";
		return dbExecutor.query( sql, new Object[] { configId }, new ResultHandler< PushThumbnailInfoModel >() {
			@Override
			public PushThumbnailInfoModel handle(ResultSet rs) throws SQLException {
				PushThumbnailInfoModel pushThumbnailInfoModel = null;
			    if ( rs.next() ) {
			    	pushThumbnailInfoModel = new PushThumbnailInfoModel();
			    	pushThumbnailInfoModel.setId( rs.getString( "FID" ) );
			    	pushThumbnailInfoModel.setConfigId( rs.getString( "FCONFIGID" ) );
			    	pushThumbnailInfoModel.setApeHeight( rs.getInt( "FAPEHEIGHT" ) );
			    	pushThumbnailInfoModel.setApeWidth( rs.getInt( "FAPEWIDTH" ) );
			    	pushThumbnailInfoModel.setApeLeft( rs.getInt( "FAPELEFT" ) );
			    	pushThumbnailInfoModel.setApeTop( rs.getInt( "FAPETOP" ) );
			    	pushThumbnailInfoModel.setScoLeft( rs.getInt( "FSCOLEFT" ) );
			    	pushThumbnailInfoModel.setScoTop( rs.getInt( "FSCOTOP" ) );
			    }
			    return pushThumbnailInfoModel;
			}
		});
	}
	
	/**
	 * Rebuilds the chunked schema written by saveSchema by concatenating FCONTENT in FINDEX order.
	 * With no rows the result is an empty array, not null.
	 */
	public byte[] getSchemaContent( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FCONTENT FROM T_ABI_PUSH_CONFIG_SCHEMA WHERE FCONFIGID=? ORDER BY FINDEX";
		return dbExecutor.query( sql, new Object[] { configId }, new ResultHandler< byte[] >() {
			@Override
			public byte[] handle(ResultSet rs) throws SQLException {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				while ( rs.next() ) {
					try {
						os.write( rs.getBytes( "FCONTENT" ) );
					} catch (IOException e) {
						// ByteArrayOutputStream writes only to memory; this catch exists because
						// write(byte[]) declares IOException, and if it were ever reached the
						// chunk would be logged and left out of the result.
						LogUtil.error( e.getMessage(), e );
					}
				}
				return os.toByteArray();
			}
		});
	}
	
	/**
	 * Lists one user's configs for a push target, newest first, through the shared mapper; the
	 * push target is bound as its persisted int in string form.
	 */
	public List< LappSchedulePushConfigModel > loadConfigInfo( String userId, PushTargetType pushTargetType ) 
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,FNAME,FDESCTEXT,"
				+ "FOPENSCHEDULE,FTHUMBNAILPATH,FLAYOUTTYPE,FSCHEMATYPE,FPUSHTARGET,FCREATETIME,FWARNINGRULENAME,"
				+ "FWARNINGRULESTATUS,FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FUSERID = ? AND FPUSHTARGET = ? ORDER BY FCREATETIME DESC";
		return dbExecutor.query( sql, new Object[] { userId, String.valueOf( pushTargetType.toPersistance() ) }, new ResultHandler< List< LappSchedulePushConfigModel > >() {
			@Override
			public List< LappSchedulePushConfigModel > handle(ResultSet rs) throws SQLException {
				return dbExecutorHandle( rs );
			}
		});
	}
	
	/**
	 * Maps each remaining row with getLappSchedulePushConfigModel, keeping the query order; an
	 * empty result set gives an empty list rather than null.
	 */
	private List< LappSchedulePushConfigModel > dbExecutorHandle( ResultSet rs ) throws SQLException {
		List< LappSchedulePushConfigModel > pushConfigModels = new ArrayList< LappSchedulePushConfigModel >( 10 );
		while ( rs.next() ) {
			LappSchedulePushConfigModel pushConfigModel = getLappSchedulePushConfigModel( rs );
			pushConfigModels.add( pushConfigModel );
		}
		return pushConfigModels;
	}

	/**
	 * Lists the configs of a space that are bound to a tag, newest first, through the shared
	 * mapper.
	 */
	public List< LappSchedulePushConfigModel > loadConfigInfoByTagId( String spaceId, String tagId ) 
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,FNAME,FDESCTEXT,"
				+ "FOPENSCHEDULE,FTHUMBNAILPATH,FLAYOUTTYPE,FSCHEMATYPE,FPUSHTARGET,FCREATETIME,FWARNINGRULENAME,"
				+ "FWARNINGRULESTATUS,FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FSPACEID = ? AND FTAGID = ? ORDER BY FCREATETIME DESC";
		return dbExecutor.query( sql, new Object[] { spaceId, tagId }, new ResultHandler< List< LappSchedulePushConfigModel > >() {
			@Override
			public List< LappSchedulePushConfigModel > handle(ResultSet rs) throws SQLException {
				return dbExecutorHandle( rs );
			}
		});
	}
	
	/**
	 * Returns null when no config has this id, unlike loadPushConfigById, which returns an empty
	 * model in that case.
	 */
	public LappSchedulePushConfigModel loadConfigInfoByFid( String fid )
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,FNAME,FDESCTEXT,"
                +"FOPENSCHEDULE,FTHUMBNAILPATH,FLAYOUTTYPE,FSCHEMATYPE,FPUSHTARGET,FCREATETIME,FWARNINGRULENAME,"
                +"FWARNINGRULESTATUS,FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FID = ?";

        return dbExecutor.query( sql, new Object[] { fid }, new ResultHandler< LappSchedulePushConfigModel >() {
        	@Override
            public LappSchedulePushConfigModel handle( ResultSet rs) throws SQLException {
				if (rs.next()){ 
                    return getLappSchedulePushConfigModel(rs);
		        } 
				return null;
            }
        });
	}

	/**
	 * Lists a space's configs for one push target together with their mission-cloud settings,
	 * oldest first. The left join keeps configs that have no mission-cloud row; for them getInt
	 * reads FPUSHTOTARGET as 0 and the user and group id lists come back null. Modifier and update
	 * columns that the shared mapper does not read are added on top.
	 */
	public List< MissionCloudPushConfigModel > loadMissionCloudConfigInfo( String spaceId, PushTargetType pushTargetType ) 
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT C.FID,C.FUSERID,C.FTAGID,C.FSOURCETYPE,C.FNAMERULE,C.FSCHEDULE,C.FNAME,C.FDESCTEXT,"
				+ "C.FOPENSCHEDULE,C.FTHUMBNAILPATH,C.FLAYOUTTYPE,C.FSCHEMATYPE,C.FPUSHTARGET,C.FCREATETIME,C.FWARNINGRULENAME,"
				+ "C.FWARNINGRULESTATUS,M.FPUSHTOTARGET,M.FUSERIDS,M.FGROUPIDS,C.FSPACEID,C.FMODIFIERID, C.FUPDATETIME, C.FSCHEMAMODIFIERID, C.FSCHEMAUPDATETIME FROM T_ABI_PUSH_CONFIG_INFO C "
				+ "LEFT JOIN T_ABI_PUSH_MISSIONCLOUD M ON C.FID = M.FCONFIGID "
				+ "WHERE C.FSPACEID = ? AND C.FPUSHTARGET = ? ORDER BY C.FCREATETIME ASC";
		return dbExecutor.query( sql, new Object[] { spaceId, String.valueOf( pushTargetType.toPersistance() ) }, new ResultHandler< List< MissionCloudPushConfigModel > >() {
			@Override
			public List< MissionCloudPushConfigModel > handle(ResultSet rs) throws SQLException {
				List< MissionCloudPushConfigModel > pushConfigModels = new ArrayList< MissionCloudPushConfigModel > ( 10 );
				while ( rs.next() ) {
					LappSchedulePushConfigModel pushConfigModel = getLappSchedulePushConfigModel( rs );
                    pushConfigModel.setModifierId( rs.getString( "FMODIFIERID" ) );
                    // Update times are only formatted for display here; the raw update time is not
                    // kept on the model.
                    pushConfigModel.setUpdateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FUPDATETIME" ) ) );
					pushConfigModel.setSchemaModifierId( rs.getString( "FSCHEMAMODIFIERID" ) );
					pushConfigModel.setSchemaUpdateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FSCHEMAUPDATETIME" ) ) );
					MissionCloudPushConfigModel model = new MissionCloudPushConfigModel();
					model.setLappSchedulePushConfigModel( pushConfigModel );
					model.setPushToTarget( rs.getInt( "FPUSHTOTARGET" ) );
					model.setUserIds( rs.getString( "FUSERIDS" ) );
					model.setGroupIds( rs.getString( "FGROUPIDS" ) );
					pushConfigModels.add( model );
				}
				return pushConfigModels;
			}
		});
	}
	
	/**
	 * Same mapping as loadMissionCloudConfigInfo narrowed to a single config id; an id outside
	 * that space or push target gives an empty list.
	 */
	public List< MissionCloudPushConfigModel > loadMissionCloudConfigInfoById( String spaceId, PushTargetType pushTargetType, String configId )
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT C.FID,C.FUSERID,C.FTAGID,C.FSOURCETYPE,C.FNAMERULE,C.FSCHEDULE,C.FNAME,C.FDESCTEXT,"
				+ "C.FOPENSCHEDULE,C.FTHUMBNAILPATH,C.FLAYOUTTYPE,C.FSCHEMATYPE,C.FPUSHTARGET,C.FCREATETIME,C.FWARNINGRULENAME,"
				+ "C.FWARNINGRULESTATUS,M.FPUSHTOTARGET,M.FUSERIDS,M.FGROUPIDS,C.FSPACEID,C.FMODIFIERID, C.FUPDATETIME, C.FSCHEMAMODIFIERID, C.FSCHEMAUPDATETIME FROM T_ABI_PUSH_CONFIG_INFO C "
				+ "LEFT JOIN T_ABI_PUSH_MISSIONCLOUD M ON C.FID = M.FCONFIGID "
				+ "WHERE C.FSPACEID = ? AND C.FPUSHTARGET = ? AND C.FID = ? ORDER BY C.FCREATETIME ASC";
		return dbExecutor.query( sql, new Object[] { spaceId, String.valueOf( pushTargetType.toPersistance() ), configId }, new ResultHandler< List< MissionCloudPushConfigModel > >() {
			@Override
			public List< MissionCloudPushConfigModel > handle(ResultSet rs) throws SQLException {
				List< MissionCloudPushConfigModel > pushConfigModels = new ArrayList< MissionCloudPushConfigModel > ( 10 );
				while ( rs.next() ) {
					LappSchedulePushConfigModel pushConfigModel = getLappSchedulePushConfigModel( rs );
                    pushConfigModel.setModifierId( rs.getString( "FMODIFIERID" ) );
                    pushConfigModel.setUpdateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FUPDATETIME" ) ) );
					pushConfigModel.setSchemaModifierId( rs.getString( "FSCHEMAMODIFIERID" ) );
					pushConfigModel.setSchemaUpdateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FSCHEMAUPDATETIME" ) ) );
					MissionCloudPushConfigModel model = new MissionCloudPushConfigModel();
					model.setLappSchedulePushConfigModel( pushConfigModel );
					model.setPushToTarget( rs.getInt( "FPUSHTOTARGET" ) );
					model.setUserIds( rs.getString( "FUSERIDS" ) );
					model.setGroupIds( rs.getString( "FGROUPIDS" ) );
					pushConfigModels.add( model );
				}
				return pushConfigModels;
			}
		});
	}
	
	/**
	 * Space-wide config list for one push target, newest first, adding the modifier, update time,
	 * schema modifier and schema update time that the shared mapper leaves unset.
	 */
	public List< LappSchedulePushConfigModel > loadPushConfigModel( String spaceId, PushTargetType pushTargetType ) 
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT C.FID,C.FUSERID,C.FTAGID,C.FSOURCETYPE,C.FNAMERULE,C.FSCHEDULE,C.FNAME,C.FDESCTEXT, "
				+ "C.FOPENSCHEDULE,C.FTHUMBNAILPATH,C.FLAYOUTTYPE,C.FSCHEMATYPE,C.FPUSHTARGET, C.FCREATETIME, C.FWARNINGRULENAME, "
				+ "C.FWARNINGRULESTATUS,C.FSPACEID, C.FMODIFIERID, C.FUPDATETIME, C.FSCHEMAMODIFIERID, C.FSCHEMAUPDATETIME "
				+ "FROM T_ABI_PUSH_CONFIG_INFO C WHERE C.FSPACEID = ? AND  C.FPUSHTARGET = ? ORDER BY  C.FCREATETIME DESC";
		return dbExecutor.query( sql, new Object[] { spaceId, String.valueOf( pushTargetType.toPersistance() ) }, new ResultHandler< List< LappSchedulePushConfigModel > >() {
			@Override
			public List< LappSchedulePushConfigModel > handle( ResultSet rs ) throws SQLException {
				List< LappSchedulePushConfigModel > pushConfigModels = new ArrayList< LappSchedulePushConfigModel >( 10 );
				while ( rs.next() ) {
					LappSchedulePushConfigModel pushConfigModel = getLappSchedulePushConfigModel( rs );
                    pushConfigModel.setModifierId( rs.getString( "FMODIFIERID" ) );
                    pushConfigModel.setUpdateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FUPDATETIME" ) ) );
					pushConfigModel.setSchemaModifierId( rs.getString( "FSCHEMAMODIFIERID" ) );
					pushConfigModel.setSchemaUpdateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FSCHEMAUPDATETIME" ) ) );
					pushConfigModels.add( pushConfigModel );
				}
				return pushConfigModels;
			}
		});
	}
	
	/**
	 * Single-config variant of loadPushConfigModel returned as a list; it is empty when the id
	 * does not belong to that space and push target.
	 */
	public List< LappSchedulePushConfigModel > loadPushConfigModelById( String spaceId, PushTargetType pushTargetType, String configId ) 
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT C.FID,C.FUSERID,C.FTAGID,C.FSOURCETYPE,C.FNAMERULE,C.FSCHEDULE,C.FNAME,C.FDESCTEXT, "
				+ "C.FOPENSCHEDULE,C.FTHUMBNAILPATH,C.FLAYOUTTYPE,C.FSCHEMATYPE,C.FPUSHTARGET,C.FCREATETIME, "
				+ "C.FWARNINGRULENAME,C.FWARNINGRULESTATUS,C.FSPACEID , C.FMODIFIERID, C.FUPDATETIME, C.FSCHEMAMODIFIERID, C.FSCHEMAUPDATETIME "
				+ "FROM T_ABI_PUSH_CONFIG_INFO C WHERE C.FSPACEID = ? AND C.FPUSHTARGET = ? AND C.FID = ? ORDER BY C.FCREATETIME DESC";
		return dbExecutor.query( sql, new Object[] { spaceId, String.valueOf( pushTargetType.toPersistance() ), configId }, new ResultHandler< List< LappSchedulePushConfigModel > >() {
			@Override
			public List< LappSchedulePushConfigModel > handle( ResultSet rs ) throws SQLException {
				List< LappSchedulePushConfigModel > pushConfigModels = new ArrayList< LappSchedulePushConfigModel >( 10 );
				while ( rs.next() ) {
					LappSchedulePushConfigModel pushConfigModel = getLappSchedulePushConfigModel( rs );
                    pushConfigModel.setModifierId( rs.getString( "FMODIFIERID" ) );
                    pushConfigModel.setUpdateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FUPDATETIME" ) ) );
					pushConfigModel.setSchemaModifierId( rs.getString( "FSCHEMAMODIFIERID" ) );
					pushConfigModel.setSchemaUpdateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FSCHEMAUPDATETIME" ) ) );
					pushConfigModels.add( pushConfigModel );
				}
				return pushConfigModels;
			}
		});
	}
	/**
	 * Shared row mapper for the config table. It reads 17 columns by name, so every query that
	 * passes rows here must select all of them, and FCREATETIME must be non-null because getTime
	 * is called on it directly. FSCHEDULE bytes are decoded back into a Schedule, the reverse of
	 * schedule2Bytes.
	 */
	private LappSchedulePushConfigModel getLappSchedulePushConfigModel ( ResultSet rs ) throws SQLException{
		LappSchedulePushConfigModel pushConfigModel = new LappSchedulePushConfigModel();
		pushConfigModel.setId( rs.getString( "FID" ) );
		pushConfigModel.setTagId( rs.getString( "FTAGID" ) );
		pushConfigModel.setSourceType( rs.getString( "FSOURCETYPE" ) );
		pushConfigModel.setNameRule( rs.getString( "FNAMERULE" ) );
		pushConfigModel.setSchedule( ThemeDetailUtil.bytes2Schedule( rs.getBytes( "FSCHEDULE" ) ) );
		pushConfigModel.setName( rs.getString( "FNAME" ) );
		pushConfigModel.setDescText( rs.getString( "FDESCTEXT" ) );
		pushConfigModel.setOpenSchedule( rs.getBoolean( "FOPENSCHEDULE" ) );
		pushConfigModel.setThumbnailPath( rs.getString( "FTHUMBNAILPATH" ) );
		pushConfigModel.setLayoutType( rs.getString( "FLAYOUTTYPE" ) );
		pushConfigModel.setSchemaType( rs.getInt( "FSCHEMATYPE" ) );
		pushConfigModel.setUserId( rs.getString( "FUSERID" ) );
		// The push target comes back as the persisted int, while the queries filter on its string
		// form.
		pushConfigModel.setPushTargetType( rs.getInt( "FPUSHTARGET" ) );
		// The create time is kept both as epoch milliseconds and as formatted display text from
		// the same column.
		pushConfigModel.setCreateTime( rs.getTimestamp( "FCREATETIME" ).getTime() );
		pushConfigModel.setCreateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FCREATETIME" ) ) );
		pushConfigModel.setWarningRuleName( rs.getString( "FWARNINGRULENAME" ) );
		pushConfigModel.setWarningRuleStatus( rs.getBoolean( "FWARNINGRULESTATUS" ) );
		pushConfigModel.setSpaceId( rs.getString( "FSPACEID" ) );
		return pushConfigModel;
	}
	
	/**
	 * When no row matches, a newly constructed empty model is returned instead of null, so callers
	 * that need to detect absence must inspect its fields rather than compare the reference with
	 * null.
	 */
	public LappSchedulePushConfigModel loadPushConfigById( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,FNAME,FDESCTEXT,"
				+ "FOPENSCHEDULE,FCREATETIME,FUPDATETIME,FTHUMBNAILPATH,FSCHEMATYPE,FLAYOUTTYPE,FPUSHTARGET,"
				+ "FWARNINGRULENAME,FWARNINGRULESTATUS,FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FID = ?";
		return dbExecutor.query( sql, new Object[] { configId }, new ResultHandler< LappSchedulePushConfigModel >() {
			@Override
			public LappSchedulePushConfigModel handle(ResultSet rs) throws SQLException {
				LappSchedulePushConfigModel pushConfigModel = new LappSchedulePushConfigModel();
				if ( rs.next() ) {
				    pushConfigModel = getLappSchedulePushConfigModel(rs);
				}
				return pushConfigModel;
			}
		});
	}
	
   /**
    * Same as the single-argument overload but also requires the config to belong to the given
    * space; a config from another space yields the empty model.
    */
   public LappSchedulePushConfigModel loadPushConfigById( String configId , String spaceId ) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,FNAME,FDESCTEXT,"
                 + "FOPENSCHEDULE,FCREATETIME,FUPDATETIME,FTHUMBNAILPATH,FSCHEMATYPE,FLAYOUTTYPE,FPUSHTARGET,"
                 + "FWARNINGRULENAME,FWARNINGRULESTATUS,FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FID = ? AND FSPACEID = ?";
        return dbExecutor.query( sql, new Object[] { configId , spaceId }, new ResultHandler< LappSchedulePushConfigModel >() {
            @Override
            public LappSchedulePushConfigModel handle(ResultSet rs) throws SQLException {
                LappSchedulePushConfigModel pushConfigModel = new LappSchedulePushConfigModel();
                if ( rs.next() ) {
                    pushConfigModel = getLappSchedulePushConfigModel(rs);
                }
                return pushConfigModel;
            }
        });
    }
	
	/**
	 * Builds one placeholder per id, e.g. three ids give "?,?,?", and puts the user id first in
	 * the parameter list so it binds to FUSERID before the IN list. Results are keyed by config
	 * id; ids that do not exist or belong to another user are simply missing from the map.
	 */
	public Map< String, LappSchedulePushConfigModel > loadPushConfigByIds( String userId, List< String > configIds )
			throws AbstractIntegratedException, SQLException {
	    final StringBuilder sqlInIdBuilder = new StringBuilder();
		sqlInIdBuilder.append( '?' );
        for ( int i = 1; i < configIds.size() ; i++ ) {
        	sqlInIdBuilder.append( ",?" );
        }
        String sqlInId = sqlInIdBuilder.toString();
		ArrayList< String > params = new ArrayList< String >();
		params.add( userId );
		params.addAll( configIds );
		String sql = "SELECT FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,FNAME,FDESCTEXT,"
				+ "FOPENSCHEDULE,FCREATETIME,FUPDATETIME,FTHUMBNAILPATH,FSCHEMATYPE,FLAYOUTTYPE,FPUSHTARGET,"
				+ "FWARNINGRULENAME,FWARNINGRULESTATUS,FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FUSERID = ? AND FID IN (" + sqlInId + ")";
		return dbExecutor.query( sql, params.toArray(), new ResultHandler< Map< String, LappSchedulePushConfigModel > >() {
			@Override
			public Map< String, LappSchedulePushConfigModel > handle( ResultSet rs ) throws SQLException {
				Map< String, LappSchedulePushConfigModel > result = new HashMap< String, LappSchedulePushConfigModel >( 16 );
				while( rs.next() ) {
					LappSchedulePushConfigModel pushConfigModel =  getLappSchedulePushConfigModel(rs);
					result.put( pushConfigModel.getId(), pushConfigModel );
				}
				return result;
			}
		});
	}
	
	/**
	 * Batch load without an owner filter. An id list that CollectionUtils.isEmpty reports as empty
	 * returns Collections.emptyList(), which cannot be modified, without querying. The result
	 * follows the database's row order, not the order of the ids.
	 */
	public List< LappSchedulePushConfigModel > loadPushConfigByIds( List< String > configIds )
			throws AbstractIntegratedException, SQLException {
		if ( CollectionUtils.isEmpty( configIds ) ) {
			return Collections.emptyList();
		}
		final StringBuilder sqlInIdBuilder = new StringBuilder();
		sqlInIdBuilder.append( '?' );
        for ( int i = 1; i < configIds.size() ; i++ ) {
        	sqlInIdBuilder.append( ",?" );
        }
        String sqlInId = sqlInIdBuilder.toString();
		String sql = "SELECT FID,FUSERID,FTAGID,FSOURCETYPE,FNAMERULE,FSCHEDULE,FNAME,FDESCTEXT,"
				+ "FOPENSCHEDULE,FCREATETIME,FUPDATETIME,FTHUMBNAILPATH,FSCHEMATYPE,FLAYOUTTYPE,FPUSHTARGET,"
				+ "FWARNINGRULENAME,FWARNINGRULESTATUS,FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FID IN (" + sqlInId + ")";
		return dbExecutor.query( sql, configIds.toArray(), new ResultHandler< List< LappSchedulePushConfigModel > >() {
			@Override
			public List< LappSchedulePushConfigModel > handle( ResultSet rs ) throws SQLException {
				List< LappSchedulePushConfigModel > result = new ArrayList< LappSchedulePushConfigModel >( 16 );
				while( rs.next() ) {
					result.add( getLappSchedulePushConfigModel( rs ) );
				}
				return result;
			}
		});
	}
	
	/**
	 * Removes only the config row, and only within the given space. The chat robot, mission cloud,
	 * schema, bill, thumbnail and push record rows that refer to it through FCONFIGID are removed
	 * by their own delete methods in this class.
	 */
	public void deleteConfigInfo( String configId , String spaceId ) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_CONFIG_INFO WHERE FID = ? AND FSPACEID = ?";
		Object[] param = new Object[2];
		param[0] = configId;
        param[1] = spaceId;
		dbExecutor.execute( sql, param );
	}
	
	/**
	 * Removes every chat-robot webhook row of the config at once.
	 */
	public void deleteChatRobotSchedulePushConfigInfo( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_CHAT_ROBOT WHERE FCONFIGID = ?";
		Object[] param = new Object[1];
		param[0] = configId;
		dbExecutor.execute( sql, param );
	}
	
	/**
	 * Removes the mission-cloud settings row of the config.
	 */
	public void deleteMissionCloudSchedulePushConfigInfo( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_MISSIONCLOUD WHERE FCONFIGID = ?";
		Object[] param = new Object[1];
		param[0] = configId;
		dbExecutor.execute( sql, param );
	}

	/**
	 * Push history of one config for one user, newest first; each record gets id, name, config id,
	 * both push time forms, analysis id and publish id.
	 */
	public List< PushRecord > loadAllPushRecord( String configId, String userId ) 
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FPUSHTIME, FANALYSISID, FCONFIGID, FPUBLISHID, FERRORMESSAGE FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ? AND FUSERID = ? ORDER BY FPUSHTIME DESC";
		return dbExecutor.query( sql, new Object[] { configId, userId }, new ResultHandler< List< PushRecord > >() {
			@Override
			public List< PushRecord > handle( ResultSet rs ) throws SQLException {
				List< PushRecord > pushRecordModels = new ArrayList< PushRecord >( 10 );
				while ( rs.next() ) {
					PushRecord pushRecordModel = new PushRecord();
					pushRecordModel.setId( rs.getString( "FID" ) );
					pushRecordModel.setName( rs.getString( "FNAME" ) );
					pushRecordModel.setConfigId( rs.getString("FCONFIGID") );
					// Timestamp milliseconds are divided by 1000 to whole seconds before being
					// passed to DateUtils.timeStampToString with an explicit pattern, e.g. 5123 ms
					// becomes 5.
					long pushTimeStamp = rs.getTimestamp( "FPUSHTIME" ).getTime() / 1000L;
		            pushRecordModel.setPushTime( DateUtils.timeStampToString(pushTimeStamp,"yyyy-MM-dd HH:mm:ss"));
					pushRecordModel.setPushFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FPUSHTIME" ) ) );
					pushRecordModel.setAnalysisId( rs.getString( "FANALYSISID" ) );
					pushRecordModel.setPublishId( rs.getString("FPUBLISHID") );
					pushRecordModels.add( pushRecordModel );
				}
				return pushRecordModels;
			}
		});
	}
	/**
	 * Same mapping as loadAllPushRecord without the user filter, so records of every user pushing
	 * with this config are included.
	 */
	public List< PushRecord > loadAllPushRecordByConfigId( String configId ) 
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FNAME, FPUSHTIME, FANALYSISID, FCONFIGID, FPUBLISHID, FERRORMESSAGE FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ? ORDER BY FPUSHTIME DESC";
        return dbExecutor.query( sql, new Object[] { configId }, new ResultHandler< List< PushRecord > >() {
            @Override
            public List< PushRecord > handle( ResultSet rs ) throws SQLException {
                List< PushRecord > pushRecordModels = new ArrayList< PushRecord >( 10 );
                while ( rs.next() ) {
                    PushRecord pushRecordModel = new PushRecord();
                    pushRecordModel.setId( rs.getString( "FID" ) );
                    pushRecordModel.setName( rs.getString( "FNAME" ) );
                    pushRecordModel.setConfigId( rs.getString("FCONFIGID") );
                    long pushTimeStamp = rs.getTimestamp( "FPUSHTIME" ).getTime() / 1000L;
                    pushRecordModel.setPushTime( DateUtils.timeStampToString(pushTimeStamp,"yyyy-MM-dd HH:mm:ss"));
                    pushRecordModel.setPushFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FPUSHTIME" ) ) );
                    pushRecordModel.setAnalysisId( rs.getString( "FANALYSISID" ) );
                    pushRecordModel.setPublishId( rs.getString("FPUBLISHID") );
                    pushRecordModels.add( pushRecordModel );
                }
                return pushRecordModels;
            }
        });
    }

	/**
	 * The inner select narrows push records to the config first; each record is then left-joined
	 * to the file resources whose FFROMID equals its publish id, and their FFILESIZE values are
	 * summed per record. Records with no files still appear, with a null sum.
	 */
	public List< PushRecord > loadAllPushRecordAndFileSize(String configId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, TQPR.FANALYSISID, TQPR.FCONFIGID, TQPR.FPUBLISHID,  TQPR.FERRORMESSAGE, " + 
				"TQFR.FFROMID, SUM(TQFR.FFILESIZE) SUMFILESIZE,TQPR.FTRIGGERTYPE  " + 
				"FROM    ( " + 
				"        SELECT TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, TQPR.FANALYSISID, TQPR.FCONFIGID, TQPR.FPUBLISHID, TQPR.FERRORMESSAGE,TQPR.FTRIGGERTYPE " + 
				"        FROM T_ABI_PUSH_RECORD TQPR " + 
				"        WHERE TQPR.FCONFIGID = ?" + 
				") TQPR " + 
				"LEFT JOIN T_ABI_FILE_RESOURCE TQFR ON TQPR.FPUBLISHID = TQFR.FFROMID " + 
				"GROUP BY TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, TQPR.FANALYSISID, TQPR.FCONFIGID, TQPR.FPUBLISHID, TQPR.FERRORMESSAGE, TQFR.FFROMID,TQPR.FTRIGGERTYPE " +
				" ORDER BY TQPR.FPUSHTIME DESC ";
		return dbExecutor.query(sql, new Object[] { configId }, new ResultHandler<List<PushRecord>>() {
					@Override
					public List<PushRecord> handle(ResultSet rs) throws SQLException {
						List<PushRecord> pushRecordModels = new ArrayList<PushRecord>(10);
						while (rs.next()) {
							PushRecord pushRecordModel = new PushRecord();
							fillPushRecordAndFileSize(rs, pushRecordModel);
							pushRecordModels.add(pushRecordModel);
						}
						return pushRecordModels;
					}
				});
	}
	
	/**
	 * SQL comes from SqlContant; its result must provide every column fillPushRecordAndFileSize
	 * reads plus FERRORCODE and FERRORMESSAGE.
	 */
	public List<PushRecord> loadAllPushRecordAndAllInfo(String configId) throws AbstractIntegratedException, SQLException {
		String sql = SqlContant.LOAD_PUSH_RECORD_AND_ALL_INFO_BY_CONFIGID;
		return dbExecutor.query(sql, new Object[] { configId }, new ResultHandler<List<PushRecord>>() {
					@Override
					public List<PushRecord> handle(ResultSet rs) throws SQLException {
						List<PushRecord> pushRecordModels = new ArrayList<PushRecord>(10);
						while (rs.next()) {
							PushRecord pushRecordModel = new PushRecord();
							fillPushRecordAndFileSize(rs, pushRecordModel);
							pushRecordModel.setErrorCode( rs.getInt("FERRORCODE") );
							pushRecordModel.setErrorMessage( rs.getString("FERRORMESSAGE") );
							pushRecordModels.add(pushRecordModel);
						}
						return pushRecordModels;
					}
				});
	}
	
	
	/**
	 * Fills the common record fields and turns the summed byte count into a display size; a record
	 * without a publish id is always shown as "0KB".
	 */
	private void fillPushRecordAndFileSize(ResultSet rs, PushRecord pushRecordModel) throws SQLException {
		pushRecordModel.setId(rs.getString("FID"));
		pushRecordModel.setName(rs.getString("FNAME"));
		pushRecordModel.setConfigId(rs.getString("FCONFIGID"));
		long pushTimeStamp = rs.getTimestamp("FPUSHTIME").getTime() / 1000L;
		pushRecordModel.setPushTime(DateUtils.timeStampToString(pushTimeStamp, "yyyy-MM-dd HH:mm:ss"));
		pushRecordModel.setPushFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FPUSHTIME")));
		pushRecordModel.setAnalysisId(rs.getString("FANALYSISID"));
		pushRecordModel.setPublishId(rs.getString("FPUBLISHID"));
		if (StringUtils.isNotEmpty(pushRecordModel.getPublishId())) {
			long fileSize = rs.getLong("SUMFILESIZE");
			// Up to 1048576 bytes is shown in KB, above that in MB, both rounded half-up to two
			// decimals: 1536 gives 1.50KB, 1048576 gives 1024.00KB and 3145728 gives 3.00MB. A
			// null SUMFILESIZE is read by getLong as 0 and shows as 0.00KB.
			if (fileSize <= 1048576L) {
				BigDecimal bigDecimal = new BigDecimal(fileSize).divide(new BigDecimal(1024), 2, BigDecimal.ROUND_HALF_UP);
				pushRecordModel.setFileSize((bigDecimal == null ? 0 : bigDecimal) + "KB");
			} else {
				BigDecimal bigDecimal = new BigDecimal(fileSize).divide(new BigDecimal(1048576), 2, BigDecimal.ROUND_HALF_UP);
				pushRecordModel.setFileSize((bigDecimal == null ? 0 : bigDecimal) + "MB");
			}
		} else {
			pushRecordModel.setFileSize("0KB");
		}
		// Trigger type text is turned back into the enum through PushTriggerTypeEnum.find.
		pushRecordModel.setTriggerType( PushTriggerTypeEnum.find(rs.getString("FTRIGGERTYPE")) );
	}
	
	
	/**
	 * Inserts a push record stamped with the current time and returns its generated id. Blank
	 * analysis and publish ids are stored as a single space rather than null or empty, and a
	 * missing trigger type is stored as the MANUALLY value.
	 */
	public String savePushRecord( PushRecord pushRecordModel, String userId ) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_PUSH_RECORD (FID,FCONFIGID,FANALYSISID,FNAME,FPUSHTIME,FUSERID,FPUBLISHID,FTRIGGERTYPE) VALUES (?,?,?,?,?,?,?,?)";
		Object[] param = new Object[8];
		String fid = dbExecutor.genStringId( "T_ABI_PUSH_RECORD" );
		param[0] = fid;
		param[1] = pushRecordModel.getConfigId();
		param[2] = StringUtils.isBlank( pushRecordModel.getAnalysisId() ) ? " " : pushRecordModel.getAnalysisId();
		param[3] = pushRecordModel.getName();
		param[4] = new Date();
		param[5] = userId;
		param[6] = StringUtils.isBlank( pushRecordModel.getPublishId() ) ? " " : pushRecordModel.getPublishId();
		param[7] = pushRecordModel.getTriggerType() == null ? PushTriggerTypeEnum.MANUALLY.getValue() : pushRecordModel.getTriggerType().getValue();
		dbExecutor.execute ( sql, param );
		return fid;
	}
	
	/**
	 * Deletes a record only when it belongs to the user; deletePushRecordById below removes it by
	 * id alone with no owner check.
	 */
	public void deletePushRecord( String id, String userId ) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_RECORD WHERE FID = ? AND FUSERID = ?";
		Object[] param = new Object[2];
		param[0] = id;
		param[1] = userId;
		dbExecutor.execute( sql, param );
	}

	public void deletePushRecordById( String id ) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_RECORD WHERE FID = ?";
		Object[] param = new Object[1];
		param[0] = id;
		dbExecutor.execute( sql, param );
	}
	
	/**
	 * Turns scheduling on or off for a config within a space; the two methods that follow update
	 * by config id alone.
	 */
	public void updateScheduleState( boolean openSchedule, String configId , String spaceId ) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_PUSH_CONFIG_INFO SET FOPENSCHEDULE = ? WHERE FID = ? AND FSPACEID = ?";
		Object[] param = new Object[3];
		param[0] = openSchedule;
		param[1] = configId;
		param[2] = spaceId;
		dbExecutor.execute( sql, param );
	}
	
	/**
	 * Sets the schedule flag and the warning rule flag together in one statement.
	 */
	public void updateScheduleAndWarningState( boolean openSchedule, boolean warningRuleStatus, String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_PUSH_CONFIG_INFO SET FOPENSCHEDULE = ?, FWARNINGRULESTATUS = ? WHERE FID = ?";
		Object[] param = new Object[3];
		param[0] = openSchedule;
		param[1] = warningRuleStatus;
		param[2] = configId;
		dbExecutor.execute( sql, param );
	}

	public void updateWarningState( boolean warningRuleStatus, String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_PUSH_CONFIG_INFO SET FWARNINGRULESTATUS = ? WHERE FID = ?";
		Object[] param = new Object[2];
		param[0] = warningRuleStatus;
		param[1] = configId;
		dbExecutor.execute( sql, param );
	}
	
	/**
	 * Removes all of one user's records for a config; records other users made with the same
	 * config remain.
	 */
	public void deletePushRecordByConfigId( String configId, String userId ) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ? AND FUSERID = ?";
		Object[] param = new Object[2];
		param[0] = configId;
		param[1] = userId;
		dbExecutor.execute ( sql, param );
	}
	
	/**
	 * Removes every schema chunk of the config, which saveSchema needs before content is written
	 * again under the same config id, since it always numbers chunks from 0.
	 */
	public void deleteSchemaByConfigId( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_CONFIG_SCHEMA WHERE FCONFIGID = ?";
		dbExecutor.execute( sql, new Object[] { configId } );
	}
	
    /**
     * Serialises a schedule as an XML document with a Schedule root through Schedule.toXml and
     * XmlUtil.save; null in gives null out. ThemeDetailUtil.bytes2Schedule reads this format back
     * in the mappers above.
     */
    private byte[] schedule2Bytes( Schedule schedule ) throws IOException { 
        if ( schedule == null ) {
            return null;
        }
        IXmlElement xml = XmlUtil.createNode( "Schedule" );
        schedule.toXml(xml);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XmlUtil.save(xml, outputStream);
        byte[] scheduleModelBytes = outputStream.toByteArray();
        return scheduleModelBytes;
    }

	/**
	 * Rebuilds the bill filter written by insertBill by concatenating FFILTER in FFILTERINDEX
	 * order; null chunks are skipped, and no rows give an empty array.
	 */
	public byte[] loadFilterContent( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FFILTER FROM T_ABI_PUSH_BILL WHERE FCONFIGID = ? ORDER BY FFILTERINDEX ASC";
		return dbExecutor.query( sql, new Object[] { configId }, new ResultHandler< byte[] >() {
			@Override
			public byte[] handle(ResultSet rs) throws SQLException {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				while ( rs.next() ) {
					try {
						byte[] bytes = rs.getBytes( "FFILTER" );
						if ( bytes != null ) {
						    os.write( bytes );
						}
					} catch (IOException e) {
						LogUtil.error( e.getMessage(), e );
					}
				}
				return os.toByteArray();
			}
		});
	}

	/**
	 * Stores the bill filter in BLOB_SIZE chunks; each row carries its own generated id, the
	 * config id, its index from 0 and the same control key. A null filter is treated as length 1,
	 * so one row is still written, with createSqlParameterBytes receiving null data, offset 0 and
	 * size 1.
	 */
	public void insertBill( TimingPushBillPO bill ) throws AbstractIntegratedException, SQLException {
		String blockSql = "INSERT INTO T_ABI_PUSH_BILL(FID, FCONFIGID, FFILTER, FFILTERINDEX, FCTRLKEY) VALUES (?,?,?,?,?)";
		byte[] blockData = bill.getFilterContent();
		Integer length = blockData == null ? 1 : blockData.length;
		// Same ceiling division as saveSchema: 32769 bytes gives 2 chunks, of 32768 and 1 bytes.
		int count = length % BLOB_SIZE == 0 ? length / BLOB_SIZE : length / BLOB_SIZE + 1 ;
		int contentSize = 0;
		int offset = 0;		
		ArrayList< Object[] > params = new ArrayList<Object[]>();
		for ( int i = 0; i < count; i++ ) {
			Object[] param = new Object[5];
			contentSize = length - i * BLOB_SIZE > BLOB_SIZE ? BLOB_SIZE : length - i * BLOB_SIZE;
			param[0] = dbExecutor.genStringId( "T_ABI_PUSH_BILL" );
			param[1] = bill.getConfigId();
			param[2] = dbExecutor.createSqlParameterBytes( blockData, offset, contentSize );
			param[3] = i;
			param[4] = bill.getCtrKey();
			offset += contentSize;
			params.add( param );
		}
		dbExecutor.executeBatch( blockSql, params );
	}

	/**
	 * Only the control key is taken, from the first chunk row in index order; the filter bytes are
	 * loaded through loadFilterContent. With no rows an empty bill is returned, not null.
	 */
	public TimingPushBillPO loadBillInfo( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FCTRLKEY, FFILTER FROM T_ABI_PUSH_BILL WHERE FCONFIGID = ? ORDER BY FFILTERINDEX ASC";
		return dbExecutor.query( sql, new Object[] { configId }, new ResultHandler< TimingPushBillPO >() {
			@Override
			public TimingPushBillPO handle(ResultSet rs) throws SQLException {
				TimingPushBillPO bill = new TimingPushBillPO();
				if ( rs.next() ) {
					bill.setCtrKey( rs.getString( "FCTRLKEY" ) );
				}
				return bill;
			}
		});
	}

	public void deleteBillConfig( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_BILL WHERE FCONFIGID = ?";
		dbExecutor.execute( sql, new Object[] { configId } );
	}

	public void deleteThumbnailInfo( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_THUMBNAIL_INFO WHERE FCONFIGID = ?";
		dbExecutor.execute( sql, new Object[] { configId } );
	}
	
	/**
	 * Returns the webhook URLs stored for a config by saveChatRobotSchedulePushConfigInfo, empty
	 * when there are none.
	 */
	public List< String > getWebhookListByConfigId( String configId ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FWEBHOOK FROM T_ABI_PUSH_CHAT_ROBOT "
				+ " WHERE FCONFIGID = ?";
		return dbExecutor.query( sql, new Object[] { configId }, new ResultHandler< List< String > >() {
			@Override
			public List< String > handle( ResultSet rs ) throws SQLException {
				List< String > list = new ArrayList< String > ( 8 );
				while ( rs.next() ) {
					list.add( rs.getString( "FWEBHOOK" ) );
				}
				return list;
			}
		});
	}
	
    /**
     * Loads chat-robot rows for many configs in one query; InSqlConditionBuilder produces the IN
     * condition sized to the list, and the ids are bound in list order.
     */
    public List< PushChatRobotDO > getPushChatRobot ( List< String > configIdList ) throws AbstractIntegratedException, SQLException {
    	InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder( configIdList.size() );
        StringBuilder sql = new StringBuilder( "SELECT FID,FCONFIGID,FWEBHOOK FROM T_ABI_PUSH_CHAT_ROBOT WHERE " );
        sql.append( inSqlConditionBuilder.build( "FCONFIGID" ) );
        return dbExecutor.query( sql.toString(), configIdList.toArray(), new ResultHandler< List< PushChatRobotDO > >() {
            @Override
            public List< PushChatRobotDO > handle( ResultSet rs ) throws SQLException {
                List< PushChatRobotDO > list = new ArrayList< PushChatRobotDO >( 16 );
                while ( rs.next() ) {
                    PushChatRobotDO pushChatRobotDO = new PushChatRobotDO();
                    pushChatRobotDO.setId( rs.getString( "FID" ) );
                    pushChatRobotDO.setConfigId( rs.getString( "FCONFIGID" ) );
                    pushChatRobotDO.setWebhook( rs.getString( "FWEBHOOK" ) );
                    list.add( pushChatRobotDO );
                }
                return list;
            }
        });
    }
    
    /**
     * Reads the mission-cloud settings of a config. When the config has no such row, a new empty
     * model is returned and the passed config model is not linked into it.
     */
    public MissionCloudPushConfigModel getMissionCloudPushConfigModel( LappSchedulePushConfigModel pushConfigModel ) throws AbstractIntegratedException, SQLException {
    	String sql = "SELECT M.FPUSHTOTARGET,M.FUSERIDS,M.FGROUPIDS FROM T_ABI_PUSH_MISSIONCLOUD M WHERE FCONFIGID=?";
    	return dbExecutor.query( sql, new Object[] { pushConfigModel.getId() }, new ResultHandler< MissionCloudPushConfigModel >() {
    		@Override
    		public MissionCloudPushConfigModel handle( ResultSet rs ) throws SQLException {
    			MissionCloudPushConfigModel model = new MissionCloudPushConfigModel();
    			if ( rs.next() ) {
    				model.setLappSchedulePushConfigModel( pushConfigModel );
    				model.setPushToTarget( rs.getInt( "FPUSHTOTARGET" ) );
    				model.setUserIds( rs.getString( "FUSERIDS" ) );
    				model.setGroupIds( rs.getString( "FGROUPIDS" ) );
    				model.setLappSchedulePushConfigModel( pushConfigModel );
    			}
    			return model;
    		}
    	});
    }

    /**
     * Records one outside reference of a schema. Exactly one of FREFTOID and FFULLPATH is stored:
     * a non-blank ref-to id is kept and the full path is written as null, otherwise the full path
     * is kept and the id is null. The ref type string goes through SchemaRefType.valueOf, so it
     * must be an exact constant name or valueOf throws IllegalArgumentException.
     */
    public void saveSchemaRef ( OutsideReference outsideRef, String schemaId ) throws AbstractIntegratedException, SQLException {
    	String sql = "INSERT INTO T_ABI_PUSH_SCHEMA_REF (FID,FUID,FSCHEMAID,FREFTOID,FFULLPATH,FREFTYPE) VALUES(?,?,?,?,?,?)";
    	Object[] param = new Object[6];
    	String fid = dbExecutor.genStringId( "T_ABI_PUSH_SCHEMA_REF" );
    	param[0] = fid;
    	param[1] = outsideRef.getUid();
    	param[2] = schemaId;
    	param[3] = StringUtils.isNotBlank( outsideRef.getRefToId() ) ? outsideRef.getRefToId() : null;
    	param[4] = StringUtils.isNotBlank( outsideRef.getRefToId() ) ? null : outsideRef.getRefToFullPath();
    	param[5] = SchemaRefType.valueOf( outsideRef.getRefType() ).toPersistance();
    	dbExecutor.execute( sql, param );
    }
    
    /**
     * Reads a schema's references back, turning the persisted ref type int into its constant name
     * so the value round-trips with saveSchemaRef.
     */
    public List< OutsideReference > loadSchemaRef ( String schemaId ) throws AbstractIntegratedException, SQLException {
    	String sql = "SELECT FID, FUID,FREFTOID,FFULLPATH,FREFTYPE FROM T_ABI_PUSH_SCHEMA_REF WHERE FSCHEMAID=?";
    	return dbExecutor.query( sql, new Object[] { schemaId }, new ResultHandler<List< OutsideReference > >() {
    		@Override
    		public List< OutsideReference > handle(ResultSet rs) throws SQLException {
    			List< OutsideReference > list = new ArrayList< OutsideReference >( 10 );
    			while( rs.next() ) {
    				OutsideReference outsideRef = new OutsideReference();
    				outsideRef.setRefToId( rs.getString( "FREFTOID" ) );
    				outsideRef.setRefToFullPath( rs.getString( "FFULLPATH" ) );
    				outsideRef.setRefType( SchemaRefType.getSchemaRefType( rs.getInt( "FREFTYPE" ) ).toString() );
    				outsideRef.setUid( rs.getString( "FUID" ) );
    				list.add( outsideRef );
    			}
    			return list;
    		}
    	});
    }
    
    /**
     * Removes every reference row of the schema at once.
     */
    public void deleteSchemaRef ( String schemaId ) throws AbstractIntegratedException, SQLException {
    	String sql = "DELETE FROM T_ABI_PUSH_SCHEMA_REF WHERE FSCHEMAID=?";
        dbExecutor.execute( sql, new Object[] { schemaId } );
    }
    
    public Boolean checkPushRecordByPublishId( String publishId, String userId ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FPUSHTIME, FANALYSISID, FCONFIGID, FPUBLISHID, FERRORMESSAGE FROM T_ABI_PUSH_RECORD WHERE FPUBLISHID = ? AND FUSERID = ?";
		return dbExecutor.query( sql, new Object[] { publishId, userId }, new ResultHandler< Boolean >() {
			@Override
			public Boolean handle( ResultSet rs ) throws SQLException {
				if ( rs.next() ) {
					return true;
				}
				return false;
			}
		});
    }
    
    public PublishInfo getPushRecordByPublishId( String publishId ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT A.FCREATORID, A.FCREATETIME FROM T_ABI_PUBLISH A WHERE A.FID = ?";
		return dbExecutor.query( sql, new Object[] { publishId }, new ResultHandler< PublishInfo >() {
			@Override
			public PublishInfo handle( ResultSet rs ) throws SQLException {
				PublishInfo publishInfo = new PublishInfo();
				while ( rs.next() ) {
					publishInfo.setCreatorId( rs.getString("FCREATORID") );
					publishInfo.setCreateTime( rs.getTimestamp( "FCREATETIME" ) );
				}
				return publishInfo;
			}
		});
    }

	/**
	 * Returns the row ids of references that point at a full path with the given type;
	 * updateSchemaRefToIdByRefId can then switch each of them to id form.
	 */
	public List<String> loadSchemaRefListByFullPath(String fullPath, String refType) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FUID,FREFTOID,FFULLPATH,FREFTYPE FROM T_ABI_PUSH_SCHEMA_REF WHERE FFULLPATH = ? AND FREFTYPE = ?";
        return dbExecutor.query(sql, new Object[] {fullPath, refType}, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(final ResultSet rs) throws SQLException {
            	List< String > refIds = new ArrayList< String >( 10 );
                while ( rs.next() ) {
                	refIds.add(rs.getString("FID"));
                }
                return refIds;
            }
        });
	}

	/**
	 * Switches a reference from path form to id form, clearing FFULLPATH so that only one of the
	 * two columns stays set.
	 */
	public void updateSchemaRefToIdByRefId(String fId, String mapId) throws SQLException, AbstractIntegratedException {
		String sql = "UPDATE T_ABI_PUSH_SCHEMA_REF SET FREFTOID = ?, FFULLPATH = ? WHERE FID = ?";
        Object[] param = new Object[3];
        param[0] = mapId;
        param[1] = null;
        param[2] = fId;
        dbExecutor.execute(sql, param);	 
	}
	
	/**
	 * Returns the row ids of references that point at a target id with the given type; the label
	 * "FId" finds the FID column because JDBC column labels are matched without regard to case.
	 */
	public List<String> loadSchemaRefListByRefToId(String refToId, String refType) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FUID,FREFTOID,FFULLPATH,FREFTYPE FROM T_ABI_PUSH_SCHEMA_REF WHERE FREFTOID = ? AND FREFTYPE = ?";
        return dbExecutor.query(sql, new Object[] {refToId, refType}, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(final ResultSet rs) throws SQLException {
            	List< String > refIds = new ArrayList< String >( 10 );
                while ( rs.next() ) {
                	refIds.add(rs.getString("FId"));
                }
                return refIds;
            }
        });
	}

	/**
	 * Reverse of updateSchemaRefToIdByRefId: stores a full path and clears the target id.
	 */
	public void updateRefFullPathByRefId(String fId, String fullpath) throws SQLException, AbstractIntegratedException {
		String sql = "UPDATE T_ABI_PUSH_SCHEMA_REF SET FREFTOID = ?, FFULLPATH = ? WHERE FID = ?";
        Object[] param = new Object[3];
        param[0] = null;
        param[1] = fullpath;
        param[2] = fId;
        dbExecutor.execute(sql, param);	 
	}
	
	/**
	 * Returns publishes whose FTYPE is "2" and that no push record refers to; the left join plus
	 * the IS NULL test keeps only publishes without a matching FPUBLISHID.
	 */
	public List<String> getAllMobilePublishIds() throws AbstractIntegratedException, SQLException {
		String sql = "SELECT A.FID FROM T_ABI_PUBLISH A LEFT JOIN T_ABI_PUSH_RECORD B ON A.FID = B.FPUBLISHID WHERE FTYPE = ? AND B.FPUBLISHID IS NULL";
		return dbExecutor.query(sql, new Object[] { String.valueOf( 2 ) }, new ResultHandler<List<String>>() {
					@Override
                    public List<String> handle(final ResultSet rs) throws SQLException {
                        List<String> publishIds = new ArrayList<String>(10);
                        while (rs.next()) {
                            publishIds.add(rs.getString("FID"));
                        }
                        return publishIds;
                    }
		});
	}
	
	/**
	 * Narrows the given ids to publishes created by the user with FTYPE "2". Parameters are added
	 * as user id, type, then the ids, matching the placeholder order; an empty id list returns a
	 * new empty list without querying.
	 */
	public List<String> getAllMobilePublishInfos(String userId, List<String> ids) throws AbstractIntegratedException, SQLException {
		if ( ids.isEmpty() ) {
			return new ArrayList< String >();
		}
		final StringBuilder sqlInIdBuilder = new StringBuilder();
		sqlInIdBuilder.append( '?' );
        for ( int i = 1; i < ids.size() ; i++ ) {
        	sqlInIdBuilder.append( ",?" );
        }
        String sqlInId = sqlInIdBuilder.toString();
        String sql = "SELECT A.FID FROM T_ABI_PUBLISH A WHERE A.FCREATORID = ? and A.FTYPE = ? AND A.FID IN (" + sqlInId + ")";
		List<String> queryValue = new ArrayList<String>();
		queryValue.add(userId);
		queryValue.add(String.valueOf(2));
		queryValue.addAll(ids);
		return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<List<String>>() {
			@Override
            public List<String> handle(final ResultSet rs) throws SQLException {
                List<String> publishIds = new ArrayList<String>(10);
                while (rs.next()) {
                    publishIds.add(rs.getString("FID"));
                }
                return publishIds;
            }
		});
	}
	
	/**
	 * Sync time is held as epoch milliseconds on the model and stored as a Date; the status is
	 * stored through toPersistance.
	 */
	public void saveSyncInfo(DatacenterSyncModel syncModel) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_DATACENTER (FDATACENTERUUID, FSYNCSTATUS, FSYNCTIME) VALUES(?,?,?)";
		Object[] params = new Object[3];
		params[0] = syncModel.getDatacenterUUID();
		params[1] = syncModel.getSyncStatus().toPersistance();
		params[2] = new Date(syncModel.getSyncTime());
		dbExecutor.execute(sql, params);
	}
	
	public void updateSyncInfo(DatacenterSyncModel syncModel) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_DATACENTER SET FSYNCSTATUS = ?, FSYNCTIME = ? WHERE FDATACENTERUUID = ?";
		Object[] params = new Object[3];
		params[0] = syncModel.getSyncStatus().toPersistance();
		params[1] = new Date(syncModel.getSyncTime());
		params[2] = syncModel.getDatacenterUUID();
		dbExecutor.execute(sql, params);
	}

	/**
	 * Touches only the sync time, setting it to the current time.
	 */
	public void updateSyncTime (String datacenterUUID) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_DATACENTER SET FSYNCTIME = ? WHERE FDATACENTERUUID = ?";
		Object[] params = new Object[2];
		params[0] = new Date(System.currentTimeMillis());
		params[1] = datacenterUUID;
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * Reads the first datacenter row, or null when the table is empty; FSYNCTIME must be non-null
	 * on that row because getTime is called on it.
	 */
	public DatacenterSyncModel getSyncInfo() throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FDATACENTERUUID, FSYNCSTATUS, FSYNCTIME FROM T_ABI_DATACENTER";
		return dbExecutor.query(sql, new Object[0], new ResultHandler<DatacenterSyncModel>() {
			@Override
            public DatacenterSyncModel handle(final ResultSet rs) throws SQLException {
                if (rs.next()) {
                    DatacenterSyncModel syncModel = new DatacenterSyncModel();
                    syncModel.setDatacenterUUID(rs.getString("FDATACENTERUUID"));
                    syncModel.setSyncStatus(DatacenterSyncModel.SyncStatusEnum.fromPersistance(
						rs.getString("FSYNCSTATUS")));
					syncModel.setSyncTime(rs.getTimestamp("FSYNCTIME").getTime());
                    return syncModel;
                }
                return null;
            }
		});
	}
	
	/**
	 * Loads publish details for the given ids. For bill and report sources the display name comes
	 * from IntegratedHelper.queryFormDisplayName and the group path is resolved after the loop in
	 * a single queryFormFullPath call over all collected tag ids; other sources take the theme
	 * name and theme group name from the joins.
	 */
	public List<LappPublishVO> loadPublishInfos(String [] publishIds) throws AbstractIntegratedException, SQLException {
		final StringBuilder sqlInIdBuilder = new StringBuilder();
		sqlInIdBuilder.append( '?' );
        // One placeholder per id, e.g. three ids give "?,?,?"; the array is passed unchanged as
        // the parameters.
        for ( int i = 1; i < publishIds.length ; i++ ) {
        	sqlInIdBuilder.append( ",?" );
        }
        String sqlInId = sqlInIdBuilder.toString();
        String sql = "SELECT P.FID, P.FNAME AS PUBLISHNAME, P.FTYPE, P.FTAGID, THEME.FNAME, TQTG.FNAME AS THEMEGROUPNAME, "
				+ " EXTRPT.FNAME AS EXTRPTNAME, TQEG.FID AS EXTRPTGROUPID, TQEG.FNAME AS EXTRPTGROUPNAME, "
				+ " P.FCARRYDATA, FSOURCE FROM T_ABI_PUBLISH P "
				+ " LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID "
				+ " LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID "
				+ " LEFT JOIN T_ABI_EXTRPT_INFO EXTRPT ON EXTRPT.FID = P.FTAGID"
				+ " LEFT JOIN T_ABI_EXTRPT_GROUP TQEG ON TQEG.FID = EXTRPT.FGROUPID"
				+ " where P.FID in (" + sqlInId + ")";
		return dbExecutor.query( sql, publishIds, new ResultHandler< List< LappPublishVO > >() {
			@Override
			public List< LappPublishVO > handle( ResultSet rs ) throws SQLException {
				List< LappPublishVO > lappPublishVOList = new ArrayList< LappPublishVO >( 10 );
				Map< String, String > publishSourceGroupIdMap = new HashMap< String, String >( 16 );
				while ( rs.next() ) {
					LappPublishVO lappPublishVO = new LappPublishVO();
					lappPublishVO.setId( rs.getString( "FID" ) );
					lappPublishVO.setPublishTargetType( Integer.parseInt( rs.getString( "FTYPE" ) ) );
					String publishSourceType = rs.getString( "FSOURCE" );
					if ( PublishSourceEnum.bill.name().equals( publishSourceType ) 
							|| PublishSourceEnum.report.name().equals( publishSourceType ) ) {
						try {
							lappPublishVO.setPublishSourceName( IntegratedHelper.queryFormDisplayName( rs.getString( "FTAGID" ) ) );
							publishSourceGroupIdMap.put( lappPublishVO.getId(), rs.getString( "FTAGID" ) );
						} catch (IntegratedRuntimeException e) {
							// The handler may only throw SQLException, so the helper's runtime
							// exception is wrapped to reach the caller through the executor.
							throw new SQLException( e );
						}
					} else {
					    lappPublishVO.setPublishSourceName( rs.getString( "FNAME" ) );
					    lappPublishVO.setPublishSourceGroupName( rs.getString( "THEMEGROUPNAME" ) );
					}
					lappPublishVO.setName( rs.getString( "PUBLISHNAME" ) );
					lappPublishVO.setPublishSourceType( publishSourceType );
					boolean carryData = rs.getBoolean( "FCARRYDATA" );
					lappPublishVO.setCarryData( carryData );
					lappPublishVOList.add( lappPublishVO );
				}
				// Second pass: only publishes recorded in publishSourceGroupIdMap get a group name
				// from the batched lookup; the rest keep the theme group name set in the loop.
				Map< String, String > publishSourceGroupNameMap = IntegratedHelper.queryFormFullPath( publishSourceGroupIdMap.values() );
				for ( PublishVO publishVO : lappPublishVOList ) {
					String publishSourceGroupId = publishSourceGroupIdMap.get( publishVO.getId() );
					if ( publishSourceGroupId != null ) {
					    publishVO.setPublishSourceGroupName( publishSourceGroupNameMap.get( publishSourceGroupId ) );
					}
				}
				return lappPublishVOList;
			}
		});
	}
	
	/**
	 * Paged-list variant of loadPublishInfos. It adds schema source, times, creator, modifier and
	 * collaboration space columns, and appends the ORDER BY fragment from
	 * PublishUtil.generateSortConditionSql for alias P after the IN list.
	 */
	public List<LappPublishVO> loadPublishInfosByPagination (String [] publishIds, String sortField, String sortOrder) throws AbstractIntegratedException, SQLException {
		StringBuilder sqlStringBuilder = new StringBuilder();
		final StringBuilder sqlInIdBuilder = new StringBuilder();
		sqlInIdBuilder.append( '?' );
        for ( int i = 1; i < publishIds.length ; i++ ) {
        	sqlInIdBuilder.append( ",?" );
        }
        String sqlInId = sqlInIdBuilder.toString();
		String selectClause = "SELECT P.FID, P.FTYPE, P.FTAGID, P.FCREATETIME, P.FNAME AS FPUBLISHNAME, S.FSOURCE AS FSCHEMATYPE, P.FSCHEMAUPDATETIME, "
				+ " THEME.FNAME, TQTG.FNAME AS THEMEGROUPNAME,EXTRPT.FNAME AS EXTRPTNAME, TQEG.FID AS EXTRPTGROUPID, TQEG.FNAME AS EXTRPTGROUPNAME, P.FCARRYDATA, P.FSOURCE, "
				+ "P.FMODIFIERID, P.FCREATORID, P.FSPACEID, "
				+ " TQCS.FNAME AS FSPACENAME, TQCS.FSPACETYPE "
				+ " FROM T_ABI_PUBLISH P "
				+ " LEFT JOIN T_ABI_SASCHEMA S ON P.FID = S.FBIZTAG "
				+ " LEFT JOIN T_ABI_THEME THEME ON THEME.FID = P.FTAGID "
				+ " LEFT JOIN T_ABI_EXTRPT_INFO EXTRPT ON EXTRPT.FID = P.FTAGID"
				+ " LEFT JOIN T_ABI_EXTRPT_GROUP TQEG ON TQEG.FID = EXTRPT.FGROUPID "
				+ " LEFT JOIN T_ABI_THEME_GROUP TQTG ON TQTG.FID = THEME.FTHEMEGROUPID "
				+ " LEFT JOIN T_ABI_COLLABORATION_SPACE TQCS ON P.FSPACEID = TQCS.FID "
				+ " WHERE P.FID in (" + sqlInId + ")";
		sqlStringBuilder.append( selectClause );
		String sqlSortFieldAndOrder = PublishUtil.generateSortConditionSql(sortField, sortOrder, "P");
		sqlStringBuilder.append( sqlSortFieldAndOrder );
		return dbExecutor.query( sqlStringBuilder.toString(), publishIds, new ResultHandler< List< LappPublishVO > >() {
			@Override
			public List< LappPublishVO > handle( ResultSet rs ) throws SQLException {
				// Fetched once per query; rows whose space id equals it are marked preset.
				String presetUserId = IntegratedHelper.getPresetUserId();
				List< LappPublishVO > lappPublishVOList = new ArrayList< LappPublishVO >( 10 );
				Map< String, String > publishSourceGroupIdMap = new HashMap< String, String >( 16 );
				while ( rs.next() ) {
					LappPublishVO lappPublishVO = new LappPublishVO();
					lappPublishVO.setSchemaType( rs.getString( "FSCHEMATYPE" ) );
					lappPublishVO.setCreateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FCREATETIME"  ) ) );
					lappPublishVO.setSchemaUpdateFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FSCHEMAUPDATETIME"  ) ) );
					String publishName = rs.getString( "FPUBLISHNAME" );
					// Names longer than 36 characters have their last 36 characters removed, so a
					// 40-character name keeps its first 4; shorter names are left whole.
					if ( publishName.length() > 36 ) {
						publishName = publishName.substring( 0, publishName.length() - 36 );
					}
					lappPublishVO.setName( publishName );
					lappPublishVO.setId( rs.getString( "FID" ) );
					lappPublishVO.setSpaceId( rs.getString( "FSPACEID" ) );
					lappPublishVO.setPublishTargetType( Integer.parseInt( rs.getString( "FTYPE" ) ) );
					String publishSourceType = rs.getString( "FSOURCE" );
					if ( PublishSourceEnum.bill.name().equals( publishSourceType ) 
							|| PublishSourceEnum.report.name().equals( publishSourceType ) ) {
						try {
							lappPublishVO.setPublishSourceName( IntegratedHelper.queryFormDisplayName( rs.getString( "FTAGID" ) ) );
							publishSourceGroupIdMap.put( lappPublishVO.getId(), rs.getString( "FTAGID" ) );
						} catch (IntegratedRuntimeException e) {
							throw new SQLException( e );
						}
					} else {
					    lappPublishVO.setPublishSourceName( rs.getString( "FNAME" ) );
					    lappPublishVO.setPublishSourceGroupName( rs.getString( "THEMEGROUPNAME" ) );
					}
					lappPublishVO.setPublishSourceType( publishSourceType );
					boolean carryData = rs.getBoolean( "FCARRYDATA" );
					lappPublishVO.setCarryData( carryData );
					lappPublishVO.setCreatorId( rs.getString( "FCREATORID" ) );
					lappPublishVO.setModifierId( rs.getString( "FMODIFIERID" ) );
					lappPublishVO.setSpaceId( rs.getString( "FSPACEID" ) );
					// The user id is filled from FSPACEID, the same value as the space id.
					lappPublishVO.setUserId( rs.getString( "FSPACEID" ) );
					lappPublishVO.setPreset( presetUserId.equals( rs.getString( "FSPACEID" ) ) );
					lappPublishVO.setSpaceName( rs.getString( "FSPACENAME" ) );
					lappPublishVO.setSpaceType( rs.getString( "FSPACETYPE" ) );
					lappPublishVOList.add( lappPublishVO );
				}
				Map< String, String > publishSourceGroupNameMap = IntegratedHelper.queryFormFullPath( publishSourceGroupIdMap.values() );
				for ( PublishVO publishVO : lappPublishVOList ) {
					String publishSourceGroupId = publishSourceGroupIdMap.get( publishVO.getId() );
					if ( publishSourceGroupId != null ) {
					    publishVO.setPublishSourceGroupName( publishSourceGroupNameMap.get( publishSourceGroupId ) );
					}
				}
				return lappPublishVOList;
			}
		});
	}
	
	/**
	 * Counts how many of the given ids exist in T_ABI_PUBLISH; returns 0 if the query yields no
	 * row.
	 */
	public Integer loadPublishInfosCount ( String[] publishIds ) throws AbstractIntegratedException, SQLException {
		StringBuilder sqlStringBuilder = new StringBuilder();
		final StringBuilder sqlInIdBuilder = new StringBuilder();
		sqlInIdBuilder.append( '?' );
        for ( int i = 1; i < publishIds.length ; i++ ) {
        	sqlInIdBuilder.append( ",?" );
        }
        String sqlInId = sqlInIdBuilder.toString();
		String selectClause = "SELECT COUNT(*) AS FNUMBER "
				+ " FROM T_ABI_PUBLISH "
				+ " WHERE FID in (" + sqlInId + ")";
		sqlStringBuilder.append( selectClause );
		return dbExecutor.query( sqlStringBuilder.toString(), publishIds, new ResultHandler< Integer >() {
			@Override
			public Integer handle( ResultSet rs ) throws SQLException {
				if ( rs.next() ) {
					return rs.getInt( "FNUMBER" );
				}
				return 0;
			}
		});
	}

	/**
	 * Reads the first third-party config row; an empty object, not null, is returned when none
	 * exists.
	 */
	public ThirdPartyConfig getThirdPartyConfig() throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FAPPID, FAPPUSERTYPE, FAPPIMAGEFILE FROM T_ABI_THIRDPARTY_CONFIG";
		return dbExecutor.query(sql, new Object[0], new ResultHandler<ThirdPartyConfig>() {
			@Override
			public ThirdPartyConfig handle(ResultSet rs) throws SQLException {
				ThirdPartyConfig thirdPartyConfig = new ThirdPartyConfig();
				if (rs.next()) {
					thirdPartyConfig.setId(rs.getString("FID"));
					thirdPartyConfig.setAppId(rs.getString("FAPPID"));
					thirdPartyConfig.setAppUserType(ThirdPartyConfig.AppUserType.fromPersistance(rs.getString("FAPPUSERTYPE")));
					thirdPartyConfig.setAppImageFile(rs.getString("FAPPIMAGEFILE"));
				}

				return thirdPartyConfig;
			}
		});
	}
	
	/**
	 * Inserts with a generated id and writes that id back into the passed object after the insert,
	 * so the same object can then be used with updateThirdPartyConfig or deleteThirdPartyConfig.
	 */
	public void saveThirdPartyConfig(ThirdPartyConfig thirdPartyConfig) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_THIRDPARTY_CONFIG "
				+ "(FID, FAPPID, FAPPUSERTYPE, FAPPIMAGEFILE) VALUES(?,?,?,?)";
		String fId = dbExecutor.genStringId("T_ABI_THIRDPARTY_CONFIG");
		Object[] params = new Object[4];
		params[0] = fId;
		params[1] = thirdPartyConfig.getAppId();
		params[2] = thirdPartyConfig.getAppUserType().toPersistance();
		params[3] = thirdPartyConfig.getAppImageFile();
		dbExecutor.execute(sql, params);
		thirdPartyConfig.setId(fId);
	}
	
    /**
     * App user type is stored through toPersistance and read back with
     * AppUserType.fromPersistance; the row is found by the object's id.
     */
    public void updateThirdPartyConfig(ThirdPartyConfig thirdPartyConfig) throws AbstractIntegratedException, SQLException {
    	String sql = "UPDATE T_ABI_THIRDPARTY_CONFIG SET FAPPID = ?, "
				+ "FAPPUSERTYPE = ?, FAPPIMAGEFILE = ? WHERE FID = ?";
		Object[] params = new Object[4];
		params[0] = thirdPartyConfig.getAppId();
		params[1] = thirdPartyConfig.getAppUserType().toPersistance();
		params[2] = thirdPartyConfig.getAppImageFile();
		params[3] = thirdPartyConfig.getId();
		dbExecutor.execute(sql, params);
	}
    
    public void deleteThirdPartyConfig(final String id) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_THIRDPARTY_CONFIG WHERE FID = ?";
		Object[] params = new Object[1];
		params[0] = id;
		dbExecutor.execute(sql, params);
	}
    
	/**
	 * App type is stored as String.valueOf of the enum and read back with AppType.valueOf, so the
	 * stored text must equal the constant name.
	 */
	public void updatePublishLappConfig(PublishLappConfig publishLappConfig) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_PUB_LAPP_CONFIG SET FAPPTYPE = ?, FORDERID = ? WHERE FID = ?";
		Object[] params = new Object[3];
		params[0] = String.valueOf(publishLappConfig.getAppType());
		params[1] = publishLappConfig.getOrderId();
		params[2] = publishLappConfig.getId();
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * Returns the generated id rather than setting it on the passed object.
	 */
	public String savePublishLappConfig(PublishLappConfig publishLappConfig) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_PUB_LAPP_CONFIG (FID, FAPPTYPE, FORDERID) VALUES(?,?,?)";
		String id = dbExecutor.genStringId("T_ABI_PUB_LAPP_CONFIG");
		Object[] params = new Object[3];
		params[0] = id;
		params[1] = String.valueOf(publishLappConfig.getAppType());
		params[2] = publishLappConfig.getOrderId();
		dbExecutor.execute(sql, params);
		return id;
	}
	
	/**
	 * Removes every row with that app type, not just one.
	 */
	public void deletePublishLappConfig(LappUserContext.AppType appType) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUB_LAPP_CONFIG WHERE FAPPTYPE = ?";
		Object[] params = {String.valueOf(appType)};
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * Returns all app configs, highest FORDERID first.
	 */
	public List<PublishLappConfig> loadPublishLappConfigs() throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FAPPTYPE, FORDERID FROM T_ABI_PUB_LAPP_CONFIG ORDER BY FORDERID DESC";
		return dbExecutor.query(sql, new Object[0], new ResultHandler<List<PublishLappConfig>>() {
			@Override
            public List<PublishLappConfig> handle(final ResultSet rs) throws SQLException {
				List<PublishLappConfig> publishLappConfigs = new ArrayList<PublishLappConfig>(10);
                while ( rs.next() ) {
                    PublishLappConfig publishLappConfig = new PublishLappConfig();
                    publishLappConfig.setId( rs.getString("FID") );
                    publishLappConfig.setAppType(LappUserContext.AppType.valueOf( rs.getString("FAPPTYPE") ));
                    publishLappConfig.setOrderId(rs.getInt("FORDERID"));
                    publishLappConfigs.add(publishLappConfig);
                }

                return publishLappConfigs;
            }
		});
	}

	/**
	 * Returns the first row for the app type, or null when none exists.
	 */
	public PublishLappConfig loadPublishLappConfig(LappUserContext.AppType appType) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FAPPTYPE, FORDERID FROM T_ABI_PUB_LAPP_CONFIG WHERE FAPPTYPE = ? ";
		Object[] params = {String.valueOf(appType)};
		return  dbExecutor.query(sql, params, new ResultHandler<PublishLappConfig>() {
			@Override
			public PublishLappConfig handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
                    PublishLappConfig publishLappConfig = new PublishLappConfig();
                    publishLappConfig.setId( rs.getString("FID") );
                    publishLappConfig.setAppType(LappUserContext.AppType.valueOf( rs.getString("FAPPTYPE") ));
                    publishLappConfig.setOrderId(rs.getInt("FORDERID"));
                    return publishLappConfig;
				}
				return null;
			}
		});
	}
  
	/**
	 * Lists one user's push executions (method name 'pushExecute') whose execute time lies in the
	 * inclusive range from dateMin to dateMax. The inner select filters first; the left join to
	 * the config table then shows whether the source config still exists.
	 */
	public List<ScheduleExecuteVO> findScheduleExecuteListByUserId (String userId, Date dateMin, Date dateMax) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, PCI.FID AS CONFIGID, "
				+ " PCI.FPUSHTARGET AS PUSHTYPE"
				+ " FROM "
				+ "     (SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE "
				+ "     WHERE SE.FUSERID=? AND SE.FMETHODNAME='pushExecute' AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE "
				+ " LEFT JOIN T_ABI_PUSH_CONFIG_INFO PCI ON SE.FSOURCEID=PCI.FID ";
		Object [] params = { userId, dateMin, dateMax };
		return dbExecutor.query( sql, params, new ResultHandler< List< ScheduleExecuteVO > >() {
			@Override
			public List< ScheduleExecuteVO > handle( ResultSet rs ) throws SQLException {
				// This local variable shadows the IntegratedHelper class, so the formatDateTime
				// calls below go through the registered IIntegratedHelperStrategy rather than the
				// static helper.
				IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy( IIntegratedHelperStrategy.class );
				List< ScheduleExecuteVO > voList = new ArrayList< ScheduleExecuteVO > ( 10 );
				while ( rs.next() ) {
					ScheduleExecuteVO scheduleExecute = new ScheduleExecuteVO();
					scheduleExecute.setId( rs.getString("FID") );
					scheduleExecute.setScheduleName( rs.getString( "FSCHEDULENAME" ) );
					scheduleExecute.setSourceId( rs.getString( "FSOURCEID" ) );
					scheduleExecute.setSourceName( rs.getString( "FSOURCENAME" ) );
					String pushType = rs.getString( "PUSHTYPE" );
					String methodName = rs.getString( "FMETHODNAME" );
					scheduleExecute.setSourceTargetType( pushType );
					scheduleExecute.setMethodName( methodName );
					scheduleExecute.setExecuteState( rs.getInt( "FEXECUTESTATE" ) );
					long fexecutetime = rs.getTimestamp( "FEXECUTETIME" ).getTime();
					scheduleExecute.setExecuteTime( fexecutetime );
					String executeTimeFormat = IntegratedHelper.formatDateTime( new Date( fexecutetime ) );
					scheduleExecute.setExecuteTimeFormat( executeTimeFormat );
					// The end time is optional; when FENDTIME is null the end fields stay unset.
					if ( rs.getTimestamp( "FENDTIME" ) != null ) {
						long fendtime = rs.getTimestamp( "FENDTIME" ).getTime();
					    scheduleExecute.setEndTime( fendtime );
					    String endTimeFormat = IntegratedHelper.formatDateTime( new Date( fendtime ) );
					    scheduleExecute.setEndTimeFormat( endTimeFormat );
					} 
					// The source counts as existing when the left join found a config id.
					scheduleExecute.setSourceExist( StringUtils.isNotBlank( rs.getString( "CONFIGID" ) ) );
					voList.add(scheduleExecute);
				}
				return voList;
			}
		});
	}
	
	/**
	 * Loads one push execution with its config's push target and collaboration space details; an
	 * empty object is returned when the id does not match a 'pushExecute' row.
	 */
	public ScheduleExecuteVO findById( String id ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, "
				+ " PCI.FPUSHTARGET AS PUSHTYPE, "
				+ " PCI.FSPACEID, TS.FNAME AS SPACENAME, TS.FSPACETYPE AS SPACETYPE, TS.FCREATORID AS SPACECREATORID"
				+ " FROM "
				+ "     (SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE "
				+ "     WHERE SE.FID=? AND SE.FMETHODNAME='pushExecute') SE "
				+ " LEFT JOIN T_ABI_PUSH_CONFIG_INFO PCI ON SE.FSOURCEID=PCI.FID "
				+ " LEFT JOIN T_ABI_COLLABORATION_SPACE TS ON PCI.FSPACEID = TS.FID ";
		Object [] params = { id };
		return dbExecutor.query( sql, params, new ResultHandler< ScheduleExecuteVO >() {
			@Override
			public ScheduleExecuteVO handle( ResultSet rs ) throws SQLException {
				IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy( IIntegratedHelperStrategy.class );
				ScheduleExecuteVO scheduleExecute = new ScheduleExecuteVO();
				if ( rs.next() ) {
					scheduleExecute.setId( rs.getString("FID") );
					scheduleExecute.setScheduleName( rs.getString( "FSCHEDULENAME" ) );
					scheduleExecute.setSourceId( rs.getString( "FSOURCEID" ) );
					String pushType = rs.getString( "PUSHTYPE" );
					String methodName = rs.getString( "FMETHODNAME" );
					scheduleExecute.setSourceTargetType( pushType );
					scheduleExecute.setMethodName( methodName );
					scheduleExecute.setExecuteState( rs.getInt( "FEXECUTESTATE" ) );
					long fexecutetime = rs.getTimestamp( "FEXECUTETIME" ).getTime();
					scheduleExecute.setExecuteTime( fexecutetime );
					String executeTimeFormat = IntegratedHelper.formatDateTime( new Date( fexecutetime ) );
					scheduleExecute.setExecuteTimeFormat( executeTimeFormat );
					if ( rs.getTimestamp( "FENDTIME" ) != null ) {
						long fendtime = rs.getTimestamp( "FENDTIME" ).getTime();
					    scheduleExecute.setEndTime( fendtime );
					    String endTimeFormat = IntegratedHelper.formatDateTime( new Date( fendtime ) );
					    scheduleExecute.setEndTimeFormat( endTimeFormat );
					}
					scheduleExecute.setSpaceId( rs.getString( "FSPACEID" ) );
					scheduleExecute.setSpaceName( rs.getString( "SPACENAME" ) );
					// getInt reads a missing space type as 0 when the left join finds no space.
					scheduleExecute.setSpaceType( rs.getInt( "SPACETYPE" ) );
					scheduleExecute.setSpaceCreatorId( rs.getString( "SPACECREATORID" ) );
					// Here existence is judged from the joined push target rather than from the
					// config id.
					scheduleExecute.setSourceExist( StringUtils.isNotEmpty( pushType ) );
				}
				return scheduleExecute;
			}
		});
	}

	/**
	 * Loads a space's record-retention setting for a push target, or null when none exists. The
	 * push target type is bound as the first character of its decimal string, e.g. 3 becomes '3',
	 * and the delete, update and save methods convert it the same way so their keys match.
	 * FSTRATEGY is read as a number and turned into a strategy name through getStrategyByIndex.
	 */
	public PushRecordConfig loadPushRecordConfigInfo(String spaceId, int pushTargetType) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FUSERID, FPUSHTARGETTYPE, FSTRATEGY, FVALUE, FSPACEID FROM T_ABI_PUSH_RECORD_CONFIG WHERE FPUSHTARGETTYPE = ? AND FSPACEID = ? ";
		Object[] params = new Object[2];
		params[0] = String.valueOf(pushTargetType).charAt(0);
		params[1] = spaceId;
		return dbExecutor.query(sql, params, new ResultHandler<PushRecordConfig>() {
			@Override
			public PushRecordConfig handle(ResultSet rs) throws SQLException {
				PushRecordConfig lappPushRecordConfig = new PushRecordConfig();
				if (rs.next()) {
					lappPushRecordConfig.setId(rs.getString("fid"));
					lappPushRecordConfig.setUserId(rs.getString("fuserid"));
					lappPushRecordConfig.setPushTargetType(rs.getInt("fpushtargettype"));
					int fStrategy = Integer.parseInt(rs.getString("fstrategy"));
					lappPushRecordConfig.setStrategy(PushRecordSavingStrategy.getStrategyByIndex(fStrategy).name());
					lappPushRecordConfig.setValue(rs.getString("fvalue"));
					return lappPushRecordConfig;
				}
				return null;
			}
		});
	}
	
	public void deleteLappPushRecordConfig(PushRecordConfig lappPushRecordConfig) throws AbstractIntegratedException, SQLException {
		String sql = "DELETE FROM T_ABI_PUSH_RECORD_CONFIG WHERE FSPACEID = ? AND FPUSHTARGETTYPE = ?";
		Object[] params = new Object[2];
		params[0] = lappPushRecordConfig.getSpaceId();
		params[1] = String.valueOf(lappPushRecordConfig.getPushTargetType()).charAt(0);
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * Changes strategy and value of the setting identified by space and push target type.
	 */
	public void updateLappPushRecordConfig(PushRecordConfig lappPushRecordConfig) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_PUSH_RECORD_CONFIG SET FSTRATEGY = ?, FVALUE = ? WHERE FSPACEID = ? AND FPUSHTARGETTYPE = ?";
		Object[] params = new Object[4];
		params[0] = PushRecordSavingStrategy.getStrategyByName(lappPushRecordConfig.getStrategy());
		params[1] = lappPushRecordConfig.getValue();
		params[2] = lappPushRecordConfig.getSpaceId();
		params[3] = String.valueOf(lappPushRecordConfig.getPushTargetType()).charAt(0);
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * Generates an id for a new retention setting; saveLappPushRecordConfig writes getId() as FID
	 * and does not generate one itself.
	 */
	public String createLappPushRecordPKId() {
		return dbExecutor.genStringId( "T_ABI_PUSH_RECORD_STORAGE_SET" );
	}
	
	public void saveLappPushRecordConfig(PushRecordConfig lappPushRecordConfig) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_PUSH_RECORD_CONFIG (FID, FUSERID, FPUSHTARGETTYPE, FSTRATEGY, FVALUE, FSPACEID) VALUES (?, ?, ?, ?, ?, ?)";
		Object[] params = new Object[6];
		params[0] = lappPushRecordConfig.getId();
		params[1] = lappPushRecordConfig.getUserId();
		params[2] = String.valueOf(lappPushRecordConfig.getPushTargetType()).charAt(0);
		// The strategy name from the model is converted through getStrategyByName, while loading
		// goes the other way through getStrategyByIndex.
		params[3] = PushRecordSavingStrategy.getStrategyByName(lappPushRecordConfig.getStrategy());
		params[4] = lappPushRecordConfig.getValue();
		params[5] = lappPushRecordConfig.getSpaceId();
		dbExecutor.execute(sql, params);
	}
    
    /**
     * Counts a user's push records for a config, parsing the count column from its text form.
     */
    public Integer loadPublishInfoCount ( String configId, String userId ) throws AbstractIntegratedException, SQLException {
    	String sql = "SELECT count(*) sum FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ? AND FUSERID = ?" ;
        Object [] param = new Object[2];
        param[0] = configId;
        param[1] = userId;
        return dbExecutor.query( sql, param, new ResultHandler< Integer >() {		
            @Override
          	public Integer handle( ResultSet rs) throws SQLException {
          		if ( rs.next() ) {
          			return Integer.parseInt(rs.getString("sum"));
          		}
          		return 0;
          	}	
      	    });
    }
    
	/**
	 * Returns a user's records for a config pushed strictly before the given time, carrying only
	 * the id and, when not blank, the publish id.
	 */
	public List< PushRecord > loadPushRecordNotInSpecifiedTime( String configId, String userId, Date date ) 
            throws AbstractIntegratedException, SQLException {
        String sql = "select fid, fpublishid from T_ABI_PUSH_RECORD where fconfigid = ? and fuserid = ? and fpushtime < ?";
        Object[] params = new Object[3];
        params[0] = configId;
        params[1] = userId;
        params[2] = date;
        return dbExecutor.query( sql, params, new ResultHandler< List< PushRecord > >() {
            @Override
            public List< PushRecord > handle( ResultSet rs ) throws SQLException {
                List< PushRecord> delPushRecordList = new ArrayList< PushRecord >( 20 );
                while ( rs.next() ) {
                    PushRecord pushRecord = new PushRecord();
                    String fid = rs.getString( "FID" );
                    pushRecord.setId ( fid );
                    String fPublishid = rs.getString( "FPUBLISHID" );
                    if  ( !StringUtils.isBlank( fPublishid ) ) {
                    	 pushRecord.setPublishId ( fPublishid );
                    }
                    delPushRecordList.add( pushRecord );          
                }
                return delPushRecordList;
            }
        });
    }
	
	/**
	 * Like loadPushRecordNotInSpecifiedTime but oldest first, and it also carries the name and the
	 * config id passed in; the publish id is set only when non-empty.
	 */
	public List< PushRecord > loadPublishInfoByMonthLimit( String configId, String userId, Date subTime ) 
            throws AbstractIntegratedException, SQLException {
        String sql = "select fid, fpublishid, fname from t_abi_push_record where fconfigid = ? and fuserid = ? and fpushtime < ?" +
                " order by fpushtime asc";
        Object[] params = new Object[3];
        params[0] = configId;
        params[1] = userId;
        params[2] = subTime;
        return dbExecutor.query( sql, params, new ResultHandler< List< PushRecord > >() {
			@Override
            public List< PushRecord > handle( ResultSet rs ) throws SQLException {
                List< PushRecord> delPushRecordList = new ArrayList< PushRecord >( 20 );
                while ( rs.next() ) {
                    PushRecord pushRecord = new PushRecord();
                    String fid = rs.getString( "FID" );
                    pushRecord.setId ( fid );
                    pushRecord.setConfigId ( configId );
                    String fpublishid = rs.getString( "FPUBLISHID" );
                    String fname = rs.getString( "FNAME" );
                    pushRecord.setName( fname );
                    if ( !fpublishid.isEmpty() ) {
                    	 pushRecord.setPublishId ( fpublishid );
                    }
                    delPushRecordList.add( pushRecord );
                }
                return delPushRecordList;
            }
        });
    }
	
	/**
	 * Returns at most setValue records pushed within the inclusive range, newest first.
	 * subTime.get(1) is the lower bound and subTime.get(0) the upper, so the list must hold at
	 * least two dates in that order. Rows past the limit are still read but dropped: with setValue
	 * 3 and five rows the three newest are kept, and setValue 0 or less gives an empty list.
	 */
	public List< PushRecord > selectPublishInfoByMonthLimit(String configId, String userId, final List< Date > subTime, final int setValue) 
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FNAME, FPUSHTIME, FANALYSISID, FCONFIGID, FPUBLISHID, FERRORMESSAGE FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ? AND FUSERID = ? and FPUSHTIME between ? and ? ORDER BY FPUSHTIME DESC";
		Object[] params = new Object[4];
		params[0] = configId;
		params[1] = userId;
		params[2] = subTime.get( 1 );
		params[3] = subTime.get( 0 );	
		return dbExecutor.query(
				sql,params,
				new ResultHandler<List<PushRecord>>() {
					@Override
					public List<PushRecord> handle(ResultSet rs) throws SQLException {
						int value = setValue;
                        List< PushRecord > listVO = new ArrayList< PushRecord >( 10 );
                        while ( rs.next() ) {
                        	PushRecord vo = new PushRecord();
                        	vo.setId( rs.getString( "FID" ) );
                        	vo.setName( rs.getString( "FNAME" ) );
                            // Push time here is the raw column text, not the seconds-based
                            // formatting used by loadAllPushRecord.
                            vo.setPushTime( rs.getString( "FPUSHTIME" ) );
                            vo.setPushFormatTime( IntegratedHelper.formatDateTime( rs.getTimestamp( "FPUSHTIME" ) ) );
                            vo.setAnalysisId( rs.getString( "FANALYSISID" ) );
                            vo.setConfigId( rs.getString( "FCONFIGID" ) );
                            vo.setPublishId( rs.getString( "FPUBLISHID" ) );
                            vo.setErrorMessage( rs.getString( "FERRORMESSAGE" ) );
                            if ( value > 0 ) {
                            	listVO .add( vo );
                            	value--;
                            }
                        }
                        return listVO ;
                    }
				});
	}
	
	/**
	 * Because the WHERE clause tests the joined chat-robot row, only configs with at least one
	 * chat-robot row match; otherwise -1 is returned.
	 */
	public int loadPushTargetTypeByConfigId( String configId ) 
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT C.FPUSHTARGET FROM T_ABI_PUSH_CONFIG_INFO C LEFT JOIN T_ABI_PUSH_CHAT_ROBOT R ON C.FID = R.FCONFIGID WHERE R.fconfigid = ?";
        Object[] param = new Object[1];
        param[0] = configId;
        return dbExecutor.query( sql, param, new ResultHandler< Integer >() {
			@Override
          	public Integer handle( ResultSet rs) throws SQLException {
          		if ( rs.next() ) {
          			return Integer.parseInt(rs.getString("FPUSHTARGET"));
          		}
          		return -1;
          	}	
      	    });
    }
	
	/**
	 * Returns the configs of a space tagged either with the theme itself or with a publish of that
	 * theme in the same space. Each row's schedule is decoded and only its period's persisted
	 * value is kept, so FSCHEDULE must decode to a schedule with a period.
	 */
	public List< PushDetailVO > getLappPushByThemeID( String spaceId, String themeId ) throws AbstractIntegratedException, SQLException {
		String sqlForLapp = "SELECT FNAME,FNAMERULE,FSCHEDULE,FPUSHTARGET FROM T_ABI_PUSH_CONFIG_INFO WHERE FSPACEID = ? AND (FTAGID = ? OR FTAGID IN(SELECT PUB.FID FROM T_ABI_PUBLISH PUB WHERE FTAGID = ? AND FSPACEID = ? ))";
		Object[] params = {spaceId, themeId, themeId, spaceId};
		return dbExecutor.query( sqlForLapp, params, new ResultHandler< List< PushDetailVO> > () {
			@Override
			public List< PushDetailVO > handle(ResultSet rs) throws SQLException {
				List< PushDetailVO  > list = new ArrayList< PushDetailVO  > (10);
				while( rs.next() ) {
					PushDetailVO vo = new PushDetailVO();
					vo.setName(rs.getString("FNAME"));
					vo.setNameRule(rs.getString("FNAMERULE"));
					String schedule = ThemeDetailUtil.bytes2Schedule( rs.getBytes("FSCHEDULE")).getPeriod().toPersistance();
					vo.setPushSchedule(schedule);
					vo.setTarget(rs.getInt("FPUSHTARGET"));
					list.add(vo);
				}
				return list;
			}
		});
	}

	/**
	 * Counts configs of one push target, optionally limited by schema type through fixFilterType
	 * and by a name substring. The target is inlined as a quoted literal of its persisted int,
	 * while the search text is bound as a parameter.
	 */
	public Integer getLappPushConfigInfosCountByType(final PushTargetType pushTargetType, String searchText, String filterType) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT COUNT(1) AS LAPPCONFIG_COUNT FROM T_ABI_PUSH_CONFIG_INFO WHERE #1 FPUSHTARGET = '" + pushTargetType.toPersistance() + "' ";
		sql = fixFilterType(sql,"#1",filterType);
		List< String > params = new ArrayList< String >();
		if ( StringUtils.isNotEmpty( searchText ) ) {
			params.add( "%" + searchText + "%" );
			sql += " AND FNAME LIKE ?";
		} 
		return dbExecutor.query( sql, params.toArray() , new ResultHandler< Integer>() {
			@Override
			public Integer handle( ResultSet rs) throws SQLException {
				if ( rs.next() ) {
					return rs.getInt("LAPPCONFIG_COUNT");
				}
				return 0;
			}	
		});
	}
	
	/**
	 * Returns a page of configs of one push target, newest first. String.format fills the two %s
	 * placeholders with pageSize then offset; if either is null the TOP clause is removed and
	 * every match is returned.
	 */
	public List< LappSchedulePushConfigModel > loadLappPushConfigInfosByType( final PushTargetType pushTargetType, 
			final String searchText, final String filterType, final Integer offset, final Integer pageSize ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT TOP %s,%s C.FID, C.FUSERID, C.FTAGID, C.FSOURCETYPE, C.FNAMERULE, C.FSCHEDULE, C.FNAME, C.FOPENSCHEDULE, C.FSCHEMATYPE, C.FCREATETIME FROM T_ABI_PUSH_CONFIG_INFO C "
				+ " WHERE #1 C.FPUSHTARGET = '" + pushTargetType.toPersistance() + "' ";
		if ( offset != null && pageSize != null ) {
			sql = String.format( sql, pageSize, offset );
		} else {
			sql = sql.replace( "TOP %s,%s", "" );
		}
		sql = fixFilterType(sql,"#1",filterType);
		List< String > params = new ArrayList< String >( 1 );
		if ( StringUtils.isNotEmpty( searchText ) ) {
			params.add( "%" + searchText + "%" );
			sql += " AND C.FNAME LIKE ? ";
		}
		sql += " ORDER BY C.FCREATETIME DESC ";
		return dbExecutor.query( sql, params.toArray(), new ResultHandler< List< LappSchedulePushConfigModel > >() {
			@Override
			public List< LappSchedulePushConfigModel > handle(ResultSet rs) throws SQLException {
				List< LappSchedulePushConfigModel > pushConfigModels = new ArrayList< LappSchedulePushConfigModel >( 20 );
				while ( rs.next() ) {
					LappSchedulePushConfigModel pushConfigModel = new LappSchedulePushConfigModel();
					pushConfigModel.setId( rs.getString( "FID" ) );
					pushConfigModel.setUserId( rs.getString( "FUSERID" ) );
					pushConfigModel.setTagId( rs.getString( "FTAGID" ) );
					pushConfigModel.setSourceType( rs.getString( "FSOURCETYPE" ) );
					pushConfigModel.setNameRule( rs.getString( "FNAMERULE" ) );
					// The schedule is decoded only when an offset was given, so unpaged results
					// leave it unset.
					if ( offset != null ) {
					    pushConfigModel.setSchedule( ThemeDetailUtil.bytes2Schedule( rs.getBytes( "FSCHEDULE" ) ) );
					}
					pushConfigModel.setName( rs.getString( "FNAME" ) );
					pushConfigModel.setOpenSchedule( rs.getBoolean( "FOPENSCHEDULE" ) );
					pushConfigModel.setSchemaType( rs.getInt( "FSCHEMATYPE" ) );
					long fcreatetime = rs.getTimestamp( "FCREATETIME" ).getTime();
					pushConfigModel.setCreateTime( fcreatetime );
					pushConfigModel.setCreateFormatTime( IntegratedHelper.formatDateTime( new Date( fcreatetime ) ) );
					pushConfigModels.add( pushConfigModel );
				}
				return pushConfigModels;
			}
		});
	}
	
	/**
	 * Loads creator, type, source and create time for the given publishes, excluding extreport
	 * sources, newest first, then fills creator names through a single
	 * IntegratedHelper.getUserAndName call. Returns null for a null or empty list.
	 */
	public List< LappPublishVO > loadPublishInfoByPublishIds( List< String > publishIds ) throws AbstractIntegratedException, SQLException {
		if ( publishIds != null && publishIds.size() > 0 ) {
	    	String sql = "SELECT P.FID, P.FTYPE, P.FCREATORID, P.FSOURCE, P.FCREATETIME FROM T_ABI_PUBLISH P "
	    			+ " WHERE #1 ";
	    	InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(publishIds.size());
	    	sql = sql.replace("#1", inSqlConditionBuilder.build( "P.FID" ));
	    	sql += " AND FSOURCE != 'extreport' ";
	    	sql += " ORDER BY P.FCREATETIME DESC";
	    	return dbExecutor.query(sql, publishIds.toArray(),new ResultHandler<List< LappPublishVO >>() {
				@Override
				public List< LappPublishVO > handle(final ResultSet rs) throws SQLException {
					List< LappPublishVO > lappPublishVOs = new ArrayList< LappPublishVO >( 20 );
					List< Long > userIds = new ArrayList< Long >( 20 );
					while ( rs.next() ) {
						LappPublishVO lappPublishVO = new LappPublishVO();
						lappPublishVO.setId( rs.getString( "FID" ) );
						lappPublishVO.setPublishTargetType( Integer.parseInt( rs.getString( "FTYPE" ) ) );
						lappPublishVO.setPublishSourceType( rs.getString( "FSOURCE" ) );
						lappPublishVO.setCreatorId( rs.getString( "FCREATORID" ) );
						lappPublishVO.setCreateFormatTime( IntegratedHelper.formatDateTime( new Date( rs.getTimestamp( "FCREATETIME" ).getTime() ) ) );
						// Creator ids must be numeric strings; Long.parseLong throws
						// NumberFormatException otherwise.
						userIds.add( Long.parseLong( lappPublishVO.getCreatorId() ) );
						lappPublishVOs.add( lappPublishVO );
					}
					try {
						Map< String, Map< String, Object > > userAndNameMap = IntegratedHelper.getUserAndName(userIds);
						for ( LappPublishVO lappPublishVO : lappPublishVOs ) {
							Map< String, Object> UserNameMap = userAndNameMap.get( lappPublishVO.getCreatorId() );
							// The creator name is shown as name(username), taken from the lookup
							// map entry for the creator id.
							lappPublishVO.setCreatorName( UserNameMap.get( "name" ) + "(" + UserNameMap.get("username") + ")" );
						}
						return lappPublishVOs;
					} catch ( IntegratedRuntimeException e ) {
						throw new SQLException(e);
					}
				}
	    	});
		}
		return null;
				
	}
	
	/**
	 * Counts configs per push target with the same schema-type and name filters as the list
	 * methods; "#2" becomes either the bound name condition or nothing, and "1=1" keeps the WHERE
	 * valid when both markers are empty. Counts are keyed yzj, vx or dd by target; rows of any
	 * other target go under a null key.
	 */
	public Map< String, Integer > getLappPushConfigCount ( String searchText, String filterType ) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT PC.FPUSHTARGET, COUNT(1) AS PUSH_COUNT FROM T_ABI_PUSH_CONFIG_INFO PC WHERE #1 #2 1=1 GROUP BY PC.FPUSHTARGET ";
		sql = fixFilterType(sql,"#1",filterType);
		Object[] params = null;
		if ( StringUtils.isNotEmpty( searchText ) ) {
			sql = sql.replace("#2"," PC.FNAME LIKE ? AND ");
			params = new Object[] {"%" + searchText + "%"} ;
		} else {
			sql = sql.replace("#2","");
		} 
		return dbExecutor.query( sql, params, new ResultHandler< Map<String, Integer> >() {
			@Override
			public Map< String, Integer > handle(final ResultSet rs) throws SQLException {
				Map< String, Integer > lappPushConfigCount = new HashMap< String, Integer >( 3 );
				while ( rs.next() ) {
					int pushTarget = rs.getInt( "FPUSHTARGET" );
					String sPushTarget = null;
					if ( pushTarget == PushTargetType.YZJ_ROBOT.toPersistance() ) {
						sPushTarget = "yzj";
					} else if ( pushTarget == PushTargetType.WXQYH_ROBOT.toPersistance() ) {
						sPushTarget = "vx";
					} else if ( pushTarget == PushTargetType.DINGDING_ROBOT.toPersistance() ) {
						sPushTarget = "dd";
					}
					lappPushConfigCount.put(sPushTarget, rs.getInt( "PUSH_COUNT" ));
				}
				return lappPushConfigCount;
			}
		});
	}
	
	/**
	 * Replaces the marker with a schema-type condition ending in AND, so the condition after the
	 * marker completes it: "ALL" removes the marker, while "ANALYSIS", "SQUARE" and "DASHBOARD"
	 * add FSCHEMATYPE '0', '1' and '2'.
	 */
	private String fixFilterType(String sql, String replaceChar, String filterType) {
		if ("ALL".equals(filterType)) {
			sql = sql.replace(replaceChar, "");
		} else if ("ANALYSIS".equals(filterType)) {
			sql = sql.replace(replaceChar, "FSCHEMATYPE = '0' AND");
		} else if ("SQUARE".equals(filterType)) {
			sql = sql.replace(replaceChar, "FSCHEMATYPE = '1' AND");
		} else if ("DASHBOARD".equals(filterType)) {
			sql = sql.replace(replaceChar, "FSCHEMATYPE = '2' AND");
		}
		return sql;
	}
	
	/**
	 * Returns which of the given publish ids fall into the type selected by currentType: ANALYSIS
	 * and SQUARE join the schema table and require subject sources with schema source '0' or '1',
	 * DASHBOARD requires dashboard sources, and any other value, null included, only excludes
	 * extreport. Null or empty input returns an empty set without querying.
	 */
	public Set<String> getHitNumberOfAllPath(List<String> publishIds, String currentType) throws AbstractIntegratedException, SQLException {
		if (publishIds != null && publishIds.size() > 0) {
	    	StringBuilder sql = new StringBuilder("SELECT P.FID FROM T_ABI_PUBLISH P ");
	    	List<Object> params = new ArrayList<Object>(4);
	    	if (currentType != null) {
	    		if ( "ANALYSIS".equals(currentType)) {
	    			sql.append("LEFT JOIN T_ABI_SASCHEMA S ON P.FID = S.FBIZTAG ");
	    		} else if ( "SQUARE".equals(currentType)) {
	    			sql.append("LEFT JOIN T_ABI_SASCHEMA S ON P.FID = S.FBIZTAG ");
	    		}
	    	}
			if ( "ANALYSIS".equals(currentType)) {
	    		sql.append("WHERE P.FSOURCE = 'subject' AND S.FSOURCE = '0' ");
			} else if ( "SQUARE".equals(currentType)) {
	    		sql.append("WHERE P.FSOURCE = 'subject' AND S.FSOURCE = '1' ");
	    	} else if ( "DASHBOARD".equals(currentType)) {
	    		sql.append("WHERE P.FSOURCE = 'dashboard' ");
	    	} else {
	    		sql.append("WHERE P.FSOURCE <> 'extreport' ");
	    	}
	    	sql.append(" AND P.FID IN ");
	    	// SqlUtil.appendInCondition produces the placeholder list for that many ids, which are
	    	// bound from params in list order.
	    	sql.append(SqlUtil.appendInCondition( "", publishIds.size()));
	    	params.addAll(publishIds);
	    	// The set drops duplicate ids, so its size can be smaller than the number of rows.
	    	return dbExecutor.query(sql.toString(), params.toArray(), rs -> {
	    		Set<String> resPublishIds = new HashSet<String>(8);
	            while (rs.next()) {
	            	resPublishIds.add(rs.getString("FID"));
	            }
	            return resPublishIds;
	        });
		}
		return Collections.emptySet();
	}

	/**
	 * Marks the config as modified now by this user, setting both the general modifier and the
	 * schema modifier together with the schema update time.
	 */
	public void updateSchemaTimeAndModifierId(String configId, String userId) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_PUSH_CONFIG_INFO SET FMODIFIERID = ?, FSCHEMAMODIFIERID = ?, FSCHEMAUPDATETIME = ? WHERE FID = ?";
		dbExecutor.execute(sql, new Object[] {userId, userId, new Date(), configId});
	}
}
