/*
 * Authorizes requests with a client-credentials token. It posts the client id, secret and optional
 * scope to authURL, caches the returned token for an hour in the global session, and sends the
 * token as the Authorization header. Saved XML has the client secret AES-encrypted and includes
 * scope only when it is set.
 */
package com.dornemex.abi.data.model.designtime.source.authmodel;

import com.google.gson.JsonObject;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.api.OpenAPIAuthException;
import com.dornemex.abi.util.HttpUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class BearerAuthModel extends AbstractAuthModel {
	
	private static final String GRANT_TYPE = "client_credentials";
	
	private String clientId;
	/**
	 * Base64-encoded in memory. Only the token request decodes it; the cache key, XML and hash all
	 * use the encoded form.
	 */
	private String clientSecret;
	private String scope;
	private String authURL;
	
	@Override
	protected OpenAPIAuthType getType() {
		return OpenAPIAuthType.BEARER;
	}

	@Override
	public Map<String, String> createRequestHeads(String url) throws OpenAPIAuthException {
		try {
			Map<String,String> headsMap = new HashMap<>(1);
			String accessToken;
			IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
			final StringBuilder sb = new StringBuilder("BEARER_");
			// The key is BEARER_ followed by id, secret and URL joined by underscores, plus _scope
			// when set. For example, id "c1", secret "s" and URL "u" give "BEARER_c1_s_u", so
			// models with equal settings share one cached token.
			sb.append(clientId).append("_").append(clientSecret).append("_").append(authURL);
			if (scope != null) {
				sb.append("_").append(scope);
			}
			final String cacheKey = sb.toString();
			accessToken = globalQingSession.get(cacheKey);

			if (accessToken == null) {
				Map<String,String> requestBody = new HashMap<>(4);
				requestBody.put("client_id",clientId);
				requestBody.put("client_secret",new String(Base64.decodeBase64(clientSecret),"UTF-8"));
				if (scope != null){
					requestBody.put("scope",scope);
				}
				requestBody.put("grant_type",GRANT_TYPE);
				// The request body is JSON, and the response must hold result.token. A missing
				// result or token fails and is wrapped in an OpenAPIAuthException carrying only
				// the message.
				String response = HttpUtil.post(authURL,null, JsonUtil.encodeToString(requestBody));
				JsonObject jsonObject = JsonUtil.decodeFromString(response,JsonObject.class);
				JsonObject resultObject = jsonObject.getAsJsonObject("result");
				accessToken = resultObject.get("token").getAsString();
				// Cached for a fixed hour; no expiry is read from the response.
				globalQingSession.set(cacheKey, accessToken, 1, TimeUnit.HOURS);
			}
			// The token goes in as returned, with no scheme prefix added here.
			headsMap.put("Authorization",accessToken);
			return headsMap;
		} catch (Exception e) {
			throw new OpenAPIAuthException(e.getMessage());
		}
	}

	@Override
	protected IXmlElement innerToXml() {
		IXmlElement node = XmlUtil.createNode("AuthModel");
		node.setAttribute("clientId", clientId);
		// 1 is Cipher.ENCRYPT_MODE and 2 in fromXml is Cipher.DECRYPT_MODE, the same pair
		// BasicAuthModel passes by name.
		node.setAttribute("clientSecret", AESUtil.aesByString(clientSecret,1));
		if(scope != null) {
			// scope 非必填的情况
			node.setAttribute("scope", scope);
		}
		node.setAttribute("authURL", authURL);
		return node;
	}

    @Override
	public void fromXml(IXmlElement node) throws ModelParseException {
		clientId = node.getAttribute("clientId");
		clientSecret = AESUtil.aesByString(node.getAttribute("clientSecret"),2);
		scope = node.getAttribute("scope");
		authURL = node.getAttribute("authURL");
		setAuthType(OpenAPIAuthType.BEARER);
	}

	@Override
	public AbstractAuthModel instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json,AuthModelJsonDecoder jsonDecoder) {
		if (OpenAPIAuthType.BEARER.toPersistance().equals(json.getAttrValue("authType"))){
			return jsonDecoder.fromJson2(json, BearerAuthModel.class);
		}
		return null;
	}

	@Override
	public boolean isErrorParam() {
		return StringUtils.isBlank(clientId)
				|| StringUtils.isBlank(clientSecret)
				|| StringUtils.isBlank(authURL);
	}

	@Override
	public String getAuthModelHashCode() {
		// scope is not part of the hash, so models that differ only in scope hash the same.
		return DigestUtils.md5Hex(clientId + clientSecret + authURL);
	}
}
