/*
 * Exposes document operations as HTTP-style handlers that take a string parameter map and return
 * response bytes. Each handler validates its parameters, then drives ResourceDomain, the document
 * and resource domains and AiDocFileUtil file storage. Failures come back as a JSON envelope whose
 * data.status is SUCCESS or FAIL, instead of exceptions. The user context, executor and
 * transaction manager must be injected through the setters before the first call, because the lazy
 * getters capture them when each domain is built. Document content lives as JSON files under a
 * docId folder, uploads live in its resources subfolder, and loadDocFile returns one raw chunk of
 * a stored file from an offset.
 */
package com.dornemex.abi.ai.report.service;

import com.dornemex.abi.ai.report.domain.AiDocResourceDomain;
import com.dornemex.abi.ai.report.domain.AiDocumentDomain;
import com.dornemex.abi.ai.report.po.AiDocResourcePO;
import com.dornemex.abi.ai.report.po.AiDocumentPO;
import com.dornemex.abi.ai.report.util.AiDocFileUtil;
import com.dornemex.abi.ai.report.util.AiDocUrlUtil;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.exception.SubjectResourceNotFoundException;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.url.UrlService;

/**
 * AI文档服务层
 * 提供文档管理相关的HTTP接口
 */
public class AiDocService implements IDBAccessable, IUserContextable {

	/**
	 * Values written into every envelope under data.status.
	 */
	private static final String STATUS_SUCCESS = "SUCCESS";
	private static final String FAIL = "FAIL";

	private UserContext userContext;
	private IDBExecutor dbExecutor;
	private ITransactionManagement tx;

	private AiDocumentDomain aiDocumentDomain;
	private AiDocResourceDomain aiDocResourceDomain;
	private ResourceDomain resourceDomain;

	/**
	 * Largest payload loadDocFile returns per call, in bytes (64 KiB).
	 */
	private static final int BUFFER_SIZE = 65536;

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	/**
	 * Each domain captures userContext, dbExecutor and tx as they are at its first use. Setters
	 * called afterwards do not reach a domain that is already built.
	 */
	private AiDocumentDomain getAiDocumentDomain() {
		if (aiDocumentDomain == null) {
			aiDocumentDomain = new AiDocumentDomain(userContext, dbExecutor, tx);
		}
		return aiDocumentDomain;
	}

	private AiDocResourceDomain getAiDocResourceDomain() {
		if (aiDocResourceDomain == null) {
			aiDocResourceDomain = new AiDocResourceDomain(userContext, dbExecutor, tx);
		}
		return aiDocResourceDomain;
	}

	private ResourceDomain getResourceDomain() {
		if (resourceDomain == null) {
			resourceDomain = new ResourceDomain(userContext, dbExecutor);
			// ResourceDomain receives the transaction manager through a setter rather than its
			// constructor, so it is set right after construction.
			resourceDomain.setTx(tx);
		}
		return resourceDomain;
	}

	/**
	 * 判断资源是否存在
	 */
	private boolean existsResource(String id) throws AbstractIntegratedException, SQLException {
		// Existence is probed by fetching: a missing id surfaces as
		// SubjectResourceNotFoundException and maps to false, while other exceptions propagate to
		// the caller.
		try {
			getResourceDomain().getById(id);
			return true;
		} catch (SubjectResourceNotFoundException e) {
			return false;
		}
	}

	/**
	 * 构建成功响应
	 */
	private byte[] buildSuccessResponse(Map<String, Object> data) {
		// Adds status to the caller's own map, then nests that map as the only top-level key data
		// before encoding.
		data.put("status", STATUS_SUCCESS);
		Map<String, Object> wrapper = new HashMap<>();
		wrapper.put("data", data);
		return ResponseUtil.output(JsonUtil.encodeToString(wrapper));
	}

	/**
	 * 构建错误响应
	 */
	private byte[] buildErrorResponse(String errorMessage) {
		// Mirrors the success shape: status FAIL and errorMessage sit together under data. The
		// message is passed as given, including null from an exception that carries none.
		Map<String, Object> result = new HashMap<>();
		result.put("status", FAIL);
		result.put("errorMessage", errorMessage);
		Map<String, Object> wrapper = new HashMap<>();
		wrapper.put("data", result);
		return ResponseUtil.output(JsonUtil.encodeToString(wrapper));
	}

	/**
	 * 校验 saveDocument 接口参数
	 * @return 错误消息，null表示校验通过
	 */
	private String checkSaveDocumentParams(Map<String, String> params) {
		// Checks run in order and the first missing field wins, so a request lacking both sourceId
		// and title reports only sourceId. docId is not required, because its absence selects the
		// create path.
		if (StringUtils.isEmpty(params.get("sourceId"))) {
			return "sourceId is required";
		}
		if (StringUtils.isEmpty(params.get("content"))) {
			return "content is required";
		}
		if (StringUtils.isEmpty(params.get("title"))) {
			return "title is required";
		}
		return null;
	}

	/**
	 * 校验 deleteDocument 接口参数
	 * @return 错误消息，null表示校验通过
	 */
	private String checkDeleteDocumentParams(Map<String, String> params) {
		if (StringUtils.isEmpty(params.get("docId"))) {
			return "docId is required";
		}
		return null;
	}

	/**
	 * 校验 queryDocument 接口参数
	 * @return 错误消息，null表示校验通过
	 */
	private String checkQueryDocumentParams(Map<String, String> params) {
		if (StringUtils.isEmpty(params.get("docId"))) {
			return "docId is required";
		}
		return null;
	}

	/**
	 * 校验 uploadResource 接口参数
	 * @return 错误消息，null表示校验通过
	 */
	private String checkUploadResourceParams(Map<String, String> params) {
		String docId = params.get("docId");
		if (StringUtils.isEmpty(docId)) {
			return "docId is required";
		}
		// docId becomes a folder segment of the stored path in uploadResource, so "..", "/" and
		// "\" are refused; fileName gets the same test below.
		if (docId.contains("..") || docId.contains("/") || docId.contains("\\")) {
			return "docId contains illegal characters";
		}

		String fileName = params.get("fileName");
		if (StringUtils.isEmpty(fileName)) {
			return "fileName is required";
		}
		// The length limit is checked before the character test. For example, a 129-character name
		// fails with this message even if all its characters are allowed.
		if (fileName.length() > 128) {
			return "fileName must not exceed 128 characters";
		}
		if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
			return "fileName contains illegal characters";
		}

		if (StringUtils.isEmpty(params.get("file"))) {
			return "file is required";
		}

		// Only these three single-letter codes pass, compared case-sensitively. The value is
		// stored as given on the resource record.
		String resourceType = params.get("resourceType");
		if (StringUtils.isEmpty(resourceType)
				|| (!"I".equals(resourceType) && !"F".equals(resourceType) && !"O".equals(resourceType))) {
			return "resourceType must be I, F or O";
		}

		return null;
	}

	/**
	 * 保存文档
	 * @param params HTTP请求参数
	 * @return HTTP响应
	 */
	public byte[] saveDocument(Map<String, String> params) {
		// Every exception from validation through persistence ends in the outer catch and becomes
		// a FAIL response, so callers always receive bytes.
		try {
			// 参数校验
			String error = checkSaveDocumentParams(params);
			if (error != null) {
				return buildErrorResponse(error);
			}

			String docId = params.get("docId");
			String sourceId = params.get("sourceId");
			String content = params.get("content");
			String title = params.get("title");
			String fileName = null;

			// An empty docId selects creation. A REPORT_DOC resource row is saved first, and its
			// returned id becomes the docId, the folder name and the document's resource id.
			if (StringUtils.isEmpty(docId)) {
				// 新建场景：先在业务库插入资源，生成docId
				try {
					// The resource row, the JSON file and the document row are all written inside
					// one beginRequired block. Any failure marks rollback and rethrows to the
					// outer catch, and end always runs in finally.
					tx.beginRequired();

					// 插入资源获取resourceId
					ResourcePO resourcePO = new ResourcePO();
					resourcePO.setType(ResourceType.REPORT_DOC.getCode());
					resourcePO.setName(title);
					resourcePO.setSubjectId(sourceId);
					resourcePO.setResourceDirectoryId("");
					docId = getResourceDomain().saveOrUpdateWithoutTx(resourcePO);

					// 文件落盘
					String fileId = dbExecutor.genUUID();
					// The path has the form docId/UUID.json, giving each new document a fresh file
					// under its own folder. The same path is stored on the record and echoed back
					// as fileName.
					String relativePath = docId + "/" + fileId + ".json";
					fileName = relativePath;
					// Content is encoded as UTF-8; queryDocument decodes it with the same charset.
					AiDocFileUtil.writeFile(relativePath, content.getBytes("utf-8"));

					// 插入文档记录
					AiDocumentPO po = new AiDocumentPO();
					po.setResourceId(docId);
					po.setSourceId(sourceId);
					po.setSourceType("");
					po.setFileName(relativePath);
					getAiDocumentDomain().createDocument(po);
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				} finally {
					tx.end();
				}
			} else {
				// 更新场景：查询原fileName，覆盖文件
				AiDocumentPO existing = getAiDocumentDomain().queryDocument(docId);
				if (existing == null) {
					throw new RuntimeException("Document not found: " + docId);
				}
				fileName = existing.getFileName();

				try {
					tx.beginRequired();

					// 覆盖文件
					AiDocFileUtil.writeFile(existing.getFileName(), content.getBytes("utf-8"));

					// 更新文档记录的sourceId
					existing.setSourceId(sourceId);
					// Only sourceId changes on the document record. The title goes to the ABI
					// resource row below, through a read-modify-write of its name.
					getAiDocumentDomain().saveDocument(existing);

					// 更新资源名称
					ResourcePO po = getResourceDomain().getById(docId);
					po.setName(title);
					getResourceDomain().saveOrUpdateWithoutTx(po);
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				} finally {
					tx.end();
				}
			}

			// 返回响应
			Map<String, Object> result = new HashMap<>();
			result.put("docId", docId);
			result.put("title", title);
			result.put("sourceId", sourceId);
			result.put("fileName", fileName);
			return buildSuccessResponse(result);
		} catch (Exception e) {
			return buildErrorResponse(e.getMessage());
		}
	}

	/**
	 * 删除文档
	 * @param params HTTP请求参数
	 * @return HTTP响应
	 */
	public byte[] deleteDocument(Map<String, String> params) {
		try {
			// 参数校验
			String error = checkDeleteDocumentParams(params);
			if (error != null) {
				return buildErrorResponse(error);
			}

			String docId = params.get("docId");
			// Only ResourceDomain.delete is called here, with docId used as the resource id.
			getResourceDomain().delete(docId);

			return buildSuccessResponse(new HashMap<>());
		} catch (Exception e) {
			return buildErrorResponse(e.getMessage());
		}
	}

	/**
	 * 查询文档
	 * @param params HTTP请求参数
	 * @return HTTP响应
	 */
	public byte[] queryDocument(Map<String, String> params) {
		try {
			// 参数校验
			String error = checkQueryDocumentParams(params);
			if (error != null) {
				return buildErrorResponse(error);
			}

			String docId = params.get("docId");
			// 查询文档记录
			AiDocumentPO document = getAiDocumentDomain().queryDocument(docId);
			byte[] content;
			String title;
			if (document == null) {
				// 判断资源是否存在
				if (existsResource(docId)) {
					// 从资源获取 sourceId，创建文档记录
					ResourcePO resource = getResourceDomain().getById(docId);
					// On-demand creation writes an empty JSON object to a new docId/UUID.json file
					// and inserts a record pointing at it, so a later save takes the update path.
					// The resource's subject id becomes the document's sourceId.
					title = resource.getName();
					String sourceId = resource.getSubjectId();
					// Without a subject id there is no sourceId to store, so the request fails
					// before any file is written.
					if (StringUtils.isEmpty(sourceId)) {
						throw new RuntimeException("Resource sourceId not found: " + docId);
					}
					String contentStr = "{}";
					String fileId = dbExecutor.genUUID();
					String relativePath = docId + "/" + fileId + ".json";

					try {
						tx.beginRequired();

						AiDocFileUtil.writeFile(relativePath, contentStr.getBytes("utf-8"));
						AiDocumentPO initDoc = new AiDocumentPO();
						initDoc.setResourceId(docId);
						initDoc.setSourceId(sourceId);
						initDoc.setSourceType("");
						initDoc.setFileName(relativePath);
						getAiDocumentDomain().createDocument(initDoc);
					} catch (Exception e) {
						tx.markRollback();
						throw e;
					} finally {
						tx.end();
					}

					Map<String, Object> result = new HashMap<>();
					result.put("docId", docId);
					result.put("content", contentStr);
					result.put("title", title);
					// Same docId, content and title shape as the existing-document branch, with
					// content "{}".
					return buildSuccessResponse(result);
				} else {
					// Neither a document record nor an ABI resource exists for this docId.
					throw new RuntimeException("Document not found: " + docId);
				}
			} else {

				// 读取文件内容
				byte[] fileBytes = AiDocFileUtil.readFile(document.getFileName());
				// The whole file is read and decoded as UTF-8. The title comes from the ABI
				// resource row, so a rename made through saveDocument shows up here.
				content = fileBytes;
				String contentStr = new String(content, "utf-8");
				title = getResourceDomain().getById(docId).getName();

				Map<String, Object> result = new HashMap<>();
				result.put("docId", docId);
				result.put("content", contentStr);
				result.put("title", title);
				return buildSuccessResponse(result);
			}

		} catch (Exception e) {
			return buildErrorResponse(e.getMessage());
		}
	}

	/**
	 * 上传文档资源文件
	 * @param params HTTP请求参数
	 * @return HTTP响应
	 */
	public byte[] uploadResource(Map<String, String> params) {
		try {
			// 参数校验
			String error = checkUploadResourceParams(params);
			if (error != null) {
				return buildErrorResponse(error);
			}

			String docId = params.get("docId");
			String resourceType = params.get("resourceType");
			String fileName = params.get("fileName");
			String file = params.get("file");

			// Base64解码
			byte[] fileBytes = Base64.getDecoder().decode(file);

			// 生成文件路径
			String fileId = dbExecutor.genUUID();
			// Files are stored at docId/resources/UUID_fileName, so two uploads with the same
			// fileName never share a path. Example: docId d1 and fileName a.png give
			// d1/resources/UUID_a.png.
			String relativePath = docId + "/resources/" + fileId + "_" + fileName;

			try {
				// The file write, URL build and resource insert share one transaction. The success
				// response is built inside the try, so end runs after it in finally.
				tx.beginRequired();

				// 保存文件
				AiDocFileUtil.writeFile(relativePath, fileBytes);

				// 生成访问URL：contexturl + uploadUrl
				String contextUrl = getDomainContextPath();
				// The URL is the context path with its trailing slash removed, followed by what
				// AiDocUrlUtil builds from an empty first argument, the relative path and the file
				// name.
				String url = contextUrl + AiDocUrlUtil.buildFileUrl("", relativePath, fileName);

				// 保存资源记录
				AiDocResourcePO resourcePO = new AiDocResourcePO();
				resourcePO.setDocId(docId);
				resourcePO.setType(resourceType);
				resourcePO.setFileName(fileName);
				// The record keeps docId, type and the original fileName; the generated relative
				// path is not set on it.
				getAiDocResourceDomain().insertResource(resourcePO);

				// 返回url
				Map<String, Object> result = new HashMap<>();
				result.put("url", url);
				return buildSuccessResponse(result);
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			} finally {
				tx.end();
			}
		} catch (Exception e) {
			return buildErrorResponse(e.getMessage());
		}
	}

	/**
	 * 获取域名上下文路径
	 * @return 域名上下文路径
	 */
	private String getDomainContextPath() {
		// Only one trailing slash is removed; a null context URL is returned unchanged.
		String contextUrl = UrlService.getDomainContextUrl();
		if (contextUrl != null && contextUrl.endsWith("/")) {
			contextUrl = contextUrl.substring(0, contextUrl.length() - 1);
		}
		return contextUrl;
	}

	/**
	 * 文件读取接口
	 *
	 * @param params Http请求参数
	 *               filePath：文件路径
	 *               offset：下载文件偏移量
	 * @return Http响应
	 */
	public byte[] loadDocFile(Map<String, String> params) {
		// Unlike the other handlers, this returns raw bytes rather than a JSON envelope. It
		// returns a single byte 1 on failure, null when nothing is read at the offset, and
		// otherwise a 0 byte followed by at most BUFFER_SIZE file bytes. A non-numeric offset
		// throws NumberFormatException out of this method, since the parse sits outside any catch.
		String filePath = params.get("filePath");
		String offsetStr = params.get("offset");
		long offset = 0;
		if (StringUtils.isNotEmpty(offsetStr)) {
			offset = Long.parseLong(offsetStr);
		}

		// 路径安全校验
		if (StringUtils.isEmpty(filePath) || filePath.contains("..")) {
			return new byte[]{1};
		}

		File file = AiDocFileUtil.getFile(filePath);
		if (!file.exists() || !file.isFile()) {
			return new byte[]{1};
		}

		byte[] buffer = new byte[BUFFER_SIZE];
		int len = -1;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// A file can be paged by raising offset by each payload length. For example, a
			// 150000-byte file yields 65536, 65536 and 18928 bytes at offsets 0, 65536 and 131072,
			// and offset 150000 reads nothing and returns null.
			fis.skip(offset);
			len = fis.read(buffer);
		} catch (IOException e) {
			return new byte[]{1};
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		// read returns -1 at end of file, so an offset at or past the end gives null rather than
		// the failure byte.
		if (len <= 0) {
			return null;
		}

		// 拼接字节头标识，用于区分控制字节及报文字节
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The leading 0 marks a data chunk, distinguishing it from the single-byte 1 failure
		// reply.
		out.write(0);
		out.write(buffer, 0, len);

		return out.toByteArray();
	}

}
