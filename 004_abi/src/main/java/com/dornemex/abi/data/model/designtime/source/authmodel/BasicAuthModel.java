/*
 * Holds a user name and password for HTTP Basic authorization, builds the Authorization header
 * from them, and saves both to XML with the password AES-encrypted.
 */
package com.dornemex.abi.data.model.designtime.source.authmodel;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.api.OpenAPIAuthException;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class BasicAuthModel extends AbstractAuthModel {
	
	private String userName;
	/**
	 * Kept Base64-encoded in memory. createRequestHeads decodes it, while the XML and the hash use
	 * this encoded form.
	 */
	private String psw;

	@Override
	protected OpenAPIAuthType getType() {
		return OpenAPIAuthType.BASIC;
	}

	@Override
	public Map<String, String> createRequestHeads(String url) throws OpenAPIAuthException {
		try {
			Map<String,String> map = new HashMap<>(1);
			// The Base64 text is decoded as UTF-8 before use.
			String deCodePsw = new String(Base64.decodeBase64(psw),"UTF-8");
			// Example: user "alice" with decoded password "secret" gives "alice:secret", which is
			// Base64-encoded after the "Basic " prefix. getBytes() uses the platform default
			// charset.
			String authorizationBefore = userName + ":" + deCodePsw;
			String authorization = "Basic " + new String(Base64.encodeBase64(authorizationBefore.getBytes()),"UTF-8");
			map.put("Authorization", authorization);
			return map;
		}catch (Exception e){
			throw new OpenAPIAuthException(e.getMessage());
		}
	}

	@Override
	protected IXmlElement innerToXml() {
		IXmlElement node = XmlUtil.createNode("AuthModel");
		node.setAttribute("userName", userName);
		// Encrypting here must stay paired with decrypting in fromXml, or the stored
		// password cannot be read back.
		node.setAttribute("password", AESUtil.aesByString(psw,Cipher.ENCRYPT_MODE));
	    return node;
	}

	@Override
	public void fromXml(IXmlElement node) throws ModelParseException {
		userName = node.getAttribute("userName");
		psw = AESUtil.aesByString(node.getAttribute("password"),Cipher.DECRYPT_MODE);
		setAuthType(OpenAPIAuthType.BASIC);
	}

	@Override
	public AbstractAuthModel instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json,AuthModelJsonDecoder jsonDecoder) {
		// Returns null for any other authType, so AuthModelJsonDecoder moves on to the next
		// registered class.
		if (OpenAPIAuthType.BASIC.toPersistance().equals(json.getAttrValue("authType"))){
			return jsonDecoder.fromJson2(json, BasicAuthModel.class);
		}
		return null;
	}

	@Override
	public boolean isErrorParam() {
		return StringUtils.isBlank(userName) || StringUtils.isBlank(psw);
	}

	@Override
	public String getAuthModelHashCode() {
		// String concatenation turns a null field into "null", so a hash is still produced for an
		// incomplete model.
		return DigestUtils.md5Hex(userName + psw);
	}
}
