/*
 * Holds application credentials, user identity options and server details for token-based
 * authorization, and hands the whole model to TokenUtil to get the token. Two switches decide
 * which fields matter. tokenEnhanced picks proxyUser over userType with userTypeValue. A
 * cosmicType of Other or unset requires accountId and cosmicServerAddress. innerToXml,
 * isErrorParam and getAuthModelHashCode each apply these switches, though the hash treats an unset
 * cosmicType like Local.
 */
package com.dornemex.abi.data.model.designtime.source.authmodel;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.api.OpenAPIAuthException;
import com.dornemex.abi.data.util.TokenUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.BooleanUtils;

public class CosmicAuthModel extends AbstractAuthModel {
	private String appId;
	private String appSecret;
	private UserType userType;
	private String userTypeValue;
	private String proxyUser;
	private CosmicType cosmicType;
	private String accountId;
	private String cosmicServerAddress;
	/**
	 * Boxed, so it may be null. Every check here treats null as false, and fromXml always sets it
	 * to true or false.
	 */
	private Boolean tokenEnhanced;

	public String getAppId() {
		return appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public UserType getUserType() {
		return userType;
	}

	public String getUserTypeValue() {
		return userTypeValue;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public CosmicType getCosmicType() {
		return cosmicType;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getCosmicServerAddress() {
		return cosmicServerAddress;
	}

	public Boolean isTokenEnhanced() {
		return tokenEnhanced;
	}

	@Override
	protected OpenAPIAuthType getType() {
		return OpenAPIAuthType.COSMIC;
	}

	@Override
	public Map<String, String> createRequestHeads(String reqUrl) throws OpenAPIAuthException {
		try {
			Map<String, String> headsMap = new HashMap<>(2);
			// The same headsMap is passed to TokenUtil.getAccessToken and then receives the
			// accessToken entry.
			String accessToken = TokenUtil.getAccessToken(this, headsMap);
			headsMap.put("accessToken", accessToken);
			return headsMap;
		} catch (OpenAPIAuthException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.error("cosmic auth createRequestHeads error", e);
			throw new OpenAPIAuthException(e.getMessage());
		}
	}

	@Override
	protected IXmlElement innerToXml() {
		IXmlElement node = XmlUtil.createNode("AuthModel");
		node.setAttribute("appId", appId);
		node.setAttribute("appSecret", AESUtil.aesByString(appSecret, 1));
		if (userType != null) {
			node.setAttribute("userType", userType.toPersistance());
		}
		node.setAttribute("userTypeValue", userTypeValue);
		node.setAttribute("proxyUser", proxyUser);
		if (cosmicType != null) {
			node.setAttribute("cosmicType", cosmicType.toPersistance());
		}
		// For a Local cosmicType these two fields are not written, so their values are not saved.
		if (cosmicType == null || CosmicType.Other == cosmicType) {
			node.setAttribute("accountId", accountId);
			node.setAttribute("cosmicServerAddress", cosmicServerAddress);
		}
		// Writes "true" only for Boolean.TRUE; null and false both become "false".
		node.setAttribute("tokenEnhanced", String.valueOf(Boolean.TRUE.equals(tokenEnhanced)));
		return node;
	}

	@Override
	public void fromXml(IXmlElement node) throws ModelParseException {
		setAuthType(OpenAPIAuthType.COSMIC);
		appId = node.getAttribute("appId");
		appSecret = AESUtil.aesByString(node.getAttribute("appSecret"), 2);
		// Type attributes are parsed only when present. An unknown name throws a
		// ModelParseException, so the fields after it are left unread.
		if (node.getAttribute("userType") != null) {
			userType = CosmicAuthModel.UserType.fromPersistance(node.getAttribute("userType"));
		}
		userTypeValue = node.getAttribute("userTypeValue");
		proxyUser = node.getAttribute("proxyUser");
		if (node.getAttribute("cosmicType") != null) {
			cosmicType = CosmicAuthModel.CosmicType.fromPersistance(node.getAttribute("cosmicType"));
		}
		accountId = node.getAttribute("accountId");
		cosmicServerAddress = node.getAttribute("cosmicServerAddress");
		// Boolean.parseBoolean gives false for a missing value or anything other than "true" (case
		// ignored), so tokenEnhanced is never null after loading.
		tokenEnhanced = Boolean.parseBoolean(node.getAttribute("tokenEnhanced"));
	}

	@Override
	public AbstractAuthModel instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json, AuthModelJsonDecoder jsonDecoder) {
		if (OpenAPIAuthType.COSMIC.toPersistance().equals(json.getAttrValue("authType"))){
			return jsonDecoder.fromJson2(json, CosmicAuthModel.class);
		}
		return null;
	}

	@Override
	public boolean isErrorParam() {
		// Checks run in order: app credentials first, then the server address for an Other or
		// unset cosmicType, then identity by tokenEnhanced. Example: Local, tokenEnhanced null,
		// userType Email and a blank userTypeValue return true from the last branch.
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(appSecret)) {
			return true;
		}
		if (cosmicType == null || CosmicType.Other == cosmicType) {
			if (StringUtils.isBlank(cosmicServerAddress)) {
				return true;
			}
		}
		if (BooleanUtils.isTrue(tokenEnhanced)) {
			return StringUtils.isBlank(proxyUser);
		}
		if (BooleanUtils.isNotTrue(tokenEnhanced)) {
			// A null tokenEnhanced lands here, since isNotTrue covers both false and null.
			return userType == null || StringUtils.isBlank(userType.toPersistance()) || StringUtils.isBlank(userTypeValue);
		}
		return false;
	}

	@Override
	public String getAuthModelHashCode() {
		// Enhanced models hash proxyUser; others hash the userType name and userTypeValue, with a
		// null part appended as "null". Server fields are added only for cosmicType Other, and
		// accountId is skipped when null.
		final StringBuilder sb = new StringBuilder(appId);
		sb.append(appSecret);
		if (BooleanUtils.isTrue(tokenEnhanced)) {
			sb.append(proxyUser);
		} else {
			sb.append(userType).append(userTypeValue);
		}
		if (CosmicType.Other == cosmicType) {
			if (accountId != null) {
				sb.append(accountId);
			}
			sb.append(cosmicServerAddress);
		}
		return DigestUtils.md5Hex(sb.toString());
	}

	public enum UserType {
		Mobile, Email, UserName;

		public String toPersistance() {
			return name();
		}

		/**
		 * Matches the enum name exactly. A null or unknown name becomes a ModelParseException.
		 */
		public static CosmicAuthModel.UserType fromPersistance(String name) throws ModelParseException {
			try {
				return Enum.valueOf(CosmicAuthModel.UserType.class, name);
			} catch (Exception e) {
				throw new ModelParseException("Unknown UserType: " + name);
			}
		}
	}

	public enum CosmicType {
		Local, Other;

		public String toPersistance() {
			return name();
		}

		/**
		 * Accepts only "Local" or "Other" in exact case. Anything else, null included, becomes a
		 * ModelParseException.
		 */
		public static CosmicAuthModel.CosmicType fromPersistance(String name) throws ModelParseException {
			try {
				return Enum.valueOf(CosmicAuthModel.CosmicType.class, name);
			} catch (Exception e) {
				throw new ModelParseException("Unknown CosmicType: " + name);
			}
		}
	}
}
