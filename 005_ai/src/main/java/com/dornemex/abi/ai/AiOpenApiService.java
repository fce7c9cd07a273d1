/*
 * Exposes the AI request endpoints. Each one takes a flat map of string parameters, builds the
 * matching domain object and returns that domain's result as response bytes. Every public method
 * hands a lambda to output, which runs it and turns either the return value or any thrown
 * exception into the byte response, so errors from JSON parsing, number parsing or the domains do
 * not escape to the caller. The injected executor, transaction manager and user context are the
 * only state kept here. Domains are created fresh on every call, so the setters must run before
 * any request method.
 */
package com.dornemex.abi.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dornemex.abi.ai.harness.domain.OpenCodeFileDomain;
import com.dornemex.abi.ai.harness.domain.OpenCodeInteractionDomain;
import com.dornemex.abi.ai.harness.domain.OpenCodeSessionDomain;
import com.dornemex.abi.ai.recall.domain.ABIRecallDomain;
import com.dornemex.abi.ai.recall.domain.AiOutputNormalizationDomain;
import com.dornemex.abi.ai.recall.domain.RecallDomain;
import com.dornemex.abi.ai.recall.domain.RecallDomainFactory;
import com.dornemex.abi.ai.recall.domain.TableRelationParseDomain;
import com.dornemex.abi.ai.recall.enums.ChannelType;
import com.dornemex.abi.ai.recall.enums.DataSourceType;
import com.dornemex.abi.ai.recall.param.GetDatasetInfoParam;
import com.dornemex.abi.ai.recall.param.GetFieldMetadataParam;
import com.dornemex.abi.ai.recall.param.RecallFilterValuesParam;
import com.dornemex.abi.ai.recall.param.SqlExecuteParam;
import com.dornemex.abi.ai.trace.domain.DataTraceDomain;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.table.domain.SourceTableDomain;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * AI 开放接口：召回工具（ABI / 数据云渠道）、数据溯源、图表 option 标准化与表关联推断，
 * 以及内嵌 OpenCode 上的对话会话、问题与权限回复、会话文件，每个请求交给对应的领域处理。
 */
public class AiOpenApiService implements IUserContextable, IDBAccessable {

	/**
	 * Only tableRelationParse reads this, passing it on to SourceTableDomain.
	 */
	private UserContext userContext;

	/**
	 * Given to session domains and to SourceTableDomain; the recall, trace, interaction and file
	 * domains never receive it.
	 */
	private ITransactionManagement tx;

	/**
	 * Read at call time by every domain that touches the database, so a request made before
	 * setDBExecutor passes null into that domain.
	 */
	private IDBExecutor dbExecutor;

	/**
	 * The three setters come from IUserContextable and IDBAccessable and only store the reference,
	 * with no check.
	 */
	@Override
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	@Override
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Chooses the recall implementation from two request keys: dataSourceType and channel each go
	 * through their enum's fromString before the factory call. This runs inside output's lambda,
	 * so a failure here becomes an error response.
	 */
	private RecallDomain getRecallDomain(Map<String, String> params) {
		return RecallDomainFactory.create(DataSourceType.fromString(params.get("dataSourceType")),
				ChannelType.fromString(params.get("channel")), this.dbExecutor);
	}

	/**
	 * Unlike getRecallDomain, this ignores dataSourceType and always builds the ABI recall domain
	 * for the given channel.
	 */
	private ABIRecallDomain getABIRecallDomain(Map<String, String> params) {
		return new ABIRecallDomain(ChannelType.fromString(params.get("channel")), this.dbExecutor);
	}

	/**
	 * Absent or empty gives null and "20" gives 20. A non-number such as "abc" throws
	 * NumberFormatException, which output turns into an error response.
	 */
	private static Integer topK(Map<String, String> params) {
		String topK = params.get("topK");
		return topK == null || topK.isEmpty() ? null : Integer.valueOf(topK);
	}

	/**
	 * Runs the call once and wraps a normal result in ResponseSuccessWrap. Any exception is caught
	 * and written through the exception overload of ResponseUtil.output instead, so callers always
	 * get bytes back.
	 */
	private static byte[] output(Callable<Object> call) {
		try {
			return ResponseUtil.output(new ResponseSuccessWrap(call.call()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 数据集信息；param 为 GetDatasetInfoParam 的 JSON
	 */
	public byte[] getDatasetInfo(Map<String, String> params) {
		// The param JSON is parsed inside the lambda, so malformed JSON is reported through output
		// rather than thrown.
		return output(() -> getRecallDomain(params).getDatasetInfo(
				JSON.parseObject(params.get("param"), GetDatasetInfoParam.class)));
	}

	/**
	 * 筛选值召回；params 为 RecallFilterValuesParam 的 JSON 数组
	 */
	public byte[] recallFilterValues(Map<String, String> params) {
		// The key is params (plural) and holds a JSON array such as [{...},{...}], parsed into a
		// list of RecallFilterValuesParam.
		return output(() -> getRecallDomain(params).recallFilterValues(
				JSON.parseArray(params.get("params"), RecallFilterValuesParam.class)));
	}

	/**
	 * SQL 执行；param 为 SqlExecuteParam 的 JSON
	 */
	public byte[] sqlExecute(Map<String, String> params) {
		// Dispatches like getDatasetInfo: dataSourceType and channel choose the domain, and param
		// carries the SQL request.
		return output(() -> getRecallDomain(params).sqlExecute(
				JSON.parseObject(params.get("param"), SqlExecuteParam.class)));
	}

	/**
	 * subjectId and query are passed through unparsed; topK is null when the key is missing or
	 * blank.
	 */
	public byte[] recallTables(Map<String, String> params) {
		return output(() -> getABIRecallDomain(params).recallTables(params.get("subjectId"), params.get("query"),
				topK(params)));
	}

	/**
	 * tables is a JSON array of strings such as ["a","b"] that names the tables to recall fields
	 * from.
	 */
	public byte[] recallFields(Map<String, String> params) {
		return output(() -> getABIRecallDomain(params).recallFields(params.get("query"),
				JSON.parseArray(params.get("tables"), String.class), topK(params)));
	}

	/**
	 * Only the tables key is read; query and topK are ignored.
	 */
	public byte[] suggestJoins(Map<String, String> params) {
		return output(() -> getABIRecallDomain(params).suggestJoins(JSON.parseArray(params.get("tables"), String.class)));
	}

	/**
	 * Fetches metadata for several tables in one call, using the same tables string array as
	 * recallFields.
	 */
	public byte[] getTableMetadata(Map<String, String> params) {
		return output(() -> getABIRecallDomain(params).getTableMetadataBatch(
				JSON.parseArray(params.get("tables"), String.class)));
	}

	/**
	 * Reads the params key as a JSON array of GetFieldMetadataParam, not the single-object param
	 * key used by the recall methods above.
	 */
	public byte[] getFieldMetadata(Map<String, String> params) {
		return output(() -> getABIRecallDomain(params).getFieldMetadataBatch(
				JSON.parseArray(params.get("params"), GetFieldMetadataParam.class)));
	}

	/**
	 * Only retrievalId is passed on, while channel still selects the ABI recall domain.
	 */
	public byte[] buildSchemaContext(Map<String, String> params) {
		return output(() -> getABIRecallDomain(params).buildSchemaContext(params.get("retrievalId")));
	}

	/**
	 * 数据溯源
	 */
	public byte[] trace(Map<String, String> params) {
		// forceRefresh is true only for the text "true" in any letter case; a missing key or any
		// other value gives false.
		return output(() -> new DataTraceDomain(this.dbExecutor).trace(params.get("sessionId"), params.get("context"),
				params.get("target"), Boolean.parseBoolean(params.get("forceRefresh"))));
	}

	/**
	 * Wires a new session domain with the current executor and transaction manager on every call,
	 * so no session state lives in this service.
	 */
	private OpenCodeSessionDomain getSessionDomain() {
		OpenCodeSessionDomain domain = new OpenCodeSessionDomain();
		domain.setDBExecutor(this.dbExecutor);
		domain.setTransactionManagement(this.tx);
		return domain;
	}

	/**
	 * 对话会话：新建、列表、详情、改名、删除、消息、中止、状态与待回答的问题
	 */
	public byte[] createSession(Map<String, String> params) {
		// Both title and subjectId are passed as received, including null when the key is absent.
		return output(() -> getSessionDomain().createSession(params.get("title"), params.get("subjectId")));
	}

	public byte[] listSessions(Map<String, String> params) {
		// The params map is not read; listing takes no filter.
		return output(() -> getSessionDomain().listSessions());
	}

	public byte[] getSession(Map<String, String> params) {
		return output(() -> getSessionDomain().getSession(params.get("sessionId")));
	}

	public byte[] updateSessionTitle(Map<String, String> params) {
		return output(() -> getSessionDomain().updateSessionTitle(params.get("sessionId"), params.get("title")));
	}

	public byte[] deleteSession(Map<String, String> params) {
		return output(() -> getSessionDomain().deleteSession(params.get("sessionId")));
	}

	public byte[] getMessages(Map<String, String> params) {
		return output(() -> getSessionDomain().getMessages(params.get("sessionId")));
	}

	public byte[] abortSession(Map<String, String> params) {
		return output(() -> getSessionDomain().abortSession(params.get("sessionId")));
	}

	public byte[] getSessionStatus(Map<String, String> params) {
		return output(() -> getSessionDomain().getSessionStatus(params.get("sessionId")));
	}

	public byte[] getQuestion(Map<String, String> params) {
		return output(() -> getSessionDomain().getQuestion(params.get("sessionId")));
	}

	/**
	 * 回复问题；answers 为每个问题所选答案的 JSON 数组的数组
	 */
	public byte[] replyQuestion(Map<String, String> params) {
		// The anonymous TypeReference subclass keeps the nested generic type, so answers such as
		// [["A"],["B","C"]] parse to one list of chosen labels per question.
		return output(() -> new OpenCodeInteractionDomain().replyQuestion(params.get("sessionId"),
				params.get("requestId"), JSON.parseObject(params.get("answers"), new TypeReference<List<List<String>>>() {
				})));
	}

	public byte[] rejectQuestion(Map<String, String> params) {
		// Takes the same sessionId and requestId pair as replyQuestion, but no answers.
		return output(() -> new OpenCodeInteractionDomain().rejectQuestion(params.get("sessionId"), params.get("requestId")));
	}

	public byte[] replyPermission(Map<String, String> params) {
		// reply is forwarded as a raw string and is not checked here.
		return output(() -> new OpenCodeInteractionDomain().replyPermission(params.get("sessionId"),
				params.get("permissionId"), params.get("reply")));
	}

	/**
	 * 会话工作目录中的文件状态与文件内容
	 */
	public byte[] listFileStatus(Map<String, String> params) {
		// OpenCodeFileDomain is built with no executor or transaction, unlike the session domain.
		return output(() -> new OpenCodeFileDomain().listFileStatus(params.get("sessionId")));
	}

	public byte[] readFileContent(Map<String, String> params) {
		return output(() -> new OpenCodeFileDomain().readFileContent(params.get("sessionId"), params.get("filePath")));
	}

	/**
	 * ECharts option 标准化
	 */
	public byte[] normalizeEchartsOption(Map<String, String> params) {
		// option is forwarded as raw text to the normalization domain.
		return output(() -> new AiOutputNormalizationDomain().normalizeEchartsOption(params.get("option")));
	}

	/**
	 * 表关联推断；sourceInfo 为表全标识的 JSON 数组
	 */
	public byte[] tableRelationParse(Map<String, String> params) {
		return output(() -> {
			// sourceInfo is a JSON array of full table identifiers.
			List<String> sourceInfo = JSON.parseArray(params.get("sourceInfo"), String.class);
			// The relation result is parsed with JSON.parseObject before it is returned, so text
			// that is not a JSON object makes the parse throw, and output returns an error
			// response. The table domain receives the executor, the transaction manager and the
			// user context together.
			return JSON.parseObject(new TableRelationParseDomain(
					new SourceTableDomain(this.dbExecutor, this.tx, this.userContext)).tableRelationParse(sourceInfo));
		});
	}
}
