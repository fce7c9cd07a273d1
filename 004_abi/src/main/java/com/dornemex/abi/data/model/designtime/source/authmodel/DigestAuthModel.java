/*
 * Holds a user name and password for HTTP Digest authorization. It hands them, with the request
 * URL, to DigestUtil to build the Authorization header, and saves them to XML with the password
 * AES-encrypted.
 */
package com.dornemex.abi.data.model.designtime.source.authmodel;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.api.OpenAPIAuthException;
import com.dornemex.abi.data.util.DigestUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class DigestAuthModel extends AbstractAuthModel {

	private String userName;
	/**
	 * Base64-encoded in memory, like BasicAuthModel's password, and decoded as UTF-8 only when the
	 * header is built.
	 */
	private String psw;

	@Override
	protected OpenAPIAuthType getType() {
		return OpenAPIAuthType.DIGEST;
	}

	@Override
	public Map<String, String> createRequestHeads(String reqUrl) throws OpenAPIAuthException {
		Map<String,String> headsMap = new HashMap<>(1);
		try{
			String deCodePsw = new String(Base64.decodeBase64(psw),"UTF-8");
			// reqUrl is passed through here, whereas BasicAuthModel ignores its URL argument.
			String authorization = DigestUtil.getRequestHeads(userName,deCodePsw,reqUrl);
			headsMap.put("Authorization", authorization);
			return headsMap;
		}catch (Exception e){
			throw new OpenAPIAuthException(e.getMessage());
		}
	}

	@Override
	protected IXmlElement innerToXml() {
		IXmlElement node = XmlUtil.createNode("AuthModel");
		node.setAttribute("userName", userName);
		// 1 here and 2 in fromXml are the Cipher encrypt and decrypt modes, and the two calls must
		// stay paired.
		node.setAttribute("password", AESUtil.aesByString(psw,1));
		return node;
	}

	@Override
	public void fromXml(IXmlElement node) throws ModelParseException {
		userName = node.getAttribute("userName");
		psw = AESUtil.aesByString(node.getAttribute("password"),2);
		setAuthType(OpenAPIAuthType.DIGEST);
	}

	@Override
	public AbstractAuthModel instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json, AuthModelJsonDecoder jsonDecoder) {
		if (OpenAPIAuthType.DIGEST.toPersistance().equals(json.getAttrValue("authType"))){
			return jsonDecoder.fromJson2(json, DigestAuthModel.class);
		}
		return null;
	}

	@Override
	public boolean isErrorParam() {
		return StringUtils.isBlank(userName) || StringUtils.isBlank(psw);
	}

	@Override
	public String getAuthModelHashCode() {
		// A null field is concatenated as "null", and the password enters in its Base64 form.
		return DigestUtils.md5Hex(userName + psw);
	}
}
