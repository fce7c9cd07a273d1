/*
 * Sends form-encoded POST requests with Apache HttpClient, either to probe whether an endpoint
 * answers or to fetch its body as text. Each public method builds a new client for the call,
 * copies the headers, encodes the params as UTF-8 form pairs and sets short connect timeouts. Each
 * shuts the client's connection manager down in a finally block, so no state carries over between
 * calls. checkConnectable reports the outcome through its return string, while post rewrites the
 * URL from the user context, can cap the response size and turns I/O failures into
 * OpenAPIException.
 */
package com.dornemex.abi.data.domain.source.api.http;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StackTraceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RESTfulHttp {
	/**
	 * Used to decode the error body in checkConnectable; post passes its own "UTF-8" literal
	 * instead.
	 */
	private static final String CODE = "UTF-8"; //设置请求返回编码格式，解决乱码的
	/**
	 * post 发起http请求，检查是否可连通
	 * 
	 * @param url
	 * @param headers
	 * @param params 
	 * @return 成功时返回null，401时返回"401"，否则返回响应内容或异常堆栈
	 */
	public static String checkConnectable(String url, Map<String, String> headers, Map<String, Object> params) {
		HttpClient httpClient = HttpClients.createSystem();
		
		HttpResponse response;
		BufferedReader in = null;
		try {
			HttpPost httpPost = null;
			try {
				httpPost = new HttpPost(url);
			} catch (Exception e) {
				// A malformed URL is not thrown but returned as stack-trace text, so any non-null
				// result other than "401" means failure.
				return StackTraceUtil.getStackTrace(e.fillInStackTrace());
			}
			if (headers != null) {
				for (Entry<String, String> entry : headers.entrySet()) {
					httpPost.setHeader(entry.getKey(), entry.getValue());
				}
			}
			try {
				if (params != null) {
					List<NameValuePair> pairList = new ArrayList<NameValuePair>(params.size());
					for (Entry<String, Object> entry : params.entrySet()) {
						// Null parameter values are sent as empty strings instead of being
						// dropped.
						pairList.add(new BasicNameValuePair(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : ""));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(pairList, Charset.forName("UTF-8")));
				}

				// Connect timeout 1000 ms, and 2000 ms to get a connection from the manager; no
				// read timeout is set here.
				RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(1000).setConnectionRequestTimeout(2000).build();
				httpPost.setConfig(requestConfig);
				
				// 执行，发起http请求
				response = httpClient.execute(httpPost);
			} catch (Exception e) {
				return StackTraceUtil.getStackTrace(e.fillInStackTrace());
			}

			// 响应码为200(代表请求成功)时返回null
			if (response.getStatusLine().getStatusCode() == 200) {
				return null;
			} else if (response.getStatusLine().getStatusCode() == 401) {
				return "401";
			} else {
				// Lines are joined without separators, so a multi-line error body comes back as
				// one line.
				StringBuffer result = new StringBuffer();
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), CODE));
				String line = "";
				while ((line = in.readLine()) != null) {
					result.append(line);
				}
				return result.toString();
			}
		} catch (IOException e) {
			// An I/O error while reading the body falls through to the final return of null, the
			// same result as a 200.
			LogUtil.error("postByJson() occours an exception!", e);
		} finally {
			// Shutting down here closes the connection manager of the client created for this
			// call.
			httpClient.getConnectionManager().shutdown();
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				LogUtil.error("fail to check connectable", e);
			}
		}
		return null;
	}
	/**
	 * post 发起http请求
	 * 
	 * @param userContext
	 * @param url
	 * @param headers
	 * @param params 
	 * @param checkResponseLengthFlag
	 * @return
	 * @throws OpenAPIException 
	 */
	public static String post(UserContext userContext, String url, Map<String, String> headers, Map<String, Object> params,Boolean checkResponseLengthFlag) throws OpenAPIException {
		// The rewritten URL replaces the parameter before the request is built, so the request
		// always uses the transformed address.
		url = SQLHelper.openAPISystemVarTransformToSql(userContext, url);
		HttpPost httpPost = null;
		HttpClient httpClient = HttpClients.createSystem();
		try {
			httpPost = new HttpPost(url);
			if (headers != null) {
				for (Entry<String, String> entry : headers.entrySet()) {
					httpPost.setHeader(entry.getKey(), entry.getValue());
				}
			}
			try {
				if (params != null) {
					List<NameValuePair> pairList = new ArrayList<NameValuePair>(params.size());
					for (Entry<String, Object> entry : params.entrySet()) {
						pairList.add(new BasicNameValuePair(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : ""));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(pairList, Charset.forName("UTF-8")));
				}

				RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(1000).setConnectionRequestTimeout(2000).build();
				httpPost.setConfig(requestConfig);
				// 执行，发起http请求
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				if(checkResponseLengthFlag){
					// The property is read in megabytes, default 10, so the limit is 10 × 1024 ×
					// 1024 = 10485760 bytes; a length of -1, meaning unknown, passes the check.
					Long contentLengthLimit = Long.parseLong(System.getProperty("abi.openapi.response.contentlengthlimit","10"))*1024l*1024l;//单位是M，转换成Byte单位
					if(entity.getContentLength() > contentLengthLimit){
						String errorMsg = getOverContentLengthErrorMsg(userContext,contentLengthLimit);
						throw new OpenAPIException(2061101,errorMsg);
					}
				}
				// Reads the whole body into memory as UTF-8, then consume releases the entity's
				// stream.
				String result =  EntityUtils.toString(entity, "UTF-8");
				EntityUtils.consume(entity);
				return result;
			} catch (IOException e) {
				LogUtil.error("post() occours an exception!", e);
				// Any I/O failure is logged and rethrown with code 2061101 and the localized
				// network-error text.
				throw new OpenAPIException(2061101, Messages.getMLS(userContext, String.valueOf(2061101), "网络或服务器异常", Messages.ProjectName.ABI_DATA));
			}
		} finally {
			// Release connection hold by httpResponse
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Builds the base error text plus the limit in megabytes, e.g. 10485760 bytes gives "(greater
	 * than10M)" after the localized message, with no space before the number.
	 */
	private static String getOverContentLengthErrorMsg(UserContext userContext, Long contentLengthLimit) {
		String errorMsg = Messages.getMLS(userContext, String.valueOf(2061101), "网络或服务器异常", Messages.ProjectName.ABI_DATA);
		StringBuilder errorMsgSb = new StringBuilder(errorMsg);
		String greaterThanMsg = Messages.getMLS(userContext,"greaterThan","大于了", Messages.ProjectName.ABI_DATA);
		errorMsgSb.append("(").append(greaterThanMsg).append(contentLengthLimit/(1024*1024)).append("M)");
		return errorMsgSb.toString();
	}
}
