// Stand-in for the host platform's service dispatcher (kd.bos.servicehelper), for the two services
// the callers reach through it:
// - ai/aicc AiccService.syncService (embeddings): handed on to the OpenAI-compatible service whose
//   base URL the system property abi.ai.aicc.url names (POST <url>/embeddings, the service number
//   as the model);
// - qing_dw QingDwExternalService.loadCatalogResources: the tables and columns of a catalog, that
//   is a schema of the data warehouse database (DwDB); an empty catalog id is the default schema.
package kd.bos.servicehelper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.bos.qing.dw.model.DataspaceRouteKey;
import com.dornemex.bos.qing.dw.sqlquery.DwDB;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        if ("ai".equals(cloudId) && "aicc".equals(appId) && "AiccService".equals(serviceName)
                && "syncService".equals(methodName)) {
            // The first element of params is not read in this stub, which builds the request from
            // the service number and the JSON parameter string alone, whereas the platform hands
            // all of the arguments to the named service.
            return aiccSyncService((String) params[1], (String) params[2]);
        }
        // Any other cloud, app, service or method throws IllegalArgumentException in this stub,
        // whereas the platform's dispatcher calls whichever service is named.
        throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        if ("qing_dw".equals(appId) && "QingDwExternalService".equals(serviceName)
                && "loadCatalogResources".equals(methodName)) {
            return loadCatalogResources((String) params[0]);
        }
        // The same holds here: only QingDwExternalService.loadCatalogResources under qing_dw is
        // answered, and every other name throws instead of being dispatched as the platform does.
        throw new IllegalArgumentException("no service " + appId + "/" + serviceName + "." + methodName);
    }

    /**
     * @return errorCode "0" and the service's answer under result, or another errorCode and a message
     */
    private static Map<String, String> aiccSyncService(String serviceNumber, String paramStr) {
        Map<String, String> result = new HashMap<String, String>();
        String baseUrl = System.getProperty("abi.ai.aicc.url");
        if (baseUrl == null || baseUrl.isEmpty()) {
            result.put("errorCode", "-1");
            result.put("message", "the AI service is not set (abi.ai.aicc.url)");
            return result;
        }
        JSONObject body = JSON.parseObject(paramStr);
        body.put("model", serviceNumber);
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(Long.getLong("abi.ai.llm.connect.timeout.ms", 30000L)))
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + "/embeddings"))
                    .timeout(Duration.ofMillis(Long.getLong("abi.ai.llm.read.timeout.ms", 180000L)))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() == 200) {
                result.put("errorCode", "0");
                result.put("result", response.body());
            } else {
                result.put("errorCode", String.valueOf(response.statusCode()));
                result.put("message", response.body());
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            result.put("errorCode", "-1");
            result.put("message", e.getMessage());
        }
        return result;
    }

    private static Map<String, Object> loadCatalogResources(String catalogId) {
        Map<String, Object> response = new HashMap<String, Object>();
        try (Connection connection = DwDB.getConnection(DataspaceRouteKey.routeByDataspaceName(catalogId))) {
            DatabaseMetaData metaData = connection.getMetaData();
            String catalog = connection.getCatalog();
            String schema = connection.getSchema();
            List<Map<String, Object>> tables = new ArrayList<Map<String, Object>>();
            try (ResultSet rs = metaData.getTables(catalog, schema, "%", null)) {
                while (rs.next()) {
                    String type = rs.getString("TABLE_TYPE");
                    if (type == null || !(type.endsWith("TABLE") || type.equals("VIEW")) || type.startsWith("SYSTEM")) {
                        continue;
                    }
                    String tableName = rs.getString("TABLE_NAME");
                    Map<String, Object> table = new LinkedHashMap<String, Object>();
                    table.put("tableName", tableName);
                    table.put("tableAlias", aliasOf(rs.getString("REMARKS"), tableName));
                    table.put("dataspaceName", schema);
                    table.put("resourceId", schema + "." + tableName);
                    tables.add(table);
                }
            }
            for (Map<String, Object> table : tables) {
                List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
                try (ResultSet rs = metaData.getColumns(catalog, schema, (String) table.get("tableName"), "%")) {
                    while (rs.next()) {
                        String columnName = rs.getString("COLUMN_NAME");
                        Map<String, Object> field = new LinkedHashMap<String, Object>();
                        field.put("fieldName", columnName);
                        field.put("alias", aliasOf(rs.getString("REMARKS"), columnName));
                        field.put("type", rs.getString("TYPE_NAME"));
                        fields.add(field);
                    }
                }
                table.put("fields", fields);
            }
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("tableCount", tables.size());
            data.put("data", tables);
            response.put("status", true);
            response.put("data", data);
        } catch (SQLException e) {
            response.put("status", false);
            response.put("errorCode", e.getSQLState());
            response.put("message", e.getMessage());
        }
        return response;
    }

    private static String aliasOf(String remarks, String name) {
        return remarks == null || remarks.isEmpty() ? name : remarks;
    }
}
