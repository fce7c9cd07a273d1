/*
 * Reads and writes email push configurations and their related rows through an injected
 * IDBExecutor, and maps result-set rows into EmailConfig, EmailSendLog, ScheduleExecuteVO,
 * PushRecordConfig and PushDetailVO objects. A config's naming rule and schedule are stored as XML
 * byte columns. nameRule2Bytes and schedule2Bytes write them on insert and update, and
 * bytes2NameRule and bytes2Schedule rebuild them on most reads. The filtered list queries instead
 * cut a few attributes straight out of the raw XML text. Besides the config table, the class
 * handles the send log, per-config operation permissions, per-space push record settings and
 * lookups of schedule execution records. The UserContext given at construction supplies the user
 * id stamped as creator and modifier, and values are bound as parameters, except that the list
 * queries splice in a fixed filter clause and the paging numbers.
 */
package com.dornemex.abi.publish.target.email.dao;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.manage.model.PushDetailVO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PushRecordConfig;
import com.dornemex.abi.publish.model.PushRecordSavingStrategy;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.publish.target.email.model.EmailSendLog;
import com.dornemex.abi.publish.target.lapp.model.PushTriggerTypeEnum;
import com.dornemex.abi.push.email.model.EmailNameRule;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThemeDetailUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only the two collaborators and no per-call state, so each method runs its own statement
 * through dbExecutor and maps the result in an anonymous ResultHandler.
 */
public class EmailConfigDao {
    /**
     * Supplies the current user id, which is written into FUSERID and both modifier columns on
     * insert and into FMODIFIERID on update.
     */
    private UserContext userContext;
    /**
     * Runs every SQL statement and generates the string primary keys; row mapping is done by the
     * handler passed to each query.
     */
    private IDBExecutor dbExecutor;

    /**
     * Both collaborators are stored as given and used on every later call.
     */
    public EmailConfigDao(UserContext userContext, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    /**
     * Asks the executor for a new string id keyed by the config table name;
     * insertUserSetPermissionInfo also draws permission row ids from this generator.
     */
    public String createEmailConfPKId() {
        return dbExecutor.genStringId("T_ABI_PUB_EMAIL_CONF");
    }

    /**
     * Returns a new string id from the generator keyed by the push record storage table name.
     */
    public String createEmailPushRecordPKId() {
        return dbExecutor.genStringId("T_ABI_PUSH_RECORD_STORAGE_SET");
    }

    /**
     * 增
     */
    public void insert(EmailConfig emailConfig) throws AbstractIntegratedException, SQLException, IOException {
        // Starts with the 18-column statement for a config with no content; the content branch
        // below swaps in a 19-column form that includes FCONTENT, so the placeholder count always
        // matches the number of parameters added.
        String sql = "INSERT INTO T_ABI_PUB_EMAIL_CONF(FID, FUSERID, FTAGID, FSCHEMASOURCETYPE, FPUBLISHSOURCETYPE, FNAMERULE, FSCHEDULE, FSCHEDULESWITCH, "
                + "FISANONYMOUSVIEW, FSENDERID, FRECEIVERS, FCREATETIME, FUPDATETIME, FWARNINGRULENAME, FSPACEID, FMODIFIERID, FSCHEMAMODIFIERID, FSCHEMAUPDATETIME)" +
                " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Both XML blobs are built before any parameter is added, so a serialisation IOException
        // aborts the insert before the database is touched; a null rule or schedule yields null
        // bytes for that column.
        byte[] nameRuleBytes = nameRule2Bytes(emailConfig.getNameRule());
        byte[] scheduleBytes = schedule2Bytes(emailConfig.getSchedule());
        // One timestamp is reused for the create, update and schema update times, so a fresh row
        // has all three equal.
        Date date = new Date();

        // Parameters must follow the column order of whichever statement is finally chosen; the
        // capacity of 18 only sizes the list for the no-content case.
        List<Object> params = new ArrayList<Object>(18);
        params.add(emailConfig.getId());
        // The owner is always the context user, not any user id carried on the config object.
        params.add(this.userContext.getUserId());
        params.add(emailConfig.getTagId());
        params.add(emailConfig.getSchemaSourceType());
        // Stored as the enum constant name, which every reader turns back with
        // PublishSourceEnum.valueOf; the source type must be non-null here because name() is
        // called on it.
        params.add(emailConfig.getPublishSourceType().name());
        params.add(nameRuleBytes);
        params.add(scheduleBytes);
        params.add(emailConfig.getScheduleSwitch());
        params.add(emailConfig.isAnonymousView());
        params.add(emailConfig.getSenderId());
        params.add(emailConfig.getReceivers());
        // FCONTENT sits between FRECEIVERS and FCREATETIME in the longer column list, so its bytes
        // are added right after the receivers. Example: with content the list grows to 19 values
        // for 19 placeholders, and without it to 18 for 18.
        if (emailConfig.getContent() != null) {
            // Content is stored as UTF-8 bytes, and each reader of FCONTENT decodes it as UTF-8.
            params.add(emailConfig.getContent().getBytes("UTF-8"));
            sql = "INSERT INTO T_ABI_PUB_EMAIL_CONF(FID, FUSERID, FTAGID, FSCHEMASOURCETYPE, FPUBLISHSOURCETYPE, FNAMERULE, FSCHEDULE, FSCHEDULESWITCH, "
                    + "FISANONYMOUSVIEW, FSENDERID, FRECEIVERS, FCONTENT, FCREATETIME, FUPDATETIME, FWARNINGRULENAME, FSPACEID, FMODIFIERID, FSCHEMAMODIFIERID, FSCHEMAUPDATETIME)" +
                    " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }

        params.add(date);
        params.add(date);
        params.add(emailConfig.getWarningRuleName());
        params.add(emailConfig.getSpaceId());
        // The creating user is also recorded as both the modifier and the schema modifier.
        params.add(this.userContext.getUserId());
        params.add(this.userContext.getUserId());
        params.add(date);


        // Executes whichever statement was selected, with the parameters in the order added above.
        dbExecutor.execute(sql, params.toArray());
    }

    /**
     * 删
     */
    public void deleteEmailConfigById(String id) throws AbstractIntegratedException, SQLException {
        // Removes only the config row; send logs and permission rows are deleted through their own
        // methods.
        String sql = "DELETE FROM T_ABI_PUB_EMAIL_CONF WHERE FID=?";
        dbExecutor.execute(sql, new Object[] {id});
    }

    /**
     * 查
     */
    public EmailConfig getEmailConfigById(String id) throws AbstractIntegratedException, SQLException {
        // Reads one config by primary key with the fields needed to rebuild it in full, including
        // serial number, content, warning rule and space.
        String sql = "SELECT FID, FTAGID, FSCHEMASOURCETYPE, FPUBLISHSOURCETYPE, FUSERID, FNAMERULE, FSCHEDULE, FSCHEDULESWITCH, FISANONYMOUSVIEW, "
                + "FSENDERID, FRECEIVERS, FSERIALNUM, FCONTENT, FWARNINGRULENAME, FWARNINGRULESTATUS, FSPACEID FROM T_ABI_PUB_EMAIL_CONF WHERE FID=?";
        // The handler returns null when no row matches, so callers receive null rather than an
        // empty config.
        return dbExecutor.query(sql, new Object[] {id}, new ResultHandler<EmailConfig>() {
            @Override
            public EmailConfig handle(ResultSet rs) throws SQLException {
                // Only the first row is mapped; FID is the key, so at most one row is expected.
                if (rs.next()) {
                    EmailConfig emailConfig = new EmailConfig();
                    emailConfig.setId(rs.getString("FID"));
                    emailConfig.setTagId(rs.getString("FTAGID"));
                    emailConfig.setSchemaSourceType(rs.getInt("FSCHEMASOURCETYPE"));
                    String publishSourceType = rs.getString("FPUBLISHSOURCETYPE");
                    // Enum.valueOf throws IllegalArgumentException for a name with no matching
                    // constant and NullPointerException for a NULL column, and either escapes the
                    // handler.
                    emailConfig.setPublishSourceType(PublishSourceEnum.valueOf(publishSourceType));

                    emailConfig.setSenderId(rs.getString("FSENDERID"));
                    emailConfig.setReceivers(rs.getString("FRECEIVERS"));

                    // A NULL blob leaves the name rule unset; an empty blob still produces a
                    // default EmailNameRule through bytes2NameRule.
                    byte[] nameRuleBytes = rs.getBytes("FNAMERULE");
                    if (null != nameRuleBytes) {
                        emailConfig.setNameRule(bytes2NameRule(nameRuleBytes));
                    }

                    // The schedule blob is decoded only when present, so a config stored without a
                    // schedule reads back with none.
                    byte[] scheduleBytes = rs.getBytes("FSCHEDULE");
                    if (null != scheduleBytes) {
                        emailConfig.setSchedule(bytes2Schedule(scheduleBytes));
                    }
                    // JDBC getBoolean and getLong return false and 0 for SQL NULL, so a serial
                    // number cleared by update reads back as 0.
                    emailConfig.setScheduleSwitch(rs.getBoolean("FSCHEDULESWITCH"));
                    emailConfig.setAnonymousView(rs.getBoolean("FISANONYMOUSVIEW"));
                    emailConfig.setUserId(rs.getString("FUSERID"));
                    emailConfig.setSerialNum(rs.getLong("FSERIALNUM"));

                    byte[] contentBytes = rs.getBytes("FCONTENT");
                    String content;
                    try {
                        // A NULL content column becomes an empty string, so a config loaded here
                        // always carries non-null content.
                        content = contentBytes ==  null ? "" : new String(contentBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // The checked encoding exception is wrapped because handle may only throw
                        // SQLException.
                        throw new SQLException(e);
                    }
                    emailConfig.setContent(content);
                    emailConfig.setWarningRuleName(rs.getString("FWARNINGRULENAME"));
                    emailConfig.setWarningRuleStatus(rs.getBoolean("FWARNINGRULESTATUS"));
                    emailConfig.setSpaceId(rs.getString("FSPACEID"));

                    return emailConfig;
                }
                return null;
            }
        });
    }

    /**
     * Batch form of getEmailConfigById. An empty id list returns Collections.emptyList(), which is
     * immutable, without touching the database.
     */
    public List<EmailConfig> getEmailConfigByIds(List<String> ids) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }

        final int size = ids.size();
        // The IN condition is built for ids.size() values, and the ids are bound in list order.
        InSqlConditionBuilder sqlConditionBuilder = new InSqlConditionBuilder(size);
        String sql = "SELECT FID, FTAGID, FSCHEMASOURCETYPE, FPUBLISHSOURCETYPE, FUSERID, FNAMERULE, FSCHEDULE,"
                + " FSCHEDULESWITCH, FISANONYMOUSVIEW, FSENDERID, FRECEIVERS, FSERIALNUM, FCONTENT, FWARNINGRULENAME, FWARNINGRULESTATUS, FSPACEID FROM T_ABI_PUB_EMAIL_CONF WHERE "
                + sqlConditionBuilder.build("FID");
        // Passing ids.toArray() binds one parameter per id, matching the condition built above.
        return dbExecutor.query(sql, ids.toArray(), new ResultHandler<List<EmailConfig>>() {
            @Override
            public List<EmailConfig> handle(ResultSet rs) throws SQLException {
                // Rows come back in database order, not in the order of ids, and ids with no row
                // are simply missing from the list.
                List<EmailConfig> emailConfigs = new ArrayList<EmailConfig>(size);

                while (rs.next()) {
                    EmailConfig emailConfig = new EmailConfig();
                    emailConfig.setId(rs.getString("FID"));
                    emailConfig.setTagId(rs.getString("FTAGID"));
                    emailConfig.setSchemaSourceType(rs.getInt("FSCHEMASOURCETYPE"));
                    String publishSourceType = rs.getString("FPUBLISHSOURCETYPE");
                    emailConfig.setPublishSourceType(PublishSourceEnum.valueOf(publishSourceType));
                    emailConfig.setSenderId(rs.getString("FSENDERID"));
                    emailConfig.setReceivers(rs.getString("FRECEIVERS"));

                    byte[] nameRuleBytes = rs.getBytes("FNAMERULE");
                    if (null != nameRuleBytes) {
                        emailConfig.setNameRule(bytes2NameRule(nameRuleBytes));
                    }

                    byte[] scheduleBytes = rs.getBytes("FSCHEDULE");
                    if (null != scheduleBytes) {
                        emailConfig.setSchedule(bytes2Schedule(scheduleBytes));
                    }
                    emailConfig.setScheduleSwitch(rs.getBoolean("FSCHEDULESWITCH"));
                    emailConfig.setAnonymousView(rs.getBoolean("FISANONYMOUSVIEW"));
                    emailConfig.setUserId(rs.getString("FUSERID"));
                    emailConfig.setSerialNum(rs.getLong("FSERIALNUM"));

                    byte[] contentBytes = rs.getBytes("FCONTENT");
                    String content;
                    try {
                        content = contentBytes ==  null ? "" : new String(contentBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new SQLException(e);
                    }
                    emailConfig.setContent(content);
                    emailConfig.setWarningRuleName(rs.getString("FWARNINGRULENAME"));
                    emailConfig.setWarningRuleStatus(rs.getBoolean("FWARNINGRULESTATUS"));
                    emailConfig.setSpaceId(rs.getString("FSPACEID"));

                    emailConfigs.add(emailConfig);
                }

                return emailConfigs;
            }
        });
    }

    /**
     * 查询所有的EmailConfig信息
     */
    public List<EmailConfig> loadEmailConfigs(String spaceId) throws AbstractIntegratedException, SQLException {
        // Lists every config of a space, newest first, together with the audit columns. FUSERID
        // and FSERIALNUM are not selected, so user id and serial number stay unset on the results.
        String sql = "SELECT T_CONF.FID, T_CONF.FTAGID, T_CONF.FSCHEMASOURCETYPE, T_CONF.FPUBLISHSOURCETYPE, T_CONF.FNAMERULE, T_CONF.FSCHEDULE, "
                + "T_CONF.FSCHEDULESWITCH, T_CONF.FISANONYMOUSVIEW, T_CONF.FSENDERID, T_CONF.FRECEIVERS, "
                + "T_CONF.FCONTENT, T_CONF.FWARNINGRULENAME, T_CONF.FWARNINGRULESTATUS,"
                + " T_CONF.FCREATETIME, T_CONF.FMODIFIERID, T_CONF.FUPDATETIME, T_CONF.FSCHEMAMODIFIERID, T_CONF.FSCHEMAUPDATETIME "
                + "FROM T_ABI_PUB_EMAIL_CONF T_CONF WHERE T_CONF.FSPACEID = ? "
                + "ORDER BY T_CONF.FCREATETIME DESC";

        ArrayList<Object> queryValue = new ArrayList<Object>(1);
        queryValue.add(spaceId);

        // Each row is mapped the same way as in getEmailConfigById, with the creation and
        // modification fields added and owner and serial number left out.
        return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<List<EmailConfig>>() {

            @SuppressWarnings("resource")
            @Override
            public List<EmailConfig> handle(ResultSet rs) throws SQLException {
                List<EmailConfig> list = new ArrayList<>(10);

                while (rs.next()) {
                    EmailConfig emailConfig = new EmailConfig();
                    emailConfig.setId(rs.getString("FID"));
                    emailConfig.setTagId(rs.getString("FTAGID"));
                    emailConfig.setSchemaSourceType(rs.getInt("FSCHEMASOURCETYPE"));
                    String publishSourceType = rs.getString("FPUBLISHSOURCETYPE");
                    emailConfig.setPublishSourceType(PublishSourceEnum.valueOf(publishSourceType));
                    emailConfig.setSenderId(rs.getString("FSENDERID"));
                    emailConfig.setReceivers(rs.getString("FRECEIVERS"));

                    byte[] nameRuleBytes = rs.getBytes("FNAMERULE");
                    if (null != nameRuleBytes) {
                        emailConfig.setNameRule(bytes2NameRule(nameRuleBytes));
                    }

                    byte[] scheduleBytes = rs.getBytes("FSCHEDULE");
                    if (null != scheduleBytes) {
                        emailConfig.setSchedule(bytes2Schedule(scheduleBytes));
                    }
                    emailConfig.setScheduleSwitch(rs.getBoolean("FSCHEDULESWITCH"));
                    emailConfig.setAnonymousView(rs.getBoolean("FISANONYMOUSVIEW"));

                    byte[] contentBytes = rs.getBytes("FCONTENT");
                    String content;
                    try {
                        content = contentBytes ==  null ? "" : new String(contentBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new SQLException(e);
                    }
                    emailConfig.setContent(content);
                    emailConfig.setWarningRuleName(rs.getString("FWARNINGRULENAME"));
                    emailConfig.setWarningRuleStatus(rs.getBoolean("FWARNINGRULESTATUS"));
                    // FCREATETIME must be non-null because getTime is called on it directly; the
                    // same column is read again for the formatted text.
                    emailConfig.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
                    emailConfig.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
                    emailConfig.setModifierId(rs.getString("FMODIFIERID"));
                    // The update and schema update timestamps are passed to formatDateTime as
                    // read, without a null check here.
                    emailConfig.setUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));
                    emailConfig.setSchemaModifierId(rs.getString("FSCHEMAMODIFIERID"));
                    emailConfig.setSchemaUpdateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FSCHEMAUPDATETIME")));
                    // The space id is copied from the argument, since every row matched FSPACEID =
                    // spaceId.
                    emailConfig.setSpaceId(spaceId);

                    list.add(emailConfig);
                }

                return list;
            }
        });
    }


    /**
     * 获取当前及其用户筛选的邮件配置取消权限信息
     */
    public Map<String, Map<String, Integer>> loadCancelPermissionInfo(
            List<EmailConfig> emailConfigList)
            throws AbstractIntegratedException, SQLException {
        // Collects the denied-operation values stored for each given config, binding one config id
        // per IN placeholder in list order.
        InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(emailConfigList.size());
        StringBuilder sql = new StringBuilder("select ftype, fnooperauthvalue, fpublishid from t_abi_pub_oper_permissions where ");
        sql.append(inSqlConditionBuilder.build("fpublishid"));
        Object[] params = new Object[emailConfigList.size()];
        for (int i = 0; i < emailConfigList.size(); i++) {
            params[i] = emailConfigList.get(i).getId();
        }
        // The query selects only type, value and publish id, so the handler can group rows without
        // any other lookup.
        return dbExecutor.query(sql.toString(), params, new ResultHandler<Map<String, Map<String, Integer>>>() {
            @Override
            public Map<String, Map<String, Integer>> handle(ResultSet rs) throws SQLException {
                // The result maps publish id to (ftype to fnooperauthvalue). Example: rows
                // (A,view,1), (A,edit,2), (B,view,0) give {A:{view:1, edit:2}, B:{view:0}}. A
                // repeated type for the same id keeps the last row read, and configs with no rows
                // are absent from the map.
                Map<String, Map<String, Integer>> noOperValueMap = new HashMap<String, Map<String,Integer>>(emailConfigList.size());
                while (rs.next()) {
                    String fpublishid = rs.getString("fpublishid");
                    String ftype = rs.getString("ftype");
                    // getInt returns 0 for SQL NULL, so a missing value reads the same as 0.
                    Integer fnooperauthvalue = rs.getInt("fnooperauthvalue");

                    if (noOperValueMap.containsKey(fpublishid)) {
                        Map<String, Integer> noOperValue = noOperValueMap.get(fpublishid);
                        noOperValue.put(ftype, fnooperauthvalue);
                    } else {
                        Map<String, Integer> noOperValue = new HashMap<String, Integer>(3);
                        noOperValue.put(ftype, fnooperauthvalue);
                        noOperValueMap.put(fpublishid, noOperValue);
                    }
                }
                return noOperValueMap;
            }

        });
    }

    /**
     * Serialises the rule under a NameRule root element into an in-memory byte array. Null in
     * gives null out, and insert and update bind that null as the column value.
     */
    private byte[] nameRule2Bytes(EmailNameRule nameRule) throws IOException {
        if (nameRule == null) {
            return null;
        }
        IXmlElement xml = XmlUtil.createNode("NameRule");
        nameRule.toXml(xml);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XmlUtil.save(xml, outputStream);
        byte[] bytes = outputStream.toByteArray();
        return bytes;
    }

    /**
     * Uses the same pattern as nameRule2Bytes but with a Schedule root element. bytes2Schedule
     * reads the result back through ThemeDetailUtil.
     */
    private byte[] schedule2Bytes(Schedule schedule) throws IOException {
        if (schedule == null) {
            return null;
        }

        IXmlElement xml = XmlUtil.createNode("Schedule");
        schedule.toXml(xml);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XmlUtil.save(xml, outputStream);
        byte[] scheduleModelBytes = outputStream.toByteArray();
        return scheduleModelBytes;
    }

    /**
     * Delegates to ThemeDetailUtil, so schedules are decoded the same way as elsewhere. It is
     * declared to throw SQLException so it can be called inside a ResultHandler.
     */
    private Schedule bytes2Schedule(byte[] scheduleBytes) throws SQLException {
        return ThemeDetailUtil.bytes2Schedule(scheduleBytes);
    }

    /**
     * Parses stored XML back into a rule. An empty array skips parsing and returns a default
     * EmailNameRule, and IO or XML parse errors are rewrapped as SQLException for the calling
     * handler.
     */
    private EmailNameRule bytes2NameRule(byte[] nameRuleBytes) throws SQLException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        EmailNameRule nameRule = new EmailNameRule();

        try {
            // Copying into the output stream gives the size check below; the parser then reads a
            // fresh input stream over the same bytes.
            outputStream.write(nameRuleBytes);
            if (outputStream.size() > 0) {
                IXmlElement NameRuleElement = XmlUtil.loadRootElement(new ByteArrayInputStream(outputStream.toByteArray()));
                nameRule.fromXml(NameRuleElement);
            }
            return nameRule;
        } catch (IOException e) {
            throw new SQLException(e);
        } catch (XmlParsingException e) {
            throw new SQLException(e);
        }
    }

    /**
     * 根据邮件配置id查询配置日志
     */
    public List<EmailSendLog> loadPublishInfos(String configId)
            throws SQLException, AbstractIntegratedException {
        // Returns every send log of one config, newest first, with status, create time and trigger
        // type.
        StringBuilder sqlSelect = new StringBuilder();
        sqlSelect.append("SELECT FID, FCONFIGID, FPUBLISHID, FNAME, FSTATUS, FCREATETIME,"
                + "FTRIGGERTYPE FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID=? ORDER BY FCREATETIME DESC");

        final Object[] params = new Object[1];
        params[0] = configId;

        // The result is built inside the handler and returned unchanged; a config with no logs
        // yields an empty list, not null.
        List<EmailSendLog> listVO = dbExecutor.query(sqlSelect.toString(), params, new ResultHandler<List<EmailSendLog>>() {
            @Override
            public List<EmailSendLog> handle(ResultSet rs) throws SQLException {
                List<EmailSendLog> listVO = new ArrayList<EmailSendLog>(10);

                while (rs.next()) {
                    EmailSendLog vo = new EmailSendLog();
                    vo.setId(rs.getString("FID"));
                    vo.setConfigId(rs.getString("FCONFIGID"));
                    vo.setPublishId(rs.getString("FPUBLISHID"));
                    vo.setName(rs.getString("FNAME"));
                    vo.setSendEmailsStatus(rs.getInt("FSTATUS"));
                    // FCREATETIME must be non-null because getTime is called on it directly.
                    vo.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
                    vo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
                    // The stored text written by insertSendEmailsLog through getValue is resolved
                    // back into the trigger type with PushTriggerTypeEnum.find.
                    vo.setTriggerType(PushTriggerTypeEnum.find(rs.getString("FTRIGGERTYPE")));
                    listVO.add(vo);
                }

                return listVO;
            }
        });
        return listVO;
    }

    /**
     * 获得推送记录数量
     */
    public Integer loadPublishInfoCount(String configId) throws AbstractIntegratedException, SQLException {
        // Counts the send log rows of a config; the count is read back as text and parsed into an
        // Integer.
        String sql = "select count(*) sum from t_abi_pub_email_send_log where fconfigid = ?";
        final Object [] param = new Object[1];
        param[0] = configId;

        return dbExecutor.query(sql, param, new ResultHandler<Integer>() {

            @SuppressWarnings("resource")
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return Integer.parseInt(rs.getString("sum"));
                }
                // Falls back to 0 when the result set has no row.
                return 0;
            }
        });
    }

    /**
     * 获取邮件配置推送青数报表的文件大小
     */
    public Map<String, Long> loadQingFileSizeByConfigId(String configId) throws AbstractIntegratedException, SQLException {
        // Totals the file sizes of resources whose ffromid equals the publish id of one of this
        // config's send logs, keyed by publish id. The join keeps only logs that have a matching
        // resource.
        String sql = "SELECT fr.ffromid, fr.ffilesize FROM T_ABI_FILE_RESOURCE fr " +
                "JOIN T_ABI_PUB_EMAIL_SEND_LOG pesl ON pesl.FPUBLISHID = fr.ffromid " +
                "WHERE pesl.FCONFIGID = ?";
        Object[] params = new Object[1];
        params[0] = configId;

        return dbExecutor.query(sql, params, new ResultHandler<Map<String, Long>>() {
            @Override
            public Map<String, Long> handle(ResultSet rs) throws SQLException {
                Map<String, Long> qingFileSizeMap = new HashMap<String, Long>(64);
                while (rs.next()) {
                    String fFromid = rs.getString("ffromid");
                    String fFilesize = rs.getString("ffilesize");

                    // A NULL size counts as 0, and sizes are parsed from text, so a non-numeric
                    // value throws NumberFormatException. Example: rows for publish P with sizes
                    // 100, NULL and 250 accumulate as 100, then 100, then 350.
                    long fileSize = Long.parseLong(fFilesize == null ? "0" : fFilesize);
                    if (qingFileSizeMap.containsKey(fFromid)) {
                        Long fFileSize = qingFileSizeMap.get(fFromid);
                        qingFileSizeMap.put(fFromid, fileSize + fFileSize);
                    } else {
                        qingFileSizeMap.put(fFromid, fileSize);
                    }
                }
                return qingFileSizeMap;
            }

        });
    }

    /**
     * 根据推送Id获取文件大小
     */
    public Map<String, Long> loadQingFileSizeByPublishId(
            final List<EmailSendLog> emailSendLogList)
            throws AbstractIntegratedException, SQLException {
        // Produces the same per-publish-id size totals, but for an explicit list of send logs; the
        // IN list binds each log's publish id in list order.
        InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(emailSendLogList.size());
        StringBuilder sql = new StringBuilder("select ffromid, ffilesize from T_ABI_FILE_RESOURCE where ");
        sql.append(inSqlConditionBuilder.build("ffromid"));
        final Object[] params = new Object[emailSendLogList.size()];
        for (int i = 0; i < emailSendLogList.size(); i++) {
            params[i] = emailSendLogList.get(i).getPublishId();
        }

        // Summing is the same as in loadQingFileSizeByConfigId; the map is sized by the number of
        // logs passed in.
        return dbExecutor.query(sql.toString(), params, new ResultHandler<Map<String, Long>>() {

            @Override
            public Map<String, Long> handle(ResultSet rs) throws SQLException {
            Map<String, Long> qingFileSizeMap = new HashMap<String, Long>(emailSendLogList.size());
            while (rs.next()) {
                String fFromid = rs.getString("ffromid");
                String fFilesize = rs.getString("ffilesize");

                // A NULL size adds 0, and a non-numeric size throws NumberFormatException out of
                // the handler.
                long fileSize = Long.parseLong(fFilesize == null ? "0" : fFilesize);
                if (qingFileSizeMap.containsKey(fFromid)) {
                    Long fFileSize = qingFileSizeMap.get(fFromid);
                    qingFileSizeMap.put(fFromid, fileSize + fFileSize);
                } else {
                    qingFileSizeMap.put(fFromid, fileSize);
                }
            }
            return qingFileSizeMap;
        }

        });
    }

    /**
     * 改
     */
    public void update(EmailConfig emailConfig) throws AbstractIntegratedException, IOException, SQLException {
        // Rewrites the editable fields of an existing config by id. Source type, tag, owner, space
        // and schedule switch keep their stored values.
        byte[] nameRuleBytes = nameRule2Bytes(emailConfig.getNameRule());
        byte[] scheduleBytes = schedule2Bytes(emailConfig.getSchedule());

        // The eleven values match the eleven placeholders in order, with FID last for the WHERE
        // clause.
        Object [] params = new Object[11];
        params[0] = nameRuleBytes;
        params[1] = scheduleBytes;
        params[2] = emailConfig.isAnonymousView();
        params[3] = emailConfig.getSenderId();
        params[4] = emailConfig.getReceivers();
        // Content must be non-null here because getBytes is called on it; configs loaded through
        // getEmailConfigById carry an empty string for NULL content.
        params[5] = emailConfig.getContent().getBytes("UTF-8");
        // Only FUPDATETIME is refreshed; the create time and schema update time keep their values.
        params[6] = new Date();
        params[7] = emailConfig.getWarningRuleName();
        params[8] = emailConfig.getWarningRuleStatus();
        params[9] = userContext.getUserId();
        params[10] = emailConfig.getId();

        // FSERIALNUM is cleared on every edit, so readers see 0 until updateSerialNum stores a new
        // number.
        String sql = "UPDATE T_ABI_PUB_EMAIL_CONF SET "
                + "FNAMERULE=?, "
                + "FSCHEDULE=?, "
                + "FISANONYMOUSVIEW=?, "
                + "FSENDERID=?, "
                + "FRECEIVERS=?, "
                + "FSERIALNUM=NULL, "
                + "FCONTENT=?, "
                + "FUPDATETIME=?, "
                + "FWARNINGRULENAME=?, "
                + "FWARNINGRULESTATUS=?, "
                + "FMODIFIERID = ? "
                + "WHERE FID=?";

        dbExecutor.execute(sql, params);
    }

    /**
     * 根据ID更新邮件配置的序列号
     */
    public void updateSerialNum(String id, long serialNum) throws AbstractIntegratedException, SQLException {
        // Stores a serial number for a config; any later call to update clears it again.
        Object[] params = new Object[2];
        params[0] = serialNum;
        params[1] = id;

        String sql = "UPDATE T_ABI_PUB_EMAIL_CONF SET FSERIALNUM=? WHERE FID=?";
        dbExecutor.execute(sql, params);
    }

    /**
     * 保存邮件任务发送日志
     */
    public String insertSendEmailsLog(String configId, String publishId, String name, int sendEmailsStatus)
            throws AbstractIntegratedException, SQLException {
        // Convenience overload that records the send as manually triggered.
        return insertSendEmailsLog(configId, publishId, name, sendEmailsStatus, PushTriggerTypeEnum.MANUALLY);
    }

    /**
     * 保存邮件任务发送日志
     */
    public String insertSendEmailsLog(String configId, String publishId,
            String name, int sendEmailsStatus, PushTriggerTypeEnum triggerType)
            throws AbstractIntegratedException, SQLException {
        // A new send log id is generated and returned, so the caller can look the row up again,
        // for example with loadEmailLogById.
        String id = dbExecutor.genStringId("T_ABI_PUB_EMAIL_SEND_LOG");

        Object[] params = new Object[7];
        params[0] = id;
        params[1] = configId;
        params[2] = publishId;
        params[3] = name;
        params[4] = sendEmailsStatus;
        params[5] = new Date();
        // The trigger type must be non-null because getValue is called on it.
        params[6] = triggerType.getValue();

        // FERRORCODE is always written as the literal 0, and the other seven values bind in order.
        String sql = "INSERT INTO T_ABI_PUB_EMAIL_SEND_LOG(FID, FCONFIGID, FPUBLISHID, FNAME, FSTATUS, FCREATETIME, FERRORCODE, FTRIGGERTYPE)"
                + " VALUES(?, ?, ?, ?, ?, ?, 0, ?)";
        dbExecutor.execute(sql, params);
        return id;
    }

    /**
     * 根据主键id删除配置日志
     */
    public void deleteSendEmailsLogById(List<String> emailSendLogIdList)
            throws AbstractIntegratedException, SQLException {
        // Deletes send logs by primary key in one statement, with one placeholder per id bound in
        // list order.
        InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(emailSendLogIdList.size());
        StringBuilder sql = new StringBuilder("DELETE FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE ");
        sql.append(inSqlConditionBuilder.build("FID"));
        dbExecutor.execute(sql.toString(), emailSendLogIdList.toArray());
    }

    /**
     * 根据配置id删除配置日志
     */
    public void deleteSendEmailsLogByConfigId(String configId) throws AbstractIntegratedException, SQLException {
        // Removes every send log of a config, whatever its status or date.
        String sql = "DELETE FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID=?";
        dbExecutor.execute(sql, new Object[] { configId });
    }

    /**
     * 根据主键id查询发送任务日志
     */
    public EmailSendLog loadEmailLogById(String id) throws AbstractIntegratedException, SQLException {
        // Loads one send log by primary key with the same fields as loadPublishInfos.
        String sql = "SELECT FID, FCONFIGID, FPUBLISHID, FNAME, FSTATUS, FCREATETIME,"
                + "FTRIGGERTYPE FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FID=?";
        Object[] params = new Object[1];
        params[0] = id;

        return dbExecutor.query(sql, params, new ResultHandler<EmailSendLog>() {

            @SuppressWarnings("resource")
            @Override
            public EmailSendLog handle(ResultSet rs) throws SQLException {
                // The log object is created before the row check, so a missing id returns an
                // EmailSendLog with unset fields rather than null.
                EmailSendLog vo = new EmailSendLog();

                if (rs.next()) {
                    vo.setId(rs.getString("FID"));
                    vo.setConfigId(rs.getString("FCONFIGID"));
                    vo.setPublishId(rs.getString("FPUBLISHID"));
                    vo.setName(rs.getString("FNAME"));
                    vo.setSendEmailsStatus(rs.getInt("FSTATUS"));
                    vo.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
                    vo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
                    vo.setTriggerType(PushTriggerTypeEnum.find(rs.getString("FTRIGGERTYPE")));
                }

                return vo;
            }
        });
    }

    /**
     * 更新计划开关
     */
    public void updateScheduleSwitch(String id, boolean scheduleSwitch) throws AbstractIntegratedException, SQLException {
        // Changes only the schedule switch column.
        String sql = "UPDATE T_ABI_PUB_EMAIL_CONF SET FSCHEDULESWITCH=? WHERE FID=?";
        dbExecutor.execute(sql, new Object[] {scheduleSwitch, id});
    }

    /**
     * 更新定时和预警的状态
     */
    public void updateScheduleSwitchAndWarningStatus(
            String id, boolean scheduleSwitch,
            boolean warningRuleStatus)
            throws AbstractIntegratedException, SQLException {
        // Sets the schedule switch and warning status in one statement, so both values change
        // together.
        String sql = "UPDATE T_ABI_PUB_EMAIL_CONF SET FSCHEDULESWITCH=?, FWARNINGRULESTATUS=? WHERE FID=?";
        dbExecutor.execute(sql, new Object[] {scheduleSwitch, warningRuleStatus, id});
    }

    /**
     * 更新预警的状态
     */
    public void updateWarningStatus(String id, boolean warningRuleStatus) throws AbstractIntegratedException, SQLException {
        // Changes only the warning rule status column.
        String sql = "UPDATE T_ABI_PUB_EMAIL_CONF SET FWARNINGRULESTATUS=? WHERE FID=?";
        dbExecutor.execute(sql, new Object[] {warningRuleStatus, id});
    }

    /**
     * 查询当前用户创建的某个看板的邮件配置
     */
    public List<EmailConfig> loadEmailConfigsByBizId(String bizId, String userId) throws AbstractIntegratedException, SQLException {
        // Lists the configs one user created for one tag, oldest first, without the audit, space,
        // serial or warning columns.
        String sql = "SELECT FID, FTAGID, FSCHEMASOURCETYPE, FPUBLISHSOURCETYPE, FNAMERULE, "
                + "FSCHEDULE, FSCHEDULESWITCH, FISANONYMOUSVIEW, FSENDERID, FRECEIVERS, FCONTENT "
                + "FROM T_ABI_PUB_EMAIL_CONF WHERE FTAGID=? AND FUSERID=? "
                + "ORDER BY FCREATETIME";

        ArrayList<Object> queryValue = new ArrayList<Object>(2);
        queryValue.add(bizId);
        queryValue.add(userId);

        return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<List<EmailConfig>>() {

            @SuppressWarnings("resource")
            @Override
            public List<EmailConfig> handle(ResultSet rs) throws SQLException {
                // Each row is decoded like getEmailConfigById for the selected columns; a NULL
                // content becomes an empty string.
                List<EmailConfig> list = new ArrayList<>(10);

                while (rs.next()) {
                    EmailConfig emailConfig = new EmailConfig();
                    emailConfig.setId(rs.getString("FID"));
                    emailConfig.setTagId(rs.getString("FTAGID"));
                    emailConfig.setSchemaSourceType(rs.getInt("FSCHEMASOURCETYPE"));
                    String publishSourceType = rs.getString("FPUBLISHSOURCETYPE");
                    emailConfig.setPublishSourceType(PublishSourceEnum.valueOf(publishSourceType));
                    emailConfig.setSenderId(rs.getString("FSENDERID"));
                    emailConfig.setReceivers(rs.getString("FRECEIVERS"));

                    byte[] nameRuleBytes = rs.getBytes("FNAMERULE");
                    if (null != nameRuleBytes) {
                        emailConfig.setNameRule(bytes2NameRule(nameRuleBytes));
                    }

                    byte[] scheduleBytes = rs.getBytes("FSCHEDULE");
                    if (null != scheduleBytes) {
                        emailConfig.setSchedule(bytes2Schedule(scheduleBytes));
                    }
                    emailConfig.setScheduleSwitch(rs.getBoolean("FSCHEDULESWITCH"));
                    emailConfig.setAnonymousView(rs.getBoolean("FISANONYMOUSVIEW"));

                    byte[] contentBytes = rs.getBytes("FCONTENT");
                    String content;
                    try {
                        content = contentBytes ==  null ? "" : new String(contentBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new SQLException(e);
                    }
                    emailConfig.setContent(content);

                    list.add(emailConfig);
                }

                return list;
            }

        });
    }

    /**
     * 邮件计划父表
     * @param userId 当前用户Id
     * @param dateMin 执行时间下限
     * @param dateMax 执行时间上限
     * @return List<ScheduleExecuteVO>
     */
    public List<ScheduleExecuteVO> findScheduleExecuteListByUserId(String userId, Date dateMin, Date dateMax)
            throws AbstractIntegratedException, SQLException {
        // This target type marker is attached to each result whose config still exists; findById
        // uses the same literal.
        final String PUSH_TARGET_TYPE_EMAIL = "-1";
        // The inner query narrows schedule executions to this user, the emailPublishExecute method
        // and an inclusive execution time window. The LEFT JOIN then keeps executions whose config
        // row is gone, with PUBEMAILFID NULL.
        String sql = "SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, "
                + "SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME,  "
                + "PEC.FID AS PUBEMAILFID "
                + " FROM     "
                + " (SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, "
                + "SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE     "
                + " WHERE SE.FUSERID=? AND SE.FMETHODNAME='emailPublishExecute' AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE "
                + " LEFT JOIN T_ABI_PUB_EMAIL_CONF PEC ON SE.FSOURCEID=PEC.FID ";
        Object[] params = new Object[] { userId, dateMin, dateMax };
        return dbExecutor.query(sql, params, new ResultHandler<List<ScheduleExecuteVO>>() {

            @Override
            public List<ScheduleExecuteVO> handle(ResultSet rs) throws SQLException {
                // This local variable shadows the imported IntegratedHelper utility, so
                // formatDateTime below goes through the registered strategy rather than the static
                // helper used elsewhere in this class.
                IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar
                        .getStrategy(IIntegratedHelperStrategy.class);
                List<ScheduleExecuteVO> voList = new ArrayList<ScheduleExecuteVO>(10);
                while (rs.next()) {
                    ScheduleExecuteVO scheduleExecute = new ScheduleExecuteVO();
                    scheduleExecute.setId(rs.getString("FID"));
                    scheduleExecute.setScheduleName(rs.getString("FSCHEDULENAME"));
                    scheduleExecute.setSourceId(rs.getString("FSOURCEID"));
                    scheduleExecute.setSourceName(rs.getString("FSOURCENAME"));

                    String methodName = rs.getString("FMETHODNAME");
                    // sourceExist and the target type are set only when the joined config id is
                    // non-blank; otherwise they keep the VO's defaults.
                    if (StringUtils.isNotBlank(rs.getString("PUBEMAILFID"))) {
                        scheduleExecute.setSourceExist(true);
                        scheduleExecute.setSourceTargetType(PUSH_TARGET_TYPE_EMAIL);
                    }
                    scheduleExecute.setMethodName(methodName);
                    scheduleExecute.setExecuteState(rs.getInt("FEXECUTESTATE"));
                    // The execution time must be non-null; the end time is optional and stays
                    // unset when NULL.
                    long fexecutetime = rs.getTimestamp("FEXECUTETIME").getTime();
                    scheduleExecute.setExecuteTime(fexecutetime);
                    String executeTimeFormat = IntegratedHelper.formatDateTime(new Date(fexecutetime));
                    scheduleExecute.setExecuteTimeFormat(executeTimeFormat);
                    if (rs.getTimestamp("FENDTIME") != null) {
                        long fendtime = rs.getTimestamp("FENDTIME").getTime();
                        scheduleExecute.setEndTime(fendtime);
                        String endTimeFormat = IntegratedHelper.formatDateTime(new Date(fendtime));
                        scheduleExecute.setEndTimeFormat(endTimeFormat);
                    }

                    voList.add(scheduleExecute);
                }
                return voList;
            }


        });
    }

    /**
     * 根据id查找数据
     * @param id
     * @return ScheduleExecuteVO
     */
    public ScheduleExecuteVO findById(String id)
            throws AbstractIntegratedException, SQLException {
        final String PUSH_TARGET_TYPE_EMAIL = "-1";
        // Looks up one email publish execution by id and, through two left joins, its config and
        // that config's collaboration space. A missing join leaves the space columns NULL.
        String sql = "SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, "
                + "SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME,  "
                + "PEC.FID AS PUBEMAILFID,  "
                + "PEC.FSPACEID, TS.FNAME AS SPACENAME, TS.FSPACETYPE AS SPACETYPE, TS.FCREATORID AS SPACECREATORID "
                + " FROM     "
                + " (SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, "
                + "SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE     "
                + " WHERE SE.FID=? AND SE.FMETHODNAME='emailPublishExecute' ) SE "
                + " LEFT JOIN T_ABI_PUB_EMAIL_CONF PEC ON SE.FSOURCEID=PEC.FID "
                + " LEFT JOIN T_ABI_COLLABORATION_SPACE TS ON PEC.FSPACEID = TS.FID ";
        Object[] params = new Object[]{id};
        // The strategy helper is looked up once per query and reused for both timestamps.
        return dbExecutor.query(sql, params, new ResultHandler<ScheduleExecuteVO>() {
            @Override
            public ScheduleExecuteVO handle(ResultSet rs) throws SQLException {
                IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar
                        .getStrategy(IIntegratedHelperStrategy.class);
                // An empty VO is returned instead of null when the id does not match an email
                // publish execution.
                ScheduleExecuteVO scheduleExecute = new ScheduleExecuteVO();
                if (rs.next()) {
                    scheduleExecute.setId(rs.getString("FID"));
                    scheduleExecute.setScheduleName(rs.getString("FSCHEDULENAME"));
                    scheduleExecute.setSourceId(rs.getString("FSOURCEID"));
                    String methodName = rs.getString("FMETHODNAME");
                    // Unlike the list query, the target type is set whether or not the config
                    // still exists; sourceExist below records which case applies.
                    scheduleExecute.setSourceTargetType(PUSH_TARGET_TYPE_EMAIL);

                    scheduleExecute.setMethodName(methodName);
                    scheduleExecute.setExecuteState(rs.getInt("FEXECUTESTATE"));
                    long fexecutetime = rs.getTimestamp("FEXECUTETIME").getTime();
                    scheduleExecute.setExecuteTime(fexecutetime);
                    String executeTimeFormat = IntegratedHelper.formatDateTime(new Date(fexecutetime));
                    scheduleExecute.setExecuteTimeFormat(executeTimeFormat);
                    if (rs.getTimestamp("FENDTIME") != null) {
                        long fendtime = rs.getTimestamp("FENDTIME").getTime();
                        scheduleExecute.setEndTime(fendtime);
                        String endTimeFormat = IntegratedHelper.formatDateTime(new Date(fendtime));
                        scheduleExecute.setEndTimeFormat(endTimeFormat);
                    }
                    scheduleExecute.setSpaceId(rs.getString("FSPACEID"));
                    scheduleExecute.setSpaceName(rs.getString("SPACENAME"));
                    // getInt returns 0 when no space row was joined.
                    scheduleExecute.setSpaceType(rs.getInt("SPACETYPE"));
                    scheduleExecute.setSpaceCreatorId(rs.getString("SPACECREATORID"));
                    String configId = rs.getString("PUBEMAILFID");
                    // The source counts as existing only when the left join found a config id.
                    scheduleExecute.setSourceExist(StringUtils.isNotEmpty(configId));
                }
                return scheduleExecute;
            }
        });
    }

    /**
     * 邮件推送历史设置信息查询
     */
    public PushRecordConfig loadPushRecordConfigInfo(String spaceId, final int pushTargetType)
            throws AbstractIntegratedException, SQLException {
        // Reads the record-keeping setting of a space for one push target type.
        String sql = "SELECT FID, FUSERID, FPUSHTARGETTYPE, FSTRATEGY, FVALUE, FSPACEID FROM "
                + "T_ABI_PUSH_RECORD_CONFIG WHERE FPUSHTARGETTYPE = ? AND FSPACEID = ? ";
        Object[] params = new Object[2];
        // The target type is bound as the first character of its decimal text, for example 2
        // becomes '2'; the save, update and delete methods encode it the same way.
        params[0] = String.valueOf(pushTargetType).charAt(0);
        params[1] = spaceId;

        return dbExecutor.query(sql, params, new ResultHandler<PushRecordConfig>() {

            @Override
            public PushRecordConfig handle(ResultSet rs) throws SQLException {
                PushRecordConfig emailPushRecordConfig = new PushRecordConfig();

                // Maps the first row and returns at once; when there is no row the method returns
                // null.
                while (rs.next()) {
                    emailPushRecordConfig.setId(rs.getString("fid"));
                    emailPushRecordConfig.setUserId(rs.getString("fuserid"));
                    emailPushRecordConfig.setPushTargetType(rs.getInt("fpushtargettype"));
                    // The strategy is stored as index text, which is parsed and turned into the
                    // enum constant name. Example: a stored value of 1 becomes
                    // getStrategyByIndex(1).name().
                    int fStrategy = Integer.parseInt(rs.getString("fstrategy"));
                    emailPushRecordConfig.setStrategy(PushRecordSavingStrategy.getStrategyByIndex(fStrategy).name());
                    emailPushRecordConfig.setValue(rs.getString("fvalue"));
                    emailPushRecordConfig.setSpaceId(spaceId);
                    return emailPushRecordConfig;
                }
                return null;
            }

        });
    }

    /**
     * 保存邮件配置推送历史设置
     */
    public void saveEmailPushRecordConfig(PushRecordConfig emailPushRecordConfig)
            throws AbstractIntegratedException, SQLException {
        // Inserts a setting row using the id already set on the object; no id is generated here.
        String sql = "INSERT INTO T_ABI_PUSH_RECORD_CONFIG "
                + "(FID, FUSERID, FPUSHTARGETTYPE, FSTRATEGY, FVALUE, FSPACEID) "
                + "VALUES (?, ?, ?, ?, ?, ?)";
        Object[] params = new Object[6];
        params[0] = emailPushRecordConfig.getId();
        params[1] = emailPushRecordConfig.getUserId();
        // Uses the same first-character encoding as the lookup, so loadPushRecordConfigInfo can
        // find the row again.
        params[2] = String.valueOf(emailPushRecordConfig.getPushTargetType()).charAt(0);
        // Binds whatever getStrategyByName returns for the stored name; the reader expects this
        // column to parse as an integer index.
        params[3] = PushRecordSavingStrategy.getStrategyByName(emailPushRecordConfig.getStrategy());
        params[4] = emailPushRecordConfig.getValue();
        params[5] = emailPushRecordConfig.getSpaceId();
        dbExecutor.execute(sql, params);
    }

    /**
     * 更新邮件配置推送历史设置
     */
    public void updateEmailPushRecordConfig(PushRecordConfig emailPushRecordConfig)
            throws AbstractIntegratedException, SQLException {
        // Updates the strategy and value of the row for a space and target type, keyed the same
        // way as the lookup and delete.
        String sql = "UPDATE T_ABI_PUSH_RECORD_CONFIG SET "
                + "FSTRATEGY = ?, "
                + "FVALUE = ? "
                + "WHERE FSPACEID = ? "
                + "AND FPUSHTARGETTYPE = ?";
        Object[] params = new Object[4];
        params[0] = PushRecordSavingStrategy.getStrategyByName(emailPushRecordConfig.getStrategy());
        params[1] = emailPushRecordConfig.getValue();
        params[2] = emailPushRecordConfig.getSpaceId();
        params[3] = String.valueOf(emailPushRecordConfig.getPushTargetType()).charAt(0);
        dbExecutor.execute(sql, params);
    }

    /**
     * 删除邮件配置推送历史设置
     */
    public void deleteEmailPushRecordConfig(PushRecordConfig emailPushRecordConfig)
            throws AbstractIntegratedException, SQLException {
        // Deletes the setting row for a space and target type using the same key as the lookup;
        // the object's id is not used.
        String sql = "DELETE FROM T_ABI_PUSH_RECORD_CONFIG "
                + "WHERE FSPACEID = ? "
                + "AND FPUSHTARGETTYPE = ?";

        Object[] params = new Object[2];
        params[0] = emailPushRecordConfig.getSpaceId();
        params[1] = String.valueOf(emailPushRecordConfig.getPushTargetType()).charAt(0);
        dbExecutor.execute(sql, params);
    }

    /**
     * 插入用户设置的邮件配置权限
     */
    public void insertUserSetPermissionInfo(EmailConfig emailConfig) throws AbstractIntegratedException, SQLException {
        // Writes one permission row per entry of the config's no-operation map in a single
        // executeBatch call; each key becomes ftype and each value fnooperauthvalue.
        Map<String, Integer> noOperValueMap = emailConfig.getNoOperValueMap();

        String sql = "insert into t_abi_pub_oper_permissions "
                + "(fid, fpublishid, ftype, fnooperauthvalue) "
                + "values (?, ?, ?, ?)";
        List<Object[]> paramsList = new ArrayList<Object[]>(noOperValueMap.size());
        for (Iterator<Map.Entry<String, Integer>> iterator = noOperValueMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = iterator.next();
            Object[] params = new Object[4];
            // Each permission row takes a fresh id from the config table's id generator.
            params[0] = createEmailConfPKId();
            params[1] = emailConfig.getId();
            params[2] = entry.getKey();
            params[3] = entry.getValue();
            paramsList.add(params);
        }
        dbExecutor.executeBatch(sql, paramsList);
    }

    /**
     * 清除用户设置的邮件配置权限信息
     */
    public void deleteUserSetPermissionInfo(EmailConfig emailConfig)
            throws AbstractIntegratedException, SQLException {
        // Clears every permission row of a config; calling this before insertUserSetPermissionInfo
        // replaces the whole set.
        String sql = "delete from t_abi_pub_oper_permissions where fpublishid = ?";
        Object [] param = new Object[1];
        param[0] = emailConfig.getId();
        dbExecutor.execute(sql, param);
    }

    /**
     * 根据邮件配置id获取tagId
     */
    public String loadEmailPushTagIdByBizTag(String biztag)
            throws AbstractIntegratedException, SQLException {
        // The argument is matched against FID, and the config's FTAGID is returned, or null when
        // no row matches.
        String sql = "select ftagid from t_abi_pub_email_conf where fid = ?";
        final Object [] param = new Object[1];
        param[0] = biztag;
        return dbExecutor.query(sql, param, new ResultHandler<String>() {

            @SuppressWarnings("resource")
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getString("ftagid");
                }
                return null;
            }
        });
    }

    /**
     * 获取config配置中不在指定生效时间内的推送记录
     */
    public List<EmailSendLog> loadPushRecordNotInSpecifiedTime(String configId, Date date) throws AbstractIntegratedException, SQLException {
        // Returns the send logs of a config created strictly before date, newest first, with only
        // id, publish id, config id and name filled in.
        String sql = "SELECT FID, FPUBLISHID, FCONFIGID, FNAME FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID = ? and fcreatetime < ? ORDER BY FCREATETIME DESC";

        Object[] params = new Object[2];
        params[0] = configId;
        params[1] = date;

        return dbExecutor.query(sql, params, new ResultHandler<List<EmailSendLog>>() {

            @Override
            public List<EmailSendLog> handle(ResultSet rs) throws SQLException {
                List<EmailSendLog> emailSendLogList = new ArrayList<EmailSendLog>(20);
                while (rs.next()){
                    EmailSendLog emailSendLog = new EmailSendLog();
                    String fid = rs.getString("FID");
                    String fPublishid = rs.getString("FPUBLISHID");
                    String fConfigid = rs.getString("FCONFIGID");
                    String fName = rs.getString("FNAME");
                    emailSendLog.setId(fid);
                    emailSendLog.setName(fName);
                    emailSendLog.setPublishId(fPublishid);
                    emailSendLog.setConfigId(fConfigid);
                    // The status is derived rather than read: an empty publish id gives 0 and any
                    // other gives 1. FPUBLISHID must be non-null because isEmpty is called on it.
                    emailSendLog.setSendEmailsStatus(fPublishid.isEmpty() ? 0 : 1);//判断是否推送成功 推送成功为1
                    emailSendLogList.add(emailSendLog);
                }
                return emailSendLogList;
            }

        });
    }

    /**
     * Works like loadPushRecordNotInSpecifiedTime but returns the oldest first. FSTATUS and
     * FCREATETIME are selected, but the status is still derived from the publish id and the create
     * time is not mapped.
     */
    public List<EmailSendLog> loadPublishInfoByMonthLimit(String configId, Date subTime) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FCONFIGID, FPUBLISHID, FNAME, FSTATUS, FCREATETIME FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID = ? and fcreatetime < ? ORDER BY FCREATETIME ASC";

        Object[] params = new Object[2];
        params[0] = configId;
        params[1] = subTime;

        return dbExecutor.query(sql, params, new ResultHandler<List<EmailSendLog>>() {

            @Override
            public List<EmailSendLog> handle(ResultSet rs) throws SQLException {
                List<EmailSendLog> emailSendLogList = new ArrayList<EmailSendLog>(20);
                while (rs.next()){
                    EmailSendLog emailSendLog = new EmailSendLog();
                    String fid = rs.getString("FID");
                    String fPublishid = rs.getString("FPUBLISHID");
                    String fConfigid = rs.getString("FCONFIGID");
                    String fName = rs.getString("FNAME");
                    emailSendLog.setId(fid);
                    emailSendLog.setName(fName);
                    emailSendLog.setPublishId(fPublishid);
                    emailSendLog.setConfigId(fConfigid);
                    emailSendLog.setSendEmailsStatus(fPublishid.isEmpty() ? 0 : 1);
                    emailSendLogList.add(emailSendLog);
                }
                return emailSendLogList;
            }

        });
    }

    /**
     * 查询时间区间内最新的若干条推送记录
     */
    public List<EmailSendLog> selectPublishInfoByMonthLimit(String configId, List<Date> subTime, final int setValue) throws AbstractIntegratedException, SQLException {
        // Returns the newest send logs of a config whose create time falls in a range, inclusive
        // at both ends as BETWEEN is, keeping at most setValue of them.
        String sql = "SELECT FID, FCONFIGID, FPUBLISHID, FNAME, FSTATUS, FCREATETIME FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID = ? and fcreatetime between ? and ? ORDER BY FCREATETIME desc";

        Object[] params = new Object[3];
        params[0] = configId;
        // subTime holds the upper bound at index 0 and the lower bound at index 1, so it needs at
        // least two entries; BETWEEN takes the lower bound first.
        params[1] = subTime.get(1);
        params[2] = subTime.get(0);
        return dbExecutor.query(sql, params, new ResultHandler<List<EmailSendLog>>() {

            @SuppressWarnings("resource")
            @Override
            public List<EmailSendLog> handle(ResultSet rs) throws SQLException {
                // The limit is applied in Java, so every matching row is read but only the first
                // setValue are kept. Example: setValue 3 over 5 matching rows keeps the 3 newest,
                // and 0 or a negative value gives an empty list.
                int value = setValue;
                List<EmailSendLog> listVO = new ArrayList<EmailSendLog>(10);

                while (rs.next()) {
                    EmailSendLog vo = new EmailSendLog();
                    vo.setId(rs.getString("FID"));
                    vo.setConfigId(rs.getString("FCONFIGID"));
                    vo.setPublishId(rs.getString("FPUBLISHID"));
                    vo.setName(rs.getString("FNAME"));
                    vo.setSendEmailsStatus(rs.getInt("FSTATUS"));
                    vo.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
                    vo.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
                    if (value > 0) {
                        listVO.add(vo);
                        value--;
                    }
                }

                return listVO;
            }
        });
    }

    /**
     * Returns the config with this id wrapped in a list, which is empty when there is no such
     * config; FID is the key, so at most one row is expected.
     */
    public List<EmailConfig> loadEmailConfigsByConfigId(String configId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FTAGID, FSCHEMASOURCETYPE, FPUBLISHSOURCETYPE, FNAMERULE, "
                + "FSCHEDULE, FSCHEDULESWITCH, FISANONYMOUSVIEW, FSENDERID, FRECEIVERS, FCONTENT, FSPACEID "
                + "FROM T_ABI_PUB_EMAIL_CONF WHERE FID = ? "
                + "ORDER BY FCREATETIME desc";

        ArrayList<Object> queryValue = new ArrayList<Object>(1);
        queryValue.add(configId);

        return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<List<EmailConfig>>() {

            @SuppressWarnings("resource")
            @Override
            public List<EmailConfig> handle(ResultSet rs) throws SQLException {
                List<EmailConfig> list = new ArrayList<>(10);

                while (rs.next()) {
                    EmailConfig emailConfig = new EmailConfig();
                    emailConfig.setId(rs.getString("FID"));
                    emailConfig.setTagId(rs.getString("FTAGID"));
                    emailConfig.setSchemaSourceType(rs.getInt("FSCHEMASOURCETYPE"));
                    String publishSourceType = rs.getString("FPUBLISHSOURCETYPE");
                    emailConfig.setPublishSourceType(PublishSourceEnum.valueOf(publishSourceType));
                    emailConfig.setSenderId(rs.getString("FSENDERID"));
                    emailConfig.setReceivers(rs.getString("FRECEIVERS"));

                    byte[] nameRuleBytes = rs.getBytes("FNAMERULE");
                    if (null != nameRuleBytes) {
                        emailConfig.setNameRule(bytes2NameRule(nameRuleBytes));
                    }

                    byte[] scheduleBytes = rs.getBytes("FSCHEDULE");
                    if (null != scheduleBytes) {
                        emailConfig.setSchedule(bytes2Schedule(scheduleBytes));
                    }
                    emailConfig.setScheduleSwitch(rs.getBoolean("FSCHEDULESWITCH"));
                    emailConfig.setAnonymousView(rs.getBoolean("FISANONYMOUSVIEW"));

                    byte[] contentBytes = rs.getBytes("FCONTENT");
                    String content;
                    try {
                        content = contentBytes ==  null ? "" : new String(contentBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new SQLException(e);
                    }
                    emailConfig.setContent(content);
                    emailConfig.setSpaceId(rs.getString("FSPACEID"));

                    list.add(emailConfig);
                }

                return list;
            }

        });
    }

    /**
     * 根据主题ID查询邮件推送
     */
    public List<PushDetailVO> getEmailPushByThemeID(String spaceId, String themeId)
            throws AbstractIntegratedException, SQLException {
        // Matches configs in the space whose tag is either the theme itself or the id of a
        // T_ABI_PUBLISH row tagged with the theme in the same space.
        String sql = "SELECT FNAMERULE,FSCHEDULE FROM T_ABI_PUB_EMAIL_CONF WHERE FSPACEID = ? AND (FTAGID = ? OR FTAGID IN "
                + "(SELECT PUB.FID FROM T_ABI_PUBLISH PUB WHERE FTAGID = ? AND FSPACEID = ?))";
        Object[] params = new Object[]{spaceId, themeId, themeId, spaceId};

        return dbExecutor.query(sql, params, new ResultHandler<List<PushDetailVO>>() {

            @Override
            public List<PushDetailVO> handle(ResultSet rs) throws SQLException {
                List<PushDetailVO> list = new ArrayList<PushDetailVO>(10);

                while (rs.next()) {
                    PushDetailVO vo = new PushDetailVO();

                    byte[] nameRuleBytes = rs.getBytes("FNAMERULE");
                    if (null != nameRuleBytes) {
                        EmailNameRule emailNameRule = bytes2NameRule(nameRuleBytes);
                        // Name and date format come from the decoded rule; an empty blob gives a
                        // default rule.
                        vo.setName(emailNameRule.getName());
                        vo.setNameRule(emailNameRule.getDateFormat());
                    }

                    byte[] scheduleBytes = rs.getBytes("FSCHEDULE");
                    if (null != scheduleBytes) {
                        Schedule schedule = bytes2Schedule(rs.getBytes("FSCHEDULE"));
                        // The push schedule is kept as the persisted text of the schedule's
                        // period.
                        vo.setPushSchedule(schedule.getPeriod().toPersistance());
                    }
                    // -1 marks an email push target, the same value the schedule execution lookups
                    // set as text.
                    vo.setTarget(-1);
                    list.add(vo);
                }
                return list;
            }

        });
    }

    /**
     * 查询配置的邮件推送
     * 
     * @param filterType SQUARE:广场，ANALYSIS：分析 ，DASHBOARD：看板，ALL:全部
     */
    public List<EmailConfig> loadAllEmailConfigInfosByFilter(String searchText, String filterType)
            throws AbstractIntegratedException, SQLException {
        // #1 is a placeholder for the filter clause, which fixFilterType fills in below.
        String sql = "SELECT FID, FTAGID, FSCHEMASOURCETYPE, FPUBLISHSOURCETYPE, FNAMERULE, "
                + "FSCHEDULE, FSCHEDULESWITCH, FUSERID, FCREATETIME, FSPACEID FROM T_ABI_PUB_EMAIL_CONF #1 ORDER BY FCREATETIME DESC ";

        // SQUARE returns null rather than an empty list, so callers must handle null.
        if ("SQUARE".equals(filterType)) {
            return null;
        }
        sql = fixFilterType(sql, "#1", filterType);
        return dbExecutor.query(sql, new Object[] {}, new ResultHandler<List<EmailConfig>>() {

            @SuppressWarnings("resource")
            @Override
            public List<EmailConfig> handle(ResultSet rs) throws SQLException {
                List<EmailConfig> emailConfigs = new ArrayList<EmailConfig>(20);

                while (rs.next()) {
                    EmailConfig emailConfig = new EmailConfig();
                    emailConfig.setId(rs.getString("FID"));
                    emailConfig.setTagId(rs.getString("FTAGID"));
                    emailConfig.setSchemaSourceType(rs.getInt("FSCHEMASOURCETYPE"));
                    emailConfig.setUserId(rs.getString("FUSERID"));
                    emailConfig.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
                    emailConfig.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
                    String publishSourceType = rs.getString("FPUBLISHSOURCETYPE");
                    emailConfig.setPublishSourceType(PublishSourceEnum.valueOf(publishSourceType));
                    emailConfig.setScheduleSwitch(rs.getBoolean("FSCHEDULESWITCH"));


                    // Name and type are cut out of the raw rule text instead of being parsed as
                    // XML. FNAMERULE must be non-null because the bytes go straight to the String
                    // constructor.
                    byte[] nameRuleBytes = rs.getBytes("FNAMERULE");

                    String nameRule = null;
                    try {
                        nameRule = new String(nameRuleBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new SQLException(e);
                    }

                    // Uses the first occurrence of name=". Example: in text containing
                    // name="Weekly" the match starts at n, +6 skips the six characters of name=",
                    // and the next quote ends the value, giving Weekly; type is extracted the same
                    // way.
                    int nameIndex = nameRule.indexOf("name=\"");
                    int nameEndIndex = nameRule.indexOf("\"", (nameIndex + 6));
                    String name = nameRule.substring((nameIndex + 6), nameEndIndex);

                    int typeIndex = nameRule.indexOf("type=\"");
                    int typeEndIndex = nameRule.indexOf("\"", (typeIndex + 6));
                    String type = nameRule.substring((typeIndex + 6), typeEndIndex);

                    EmailNameRule emailNameRule = new EmailNameRule();
                    emailNameRule.setName(name);
                    // Only the name and type are filled in; the date format and other rule fields
                    // stay unset.
                    emailNameRule.setType(EmailNameRule.NameRuleType.fromPersistence(type));
                    emailConfig.setNameRule(emailNameRule);
                    emailConfig.setSpaceId(rs.getString("FSPACEID"));

                    // 先以名称过滤再查询定时配置
                    if (StringUtils.isNotEmpty(searchText) && !name.contains(searchText)) {
                        // The name match uses String.contains, so it is case-sensitive, and
                        // skipped rows never decode their schedule.
                        continue;
                    }

                    byte[] scheduleBytes = rs.getBytes("FSCHEDULE");
                    String scheduleRule = null;
                    try {
                        scheduleRule = new String(scheduleBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new SQLException(e);
                    }

                    // Only the period attribute is extracted; period=" is 8 characters, so +8
                    // lands on its value. When the attribute is absent the schedule stays unset.
                    int periodIndex = scheduleRule.indexOf("period=\"");
                    if (periodIndex > -1) {
                        int periodEndIndex = scheduleRule.indexOf("\"", (periodIndex + 8));
                        String period = scheduleRule.substring((periodIndex + 8), periodEndIndex);
                        try {
                            Schedule schedule = new Schedule();
                            schedule.setPeriod(Schedule.Period.fromPersistance(period));
                            emailConfig.setSchedule(schedule);
                        } catch (ScheduleModelParseException e) {
                            throw new SQLException(e);
                        }
                    }

                    emailConfigs.add(emailConfig);
                }

                return emailConfigs;
            }
        });
    }

    /**
     * 查询配置的邮件推送时表的总数
     * 
     * @param filterType SQUARE:广场，ANALYSIS：分析 ，DASHBOARD：看板，ALL:全部
     */
    public Integer getEmailConfigCount(final String filterType)
            throws AbstractIntegratedException, SQLException {
        // Counts the same rows the filtered list would return before any name search; SQUARE gives
        // 0 without running a query.
        String sql = "SELECT COUNT(1) AS EMAILCONFIG_COUNT FROM T_ABI_PUB_EMAIL_CONF #1";
        if ("SQUARE".equals(filterType)) {
            return 0;
        }
        sql = fixFilterType(sql, "#1", filterType);

        // The filter clause holds no placeholders, so an empty parameter array is passed.
        return dbExecutor.query(sql, new Object[] {}, new ResultHandler<Integer>() {

            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                int count = 0;

                if (rs.next()) {
                    count = rs.getInt("EMAILCONFIG_COUNT");
                }
                return count;
            }
        });
    }

    /**
     * 查询配置的邮件推送
     * 
     * @param filterType SQUARE:广场，ANALYSIS：分析 ，DASHBOARD：看板，ALL:全部
     */
    public List<EmailConfig> loadEmailConfigInfos(final String filterType, final Integer offset, final Integer pageSize)
            throws AbstractIntegratedException, SQLException {
        // The paging values are spliced into the SQL text by String.format rather than bound: the
        // first %s receives pageSize and the second receives offset. Example: pageSize 20 and
        // offset 40 give TOP 20,40.
        String sql = "SELECT TOP %s,%s EC.FID, EC.FTAGID, EC.FSCHEMASOURCETYPE, EC.FPUBLISHSOURCETYPE,"
                + "EC.FNAMERULE, EC.FSCHEDULE, EC.FSCHEDULESWITCH, EC.FUSERID, EC.FCREATETIME, EC.FSPACEID "
                + " FROM T_ABI_PUB_EMAIL_CONF EC "
                + " #1"
                + " ORDER BY FCREATETIME DESC ";
        sql = String.format(sql, pageSize, offset);

        // Because formatting runs first, the filter clause inserted here is never passed through
        // String.format.
        sql = fixFilterType(sql, "#1", filterType);

        return dbExecutor.query(sql, new Object[] {}, new ResultHandler<List<EmailConfig>>() {

            @SuppressWarnings("resource")
            @Override
            public List<EmailConfig> handle(ResultSet rs) throws SQLException {
                List<EmailConfig> list = new ArrayList<EmailConfig>(12);

                while (rs.next()) {
                    EmailConfig emailConfig = new EmailConfig();
                    emailConfig.setId(rs.getString("FID"));
                    emailConfig.setTagId(rs.getString("FTAGID"));
                    emailConfig.setSchemaSourceType(rs.getInt("FSCHEMASOURCETYPE"));
                    emailConfig.setUserId(rs.getString("FUSERID"));
                    emailConfig.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
                    emailConfig.setCreateFormatTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
                    String publishSourceType = rs.getString("FPUBLISHSOURCETYPE");
                    emailConfig.setPublishSourceType(PublishSourceEnum.valueOf(publishSourceType));


                    byte[] nameRuleBytes = rs.getBytes("FNAMERULE");

                    String nameRule = null;
                    try {
                        nameRule = new String(nameRuleBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new SQLException(e);
                    }

                    // Name and type are extracted from the raw text the same way as in
                    // loadAllEmailConfigInfosByFilter, but every row is kept because there is no
                    // name search.
                    int nameIndex = nameRule.indexOf("name=\"");
                    int nameEndIndex = nameRule.indexOf("\"", (nameIndex + 6));
                    String name = nameRule.substring((nameIndex + 6), nameEndIndex);

                    int typeIndex = nameRule.indexOf("type=\"");
                    int typeEndIndex = nameRule.indexOf("\"", (typeIndex + 6));
                    String type = nameRule.substring((typeIndex + 6), typeEndIndex);

                    EmailNameRule emailNameRule = new EmailNameRule();
                    emailNameRule.setName(name);
                    emailNameRule.setType(EmailNameRule.NameRuleType.fromPersistence(type));
                    emailConfig.setNameRule(emailNameRule);

                    byte[] scheduleBytes = rs.getBytes("FSCHEDULE");
                    String scheduleRule = null;
                    try {
                        scheduleRule = new String(scheduleBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new SQLException(e);
                    }

                    int periodIndex = scheduleRule.indexOf("period=\"");
                    if (periodIndex > -1) {
                        int periodEndIndex = scheduleRule.indexOf("\"", (periodIndex + 8));
                        String period = scheduleRule.substring((periodIndex + 8), periodEndIndex);
                        try {
                            Schedule schedule = new Schedule();
                            schedule.setPeriod(Schedule.Period.fromPersistance(period));
                            emailConfig.setSchedule(schedule);
                        } catch (ScheduleModelParseException e) {
                            throw new SQLException(e);
                        }
                    }

                    emailConfig.setScheduleSwitch(rs.getBoolean("FSCHEDULESWITCH"));
                    emailConfig.setSpaceId(rs.getString("FSPACEID"));

                    list.add(emailConfig);
                }

                return list;
            }
        });
    }

    /**
     * Replaces the placeholder with a WHERE clause on FPUBLISHSOURCETYPE: ANALYSIS matches
     * 'subject' or 'bill', DASHBOARD matches 'dashboard', and ALL removes the placeholder. Any
     * other filter type returns the SQL unchanged.
     */
    private String fixFilterType(String sql, String replaceChar, String filterType) {
        if ("ANALYSIS".equals(filterType)) {
            sql = sql.replace(replaceChar, "WHERE FPUBLISHSOURCETYPE = 'subject' OR FPUBLISHSOURCETYPE = 'bill' ");
        } else if ("DASHBOARD".equals(filterType)) {
            sql = sql.replace(replaceChar, "WHERE FPUBLISHSOURCETYPE = 'dashboard' ");
        } else if ("ALL".equals(filterType)) {
            sql = sql.replace(replaceChar, "");
        }
        return sql;
    }

    /**
     * 更新配置件更新时间和修改人Id
     */
    public void updateSchemaTimeAndModifierId(String configId, String userId)
            throws AbstractIntegratedException, SQLException {
        // Marks a config's schema as edited: the user becomes both modifier and schema modifier,
        // and the schema update time is set to now, while FUPDATETIME is left as it was.
        String sql = "UPDATE T_ABI_PUB_EMAIL_CONF SET FMODIFIERID = ?, FSCHEMAMODIFIERID = ?, FSCHEMAUPDATETIME = ? WHERE FID = ?";
        dbExecutor.execute(sql, new Object[] {userId, userId, new Date(), configId});
    }
}
