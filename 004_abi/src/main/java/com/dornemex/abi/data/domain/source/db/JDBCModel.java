package com.dornemex.abi.data.domain.source.db;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * JDBC 连接参数：驱动类、URL、用户名、密码及附加属性
 */
public class JDBCModel {

    private String driverClassName;

    private String url;

    private String userName;

    private String password;

    private Map<String, String> properties;

    public JDBCModel(String driverClassName, String url, String userName, String password) {
        this.driverClassName = driverClassName;
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * 连接信息：用户名、密码与附加属性合并后交给驱动
     */
    public Properties toConnectProperties() {
        Properties info = new Properties();
        if (properties != null) {
            info.putAll(properties);
        }
        if (userName != null) {
            info.setProperty("user", userName);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        return info;
    }

    /**
     * 连接池按此键复用连接
     */
    public String getPoolKey() {
        return url + '\u0000' + userName + '\u0000' + (password == null ? "-" : "+" + password) + '\u0000'
                + (properties == null ? "" : properties.toString());
    }
}
