/*
 * Carries the environment metadata of a package: a scene type plus optional account, product,
 * client, server and user-context parts. Builder makes instances in three ways: blank with only
 * the scene type, with just a Product filled by the registered IQHFStrategy, or with all five
 * parts allocated and then filled by that strategy from a common UserContext. toXml writes an
 * Environment element with a sceneType attribute and one child for each non-null part. fromXml
 * reads those children back and creates a part only when its element is present.
 */
package com.dornemex.abi.imexport.model;

import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.strategy.IQHFStrategy;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Map;

/**
 * 包元数据环境信息
 * 
 */
public class Environment {
    
    /** 场景类型 */
    private String sceneType;

    /** 账套信息 */
    private Account account;

    /** 产品信息 */
    private Product product;

    /** 客户端环境 */
    private Client client;

    /** 服务器环境 */
    private Server server;

    /**当前用户的上下文环境信息*/
    private UserContext userContext;
    
    /**
     * Private, so code outside this class obtains instances through Builder; fromXml fills an
     * instance that already exists.
     */
    private Environment() {}
    
    public Account getAccount() {
        return account;
    }
    
    public void setAccount(Account account) {
        this.account = account;
    }
    
    public Product getProduct() {
        return product;
    }
    
    public void setProduct(Product product) {
        this.product = product;
    }
    
    public Client getClient() {
        return client;
    }
    
    public void setClient(Client client) {
        this.client = client;
    }
    
    public Server getServer() {
        return server;
    }
    
    public void setServer(Server server) {
        this.server = server;
    }
    
    public UserContext getUserContext() {
        return userContext;
    }
    
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }
    
    public String getSceneType() {
        return sceneType;
    }
    
    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }


    /**
     * Stores only the scene type, and each create method builds a new Environment, so one builder
     * can produce several independent instances.
     */
    public static class Builder {
        
        private String sceneType;
        
        public String getSceneType() {
            return sceneType;
        }
        
        /** 设置场景类型 */
        public Builder setSceneType(String sceneType) {
            this.sceneType = sceneType;
            return this;
        }
        
        /**
         * Allocates all five parts empty so the strategy receives non-null objects to fill; an
         * Environment built this way makes toXml emit all five child elements.
         */
        private void construct(Environment env) {
            env.setSceneType(this.sceneType);
            env.account = new Account();
            env.product = new Product();
            env.client = new Client();
            env.server = new Server();
            env.userContext = new UserContext();
        }
    
        /**
         * Leaves every part null, so toXml on the result writes only the Environment element and
         * its sceneType attribute.
         */
        public Environment createBlank() {
            Environment env = new Environment();
            env.setSceneType(sceneType);
            return env;
        }
    
        public Environment createHasProduct() {
            return assignProductValue();
        }
    
        private Environment assignProductValue() {
            // The strategy is looked up on each call; when none is registered, creation fails with
            // a RuntimeException rather than returning a partial Environment.
            IQHFStrategy strategy = CustomStrategyRegistrar.getStrategy(IQHFStrategy.class);
            if (strategy == null) 
                throw new RuntimeException("cannot found the implement of IQHFStrategy.");
            Environment env = new Environment();
            env.setSceneType(sceneType);
            // Only the product part is allocated before the strategy runs, so the other parts stay
            // null unless the strategy sets them.
            env.product = new Product();
            strategy.assignProductValue(env);
            return env;
        }
    
        public Environment createHasEnvironment(com.dornemex.abi.common.context.UserContext context) {
            return assignEnvironmentValue(context);
        }
    
        private Environment assignEnvironmentValue(com.dornemex.abi.common.context.UserContext context) {
            // Same lookup and failure rule as assignProductValue.
            IQHFStrategy strategy = CustomStrategyRegistrar.getStrategy(IQHFStrategy.class);
            if (strategy == null) 
                throw new RuntimeException("cannot found the implement of IQHFStrategy.");
            Environment env = new Environment();
            // construct also copies the scene type, so it needs no separate setSceneType call
            // here.
            construct(env);
            strategy.assignEnvironmentValue(env, context);
            return env;
        }
        
    }
    
    public static class Account {
        
        /** 账套ID */
        private String id;
        
        /** 账套名称 */
        private String name;
        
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
   
        /**
         * Unlike Product.toXml, writes both attributes without checking whether the values are
         * empty.
         */
        public IXmlElement toXml() {
            IXmlElement account = XmlUtil.createNode("Account");
            account.setAttribute("name", name);
            account.setAttribute("id", id);
            
            return account;
        }
        
    }
    
    public static class Product {
        
        private String serialNo;
        
        private String name;
        
        private String version;
        
        public String getSerialNo() {
            return serialNo;
        }
        
        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public String getVersion() {
            return version;
        }
        
        public void setVersion(String version) {
            this.version = version;
        }
        
        /**
         * Writes only non-empty attributes; for example, name "X", version "" and serialNo null
         * produce a Product element with just name="X".
         */
        public IXmlElement toXml() {
            IXmlElement product = XmlUtil.createNode("Product");
            if (StringUtils.isNotEmpty(name)) {
                product.setAttribute("name", name);
            }
            if (StringUtils.isNotEmpty(version)) {
                product.setAttribute("version", version);
            }
            if (StringUtils.isNotEmpty(serialNo)) {
                product.setAttribute("serialNo", serialNo);
            }
            return product;
        }
        
    }
    
    /**
     * 客户端环境
     * 
     */
    public static class Client {
        
        /** 浏览器 */
        private String browser;
        
        /** 浏览器版本 */
        private String browserVersion;
        
        /** 客户端操作系统 */
        private String clientOS;
        
        public String getBrowser() {
            return browser;
        }
        
        public void setBrowser(String browser) {
            this.browser = browser;
        }
        
        public String getBrowserVersion() {
            return browserVersion;
        }
        
        public void setBrowserVersion(String browserVersion) {
            this.browserVersion = browserVersion;
        }
        
        public String getClientOS() {
            return clientOS;
        }
        
        public void setClientOS(String clientOS) {
            this.clientOS = clientOS;
        }
        
        /**
         * Writes all three attributes with no emptiness check; fromXml reads them back under the
         * same attribute names.
         */
        public IXmlElement toXml() {
            IXmlElement client = XmlUtil.createNode("Client");
            client.setAttribute("browser", browser);
            client.setAttribute("browserVersion", browserVersion);
            client.setAttribute("clientOS", clientOS);
            return client;
        }
        
    }
    
    /**
     * 服务器环境
     * 
     */
    public static class Server {
        
        /** 操作系统 */
        private String serverOS;
        
        /** 操作系统版本 */
        private String serverOSVersion;
        
        public String getServerOS() {
            return serverOS;
        }
        
        public void setServerOS(String serverOS) {
            this.serverOS = serverOS;
        }
        
        public String getServerOSVersion() {
            return serverOSVersion;
        }
        
        public void setServerOSVersion(String serverOSVersion) {
            this.serverOSVersion = serverOSVersion;
        }
        
        /**
         * Attribute names match what fromXml reads for the Server element.
         */
        public IXmlElement toXml() {
            IXmlElement server = XmlUtil.createNode("Server");
            server.setAttribute("serverOS", serverOS);
            server.setAttribute("serverOSVersion", serverOSVersion);
            return server;
        }
        
    }
    
    /** 当前用户的上下文环境信息 */
    public static class UserContext {
        
        /** 当前用户的系统变量 */
        private Map<String, String> systemVars;

        public Map<String, String> getSystemVars() {
            return systemVars;
        }

        public void setSystemVars(Map<String, String> systemVars) {
            this.systemVars = systemVars;
        }
        
        /**
         * Stores the whole variable map as one JSON string in a CDATA child named systemVars;
         * fromXml decodes that text back into a Map.
         */
        public IXmlElement toXml() {
            IXmlElement userContext = XmlUtil.createNode("UserContext");
            IXmlElement systemVars = XmlUtil.createNode("systemVars");
            XmlUtil.addCdata(systemVars, JsonUtil.encodeToString(this.systemVars));
            userContext.addChild(systemVars);
            return userContext;
        }
        
    }
    
    /**
     * Children are added in a fixed order, Account, Product, Client, Server, UserContext, and any
     * null part is skipped, so a blank Environment yields an element with only the sceneType
     * attribute.
     */
    public IXmlElement toXml() {
        IXmlElement environment = XmlUtil.createNode("Environment");
        environment.setAttribute("sceneType", sceneType);
        if (account != null) {
            environment.addChild(account.toXml());
        }
        if (product != null) {
            environment.addChild(product.toXml());
        }
        if (client != null) {
            environment.addChild(client.toXml());
        }
        if (server != null) {
            environment.addChild(server.toXml());
        }
        if (userContext != null) {
            environment.addChild(userContext.toXml());
        }
        
        return environment;
    }

    /**
     * Each part is replaced only when its child element exists, so a field whose element is
     * missing keeps whatever value it had before the call.
     */
    public void fromXml(IXmlElement xml, String type, String version) {
        this.sceneType = xml.getAttribute("sceneType");
        
        IXmlElement accountNode = xml.getChild("Account");
        if (accountNode != null) {
            this.account = new Environment.Account();
            this.account.setId(accountNode.getAttribute("id"));
            this.account.setName(accountNode.getAttribute("name"));
        }
        
        IXmlElement productNode = xml.getChild("Product");
        if (productNode != null) {
            this.product = new Environment.Product();
            this.product.setName(productNode.getAttribute("name"));
            this.product.setVersion(productNode.getAttribute("version"));
            this.product.setSerialNo(productNode.getAttribute("serialNo"));
        }
        
        IXmlElement clientNode = xml.getChild("Client");
        if (clientNode != null) {
            this.client = new Environment.Client();
            this.client.setBrowser(clientNode.getAttribute("browser"));
            this.client.setBrowserVersion(clientNode.getAttribute("browserVersion"));
            this.client.setClientOS(clientNode.getAttribute("clientOS"));
        }
        
        IXmlElement serverNode = xml.getChild("Server");
        if (serverNode != null) {
            this.server = new Environment.Server();
            this.server.setServerOS(serverNode.getAttribute("serverOS"));
            this.server.setServerOSVersion(serverNode.getAttribute("serverOSVersion"));
        }
        
        IXmlElement userContextNode = xml.getChild("UserContext");
        if (userContextNode != null) {
            this.userContext = new Environment.UserContext();
            // Reverses UserContext.toXml by decoding the systemVars CDATA text into a raw Map.
            Map valueMap = JsonUtil.decodeFromString(userContextNode.getChild("systemVars").getText(), java.util.Map.class);
            this.userContext.setSystemVars(valueMap);
        }
    }
    
}
