package com.dornemex.abi.ai;

import com.dornemex.abi.ai.dataprofile.domain.DataProfileDomain;
import com.dornemex.abi.ai.recall.AiConfigSyncStrategyImpl;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The AI jobs without a URL of their own, through their domains: data profiles and AI config sync.
 */
class AiDomainTest {

    @BeforeAll
    static void start() throws Exception {
        AiOpenApiServiceTest.standIns();
        TestServer.start();
    }

    private static int count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(AiOpenApiServiceTest.PG, "postgres", "");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void execute(String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection(AiOpenApiServiceTest.PG, "postgres", ""); Statement s = c.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        }
    }

    @Test
    void dataProfileStatusAndLlmConnection() throws Exception {
        DataProfileDomain domain = new DataProfileDomain(new JdbcDBExecutor(Repository.get()), new UserContext());
        Map<String, Object> llm = domain.testLlmConnection();
        assertEquals(true, llm.get("success"));
        assertTrue(String.valueOf(llm.get("endpoint")).endsWith("/v1/chat/completions"));

        // A subject without enabled AI tables is not built, and stays without a profile.
        String subject = UUID.randomUUID().toString();
        Map<String, Object> build = domain.buildDataProfileSync(subject);
        assertTrue(String.valueOf(build).contains("AI表配置"), String.valueOf(build));
        assertEquals(domain.getStatus(subject), domain.queryThemeAndRelationProfile(subject));
    }

    @Test
    void aiConfigSyncKeepsKnowledgeOfEnabledTables() throws Exception {
        String subject = UUID.randomUUID().toString();
        String table = UUID.randomUUID().toString();
        execute("INSERT INTO T_ABI_AI_SUBJECT_CONFIG(FID, FSUBJECTID, FENABLED) VALUES ('sc" + table + "', '" + subject + "', '1')",
                "INSERT INTO T_ABI_AI_TABLE_CONFIG(FID, FSUBJECTID, FTABLEID, FENABLED) VALUES ('tc" + table + "', '"
                        + subject + "', '" + table + "', '1')",
                "INSERT INTO T_ABI_AI_FIELD_CONFIG(FID, FSUBJECTID, FTABLEID, FFIELDID, FFIELDTYPE, FENABLED, FENABLEDIMVECTORIZE)"
                        + " VALUES ('fc" + table + "', '" + subject + "', '" + table + "', 'region', 0, '1', '1')");
        String knowledge = "SELECT COUNT(*) FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCEID IN ('tc" + table + "', 'fc" + table + "')";

        // As a request of the user: the vector store is per tenant.
        UserContext user = new UserContext();
        user.setUserId("1001");
        user.setTenantId(System.getProperty("abi.tenant.id"));
        user.setAccountId(System.getProperty("abi.account.id"));
        UserContext.setCurrent(user);
        AiConfigSyncStrategyImpl sync = new AiConfigSyncStrategyImpl();
        sync.syncTable(subject, table);
        assertTrue(count(knowledge) >= 2, "knowledge of the table and its field");

        sync.deleteVectorData(subject, table);
        assertEquals(0, count(knowledge));
    }
}
