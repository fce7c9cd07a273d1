/*
 * Describes an API-backed source by URL, an OpenAPIType and an optional AbstractAuthModel. It is
 * serialized as an OpenAPISource element, with the auth model, when present, as a nested child.
 * Reading looks for the auth child only when the type is RESTFUL_DATA_SET. The source hash
 * combines the URL with the auth model's own hash, so the same URL paired with different auth
 * models hashes differently.
 */
package com.dornemex.abi.data.model.designtime.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.designtime.source.authmodel.AbstractAuthModel;
import com.dornemex.abi.util.LogUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class OpenAPISource extends AbstractSource {

    private String name;
    private String url;
    private OpenAPIType openAPIType;
    private AbstractAuthModel authModel;

    @Override
    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public OpenAPIType getOpenAPIType() {
        return openAPIType;
    }

    public void setOpenAPIType(OpenAPIType openAPIType) {
        this.openAPIType = openAPIType;
    }

    public AbstractAuthModel getAuthModel() {
        return authModel;
    }

    public void setAuthModel(AbstractAuthModel authModel) {
        this.authModel = authModel;
    }

    @Override
    public SourceType getType() {
        return SourceType.OPENAPI;
    }

    @Override
    protected IXmlElement innerToXml() {
        IXmlElement node = XmlUtil.createNode("OpenAPISource");
        node.setAttribute("name", name);
        node.setAttribute("url", url);
        // openAPIType must be non-null here; toPersistance writes the constant name.
        node.setAttribute("openAPIType", this.openAPIType.toPersistance());
        if (this.authModel != null) {
            // The child element comes from the auth model's own toXml; fromXml looks it up by the
            // name AuthModel.
            node.addChild(this.authModel.toXml());
        }
        return node;
    }

    @Override
    public void fromXml(IXmlElement node) throws ModelParseException {
        this.name = node.getAttribute("name");
        this.url = node.getAttribute("url");
        // Parsed before the auth child, because its value decides whether authentication is read
        // at all.
        this.openAPIType = OpenAPIType.fromPersistance(node.getAttribute("openAPIType"));
        //仅restful类型读取认证信息，其他类型不需要认证
        if(this.openAPIType == OpenAPIType.RESTFUL_DATA_SET){
            IXmlElement authInfoElement = node.getChild("AuthModel");
            if (authInfoElement != null) {
                // instanceFromXml picks the concrete model and fromXml then fills it; a null
                // result leaves authModel as it was.
                this.authModel = AbstractAuthModel.instanceFromXml(authInfoElement);
                if (this.authModel != null) {
                    this.authModel.fromXml(authInfoElement);
                }
            }
        }

    }

    public enum OpenAPIType {
        RESTFUL_DATA_SET, PROGRAM_DATA_SET;

        public String toPersistance() {
            return this.name();
        }

        public static OpenAPIType fromPersistance(String name) throws ModelParseException {
            try {
                // A null or unknown name ends in ModelParseException, as with FileType.
                return OpenAPIType.valueOf(name);
            } catch (Exception ex) {
                throw new ModelParseException("Unknown openAPIType: " + name);
            }
        }
    }

    @Override
    public String getSourceHashCode() {
        // Without an auth model or its hash, only the URL is digested. Otherwise the auth hash is
        // appended to the URL with no separator, so a URL u with auth hash abc digests uabc.
        if(getAuthModel() == null || getAuthModel().getAuthModelHashCode() == null){
            return DigestUtils.md5Hex(getUrl());
        }else {
            return DigestUtils.md5Hex(getUrl()+getAuthModel().getAuthModelHashCode());
        }
    }

    @Override
    public AbstractSource cloneUserRecentUsedSource(){
        OpenAPISource openAPISource=null;
        try {
            // If cloning is refused the error is logged and null is returned.
            openAPISource= (OpenAPISource)super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtil.error("openAPISource cloneUserRecentUsedSource error", e);
        }
        return openAPISource;
    }

    @Override
    public boolean checkUserRelated() {
        return false;
    }

}
