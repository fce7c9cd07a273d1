/*
 * Builds relative links to the document download endpoint from an optional context path, the fixed
 * endpoint path, and then the method, filePath and optional fileName query parameters. Example:
 * "/hrcloud" and "u/a b.png" give
 * "/hrcloud/abi/loadAiDoc.do?method=loadDocFile&filePath=u%2Fa%20b.png&fileName=a%20b.png".
 */
package com.dornemex.abi.ai.report.util;

import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * AI文档/附件externalLinks 外链组装工具类
 * Web访问URL 组装工具类
 */
public class AiDocUrlUtil {
	private static final String LOAD_AI_DOC_PATH = "/abi/loadAiDoc.do";
	private static final String PARAM_METHOD = "method";
	private static final String LOAD_DOC_FILE_METHOD = "loadDocFile";
	private static final String PARAM_FILE_PATH = "filePath";
	private static final String PARAM_FILE_NAME = "fileName";
	private static final String UTF_8 = "utf-8";

	/**
	 * 根据文件路径组装externalLinks 外链
	 * @param contextPath Web应用上下文路径，如：/hrcloud
	 * @param relativePath 文件相对路径，如：aimessage/userId/sessionId/fileName
	 * @param displayName 文件展示名称，可带扩展名
	 * @return 完整的外链URL
	 */
	public static String buildFileUrl(String contextPath, String relativePath, String displayName) {
		StringBuilder url = new StringBuilder();

		if (StringUtils.isNotEmpty(contextPath)) {
			url.append(contextPath);
		}
		url.append(LOAD_AI_DOC_PATH);
		appendParam(url, PARAM_METHOD, LOAD_DOC_FILE_METHOD);
		appendParam(url, PARAM_FILE_PATH, relativePath);
		if (StringUtils.isNotEmpty(displayName)) {
			appendParam(url, PARAM_FILE_NAME, displayName);
		}
		return url.toString();
	}

	/**
	 * 根据文件路径组装externalLinks 外链（自动从路径中提取文件名作为展示名称）
	 * @param contextPath Web应用上下文路径，如：/hrcloud
	 * @param relativePath 文件相对路径，如：aimessage/userId/sessionId/fileName
	 * @return 完整的外链URL
	 */
	public static String buildFileUrl(String contextPath, String relativePath) {
		String displayName = extractFileName(relativePath);
		return buildFileUrl(contextPath, relativePath, displayName);
	}

	/**
	 * 从相对路径中提取文件名
	 * @param relativePath 文件相对路径
	 * @return 文件名
	 */
	public static String extractFileName(String relativePath) {
		if (StringUtils.isEmpty(relativePath)) {
			return "";
		}
		// The backslash is searched only when the path has no slash at all, so "a\\b/c" gives "c".
		int lastSep = relativePath.lastIndexOf('/');
		if (lastSep < 0) {
			lastSep = relativePath.lastIndexOf('\\');
		}
		// A trailing separator leaves no name after it, so the whole path is returned; "a/b/"
		// gives "a/b/".
		if (lastSep >= 0 && lastSep < relativePath.length() - 1) {
			return relativePath.substring(lastSep + 1);
		}
		return relativePath;
	}

	private static void appendParam(StringBuilder url, String key, String value) {
		// Null or empty values add nothing, so an empty relativePath yields a link with no
		// filePath parameter.
		if (StringUtils.isEmpty(value)) {
			return;
		}
		// The first parameter gets "?" and later ones get "&", chosen by whether the builder
		// already holds a "?".
		url.append(url.indexOf("?") < 0 ? "?" : "&");
		url.append(key);
		url.append("=");
		url.append(encodeValue(value));
	}

	private static String encodeValue(String value) {
		try {
			String encoded = URLEncoder.encode(value, UTF_8);
			// URLEncoder writes a space as "+" and a literal "+" as "%2B", so replacing "+" with
			// "%20" changes only the spaces.
			return encoded.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			LogUtil.error(e.getMessage(), e);
			return value;
		}
	}
}
