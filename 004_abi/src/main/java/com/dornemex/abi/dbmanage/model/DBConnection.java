/*
 * In-memory model of a managed database connection: identity, the parsed data source, its source
 * type, audit fields and the users and roles it is granted to. toPO flattens it into
 * DBConnectionPO by serializing the source to XML and mapping the type to an integer, the reverse
 * of DBConnectionPO.toDBConnection. A static CustomJsonParser is prepared when the class loads,
 * with an encoder that turns the whole object into JSON and wraps it in AES ciphertext. If
 * encryption throws, the encoder writes Base64 instead.
 */
package com.dornemex.abi.dbmanage.model;

import com.google.gson.Gson;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.DBConnectionType;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.util.AesCryptTools;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.List;

public class DBConnection {

    private String id;
    private String name;
    private AbstractSource dbSource;// 数据库
    /**
     * Reference count; toPO does not write it, and toDBConnection does not set it.
     */
    private int refTime;// 引用次数
    private SourceType dbSourceType;
    private String creatorId;
    private String creatorName;
    private String modifierId;
    private String modifierName;
    /**
     * Times are epoch milliseconds taken from the PO's Date values. toPO does not write them back,
     * nor names, refTime, users or roles.
     */
    private long createTime;
    private long modifyTime;
    protected List<ValueTextPair> users;//该数据库授权用户
    protected List<ValueTextPair> roles;//该数据库授权角色
    private boolean shared;

    /**
     * New connections start shared unless set otherwise; toPO and toDBConnection carry this flag
     * both ways.
     */
    public DBConnection() {
        this.shared = true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AbstractSource getDbSource() {
        return dbSource;
    }

    public void setDbSource(AbstractSource dbSource) {
        this.dbSource = dbSource;
    }

    public int getRefTime() {
        return refTime;
    }

    public void setRefTime(int refTime) {
        this.refTime = refTime;
    }

    public boolean isDBSource() {
        return dbSourceType == SourceType.DB;
    }
    
    public boolean isDBCenterSource() {
        // The source is only consulted when the type is BizMeta, because && short-circuits. For
        // BizMeta, dbSource must be set.
        return dbSourceType == SourceType.BizMeta && dbSource.getDBConnectionType() == DBConnectionType.DBCenter;
    }
    
    public List<ValueTextPair> getUsers() {
        return users;
    }

    public void setUsers(List<ValueTextPair> users) {
        this.users = users;
    }

    public List<ValueTextPair> getRoles() {
        return roles;
    }

    public void setRoles(List<ValueTextPair> roles) {
        this.roles = roles;
    }

    public SourceType getDbSourceType() {
        return dbSourceType;
    }

    public void setDbSourceType(SourceType dbSourceType) {
        this.dbSourceType = dbSourceType;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public String getDBHashCode() {
    	// Requires dbSource to be set; the value comes from the source, not from any stored field.
    	return dbSource.getSourceHashCode();
    }
    
    /**
     * 生成POJO
     * 
     * @return 持久化对象
     */
    public DBConnectionPO toPO() {

        DBConnectionPO dbPO = new DBConnectionPO();
        dbPO.setId(id);
        dbPO.setName(name);

        // 创建者,修改者
        dbPO.setCreatorId(creatorId);
        dbPO.setModifierId(modifierId);
        dbPO.setShared(shared);

        // dbSource
        if (dbSource != null) {
            byte[] dbSourceBytes = XmlUtil.toByteArray(dbSource.toXml());
            dbPO.setContent(dbSourceBytes);
            dbPO.setDBHashCode(dbSource.getSourceHashCode());
        }

        // Maps the enum to the integer codes DBConnectionPO reads back: BizMeta is 1, OPENAPI is
        // 2, and DB or any other type is 0. dbSourceType must be non-null for the switch.
        int type = 0;
        switch (dbSourceType) {
        case BizMeta:
            type = 1;
            break;
        case OPENAPI:
            type = 2;
            break;
        default:
            break;
        }
        dbPO.setDbSourceType(type);

        return dbPO;
    }
    /**
     * Encoder registered for DBConnection in the shared parser below. It writes a single property
     * holding the whole serialized object rather than its individual fields.
     */
    public static class DBConnectionJsonEncoder extends
    JsonUtil.AbstractJsonEncoder<DBConnection> {

        /**
         * google gson, 用于序列化数据库连接
         */
        private static final Gson gson = new Gson();

        @Override
        protected void encode(DBConnection src, JsonUtil.AbstractJsonEncoder.Json jo) {
            // A null connection or a null target produces no output at all.
            if (src == null || jo == null) {
                return;
            }
            String id = src.getId();

            // DBConnection序列化为Json
            String jsonString = gson.toJson(src);

            // 加密
            try {
                // On success the property is dbConnectionCryptoString. On any exception the Base64
                // text goes under dbConnectionEncodedString instead, so readers must check both
                // names.
                String dbConnectionEncodedString = getAesCryptoBody(id,
                        jsonString);

                jo.addProperty("dbConnectionCryptoString",
                        dbConnectionEncodedString);
            } catch (Exception ex) {
                // 加密失败时以base64编码代替
                String dbConnectionEncodedString = StringUtils
                        .encodeToBase64String(jsonString);
                jo.addProperty("dbConnectionEncodedString",
                        dbConnectionEncodedString);
            }
        }

        /**
         * AES加密，密钥由id按"-"分段的首尾两段拼成
         * 
         * @param id 数据库连接id
         * @param json 待加密的Json
         * @return 密文加"$"和id
         * @throws Exception 加密失败
         */
        private String getAesCryptoBody(String id, String json) throws Exception {
			// With segments a, b and c, the key is the first and last joined, "ac". With a single
			// segment it is that segment twice. If split yields null or an empty array, the raw id
			// is the key.
			String secretKey = id;
			String[] split = StringUtils.split(id, "-");
			if (split != null && split.length > 0) {
				secretKey = split[0] + split[split.length - 1];
			}
			String cryptoBody = AesCryptTools.encrypt(json, secretKey);
			// The id follows "$" in plain text; the key depends on nothing but the id.
			return cryptoBody + "$" + id;
        }
    }

    private static JsonUtil.CustomJsonParser parser = new JsonUtil.CustomJsonParser();
    private static DBConnectionJsonEncoder encoder = new DBConnectionJsonEncoder();

    static {
        // Registered once when the class loads. getCustomJsonParser returns this same shared
        // instance to every caller.
        parser.addCustomEncoder(DBConnection.class, encoder);
    }

    public static JsonUtil.CustomJsonParser getCustomJsonParser() {
        return parser;
    }
}
