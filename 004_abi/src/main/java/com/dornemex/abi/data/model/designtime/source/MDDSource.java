/*
 * Holds a name, server, user name and password for a source of type MDD, and copies all four to or
 * from the attributes of an XML element named FileSource. Its source hash is the MD5 hex digest of
 * the server followed by the user name. As a result, two instances with the same server and user
 * have the same hash, whatever their name or password.
 */
package com.dornemex.abi.data.model.designtime.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.util.LogUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class MDDSource extends AbstractSource{

    private String name;
    private String server;
    private String userName;
    private String password;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getServer() {
        return server;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public SourceType getType() {
        return SourceType.MDD;
    }

    @Override
    protected IXmlElement innerToXml() {
        IXmlElement node = XmlUtil.createNode("FileSource");
        node.setAttribute("name", name);
        node.setAttribute("server", server);
        node.setAttribute("userName", userName);
        node.setAttribute("password", password);

        return node;
    }

    @Override
    public void fromXml(IXmlElement node) throws ModelParseException {
        this.name = node.getAttribute("name");
        this.server = node.getAttribute("server");
        this.userName = node.getAttribute("userName");
        this.password = node.getAttribute("password");
    }

    @Override
    public String getSourceHashCode() {
        StringBuilder key = new StringBuilder();
        // The values are joined with no separator, and a null is appended as the text null. For
        // example, server db1 with user sa digests db1sa.
        key.append(this.getServer()).append(this.getUserName());
        return DigestUtils.md5Hex(key.toString());
    }

    @Override
    public AbstractSource cloneUserRecentUsedSource(){
        MDDSource dbSource=null;
        try {
            // If cloning is refused the error is logged and null is returned.
            dbSource= (MDDSource)super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtil.error("MDDSource cloneUserRecentUsedSource error", e);
        }
        return dbSource;
    }

    @Override
    public boolean checkUserRelated() {
        return false;
    }
}
