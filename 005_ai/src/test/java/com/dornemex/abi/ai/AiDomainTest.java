/*
 * Drives AI jobs through their domain objects rather than a URL: building and querying data
 * profiles, syncing AI config into vectorized knowledge, and choosing the embedding dimension.
 * Setup reuses AiOpenApiServiceTest.start and its extracted subject, and the count and execute
 * helpers run SQL on the repository's database. user() builds a UserContext from system properties
 * and makes it current before recall and sync run. The config tests insert subject, table and
 * field config rows whose ids are a short prefix plus a random UUID. They then sync and count the
 * knowledge rows whose source id points at those config rows.
 */
package com.dornemex.abi.ai;

import com.dornemex.abi.ai.dataprofile.domain.DataProfileDomain;
import com.dornemex.abi.ai.recall.AiConfigSyncStrategyImpl;
import com.dornemex.abi.ai.recall.dao.KnowledgeDao;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.vectorizer.FileKnowledgeDataVectorizer;
import com.dornemex.abi.ai.recall.domain.strategy.VectorRecallStrategy;
import com.dornemex.abi.ai.recall.enums.RecallQueryType;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.ai.vector.embedding.EmbeddingFactory;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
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
        // Shares the other test class's startup, so the same server and extracted subject are
        // available here.
        AiOpenApiServiceTest.start();
    }

    private static int count(String sql, Object... params) throws Exception {
        // The query result comes back as text and is parsed, so the SQL must return a single
        // integer.
        return Integer.parseInt(TestServer.query(sql, params));
    }

    private static void execute(String sql, Object... params) throws Exception {
        // Each call builds a new executor on the repository's database.
        new JdbcDBExecutor(Repository.get()).execute(sql, params);
    }

    /** As a request of the user: the vector store is per tenant. */
    private static UserContext user() {
        UserContext user = new UserContext();
        user.setUserId("1001");
        // Tenant and account come from system properties, so the vector store used follows the
        // test setup.
        user.setTenantId(System.getProperty("abi.tenant.id"));
        user.setAccountId(System.getProperty("abi.account.id"));
        // Made current so that code reading the current user sees this one.
        UserContext.setCurrent(user);
        return user;
    }

    @Test
    void dataProfilesOfAnExtractedSubject() throws Exception {
        DataProfileDomain domain = new DataProfileDomain(new JdbcDBExecutor(Repository.get()), user());
        // The LLM connection is checked first: it must report success, with an endpoint ending in
        // the chat completions path.
        Map<String, Object> llm = domain.testLlmConnection();
        assertEquals(true, llm.get("success"));
        assertTrue(String.valueOf(llm.get("endpoint")).endsWith("/v1/chat/completions"));

        // A subject without enabled AI tables is not built, and stays without a profile.
        String none = UUID.randomUUID().toString();
        // A random subject id has no AI table config, so building is refused with a message
        // containing the expected config text.
        assertTrue(String.valueOf(domain.buildDataProfileSync(none)).contains("AI表配置"));
        // Without a profile, querying the theme and relation profile returns the same map as the
        // status.
        assertEquals(domain.getStatus(none), domain.queryThemeAndRelationProfile(none));

        // A subject whose tables are extracted into DuckDB: built, its status, theme and table profiles.
        String subject = AiOpenApiServiceTest.extractedSubject();
        Map<String, Object> build = domain.buildDataProfileSync(subject);
        // For a built subject, the status matches the one reported with its theme profile, and the
        // build result is shown on failure.
        assertEquals(domain.getStatus(subject).get("status"), domain.queryThemeAndRelationProfile(subject).get("status"), String.valueOf(build));
        // The table profile of t005_orders must be reported as found.
        Map<String, Object> tables = domain.queryTableProfiles(subject, List.of("t005_orders"));
        assertTrue(String.valueOf(tables).contains("found=true"), String.valueOf(tables));
        assertTrue(String.valueOf(domain.queryDataProfile(Map.of("subjectId", subject))).contains("theme"));
    }

    @Test
    void aiConfigSyncVectorizesEnabledTables() throws Exception {
        // Saving the subject syncs it, each extraction syncs its table; the vectorizing runs in the background.
        String extracted = AiOpenApiServiceTest.extractedSubject();
        String done = "SELECT COUNT(*) FROM T_ABI_AI_KNOWLEDGE k JOIN T_ABI_AI_TABLE_CONFIG t ON k.FSOURCEID = t.FID"
                + " WHERE t.FSUBJECTID = ? AND k.FSTATUS = '2'";
        // Polls every 200 ms, up to 100 times (about 20 seconds), until both tables have knowledge
        // with status 2.
        for (int i = 0; i < 100 && count(done, extracted) < 2; i++) {
            Thread.sleep(200);
        }
        assertEquals(2, count(done, extracted), "both tables vectorized");
        // Recall needs a current user, since the vector store is per tenant.
        user();
        JdbcDBExecutor db = new JdbcDBExecutor(Repository.get());
        // Recalls the query orders on the extracted subject with all query types and a limit of 5,
        // then checks the first item's text.
        List<RecallItem> items = new VectorRecallStrategy(new KnowledgeDao(db), new KnowledgeSourceDao(db),
                new FileKnowledgeDataVectorizer(db)).recall(RecallContext.subject("orders", extracted, List.of(RecallQueryType.ALL), 5));
        assertTrue(items.get(0).getContent().startsWith("数据表\"orders\""), items.get(0).getContent());

        // The knowledge of an enabled table and its field, and its deletion.
        String subject = UUID.randomUUID().toString();
        String table = UUID.randomUUID().toString();
        // Ids are prefixed sc, tc and fc plus the table UUID, so knowledge rows can later be
        // counted by source id.
        execute("INSERT INTO T_ABI_AI_SUBJECT_CONFIG(FID, FSUBJECTID, FENABLED) VALUES (?, ?, '1')", "sc" + table, subject);
        execute("INSERT INTO T_ABI_AI_TABLE_CONFIG(FID, FSUBJECTID, FTABLEID, FENABLED) VALUES (?, ?, ?, '1')", "tc" + table,
                subject, table);
        // A single enabled field, region, with FENABLEDIMVECTORIZE set to 1.
        execute("INSERT INTO T_ABI_AI_FIELD_CONFIG(FID, FSUBJECTID, FTABLEID, FFIELDID, FFIELDTYPE, FENABLED, FENABLEDIMVECTORIZE)"
                + " VALUES (?, ?, ?, 'region', 0, '1', '1')", "fc" + table, subject, table);
        String knowledge = "SELECT COUNT(*) FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCEID IN (?, ?)";
        AiConfigSyncStrategyImpl sync = new AiConfigSyncStrategyImpl();
        sync.syncTable(subject, table);
        // At least two knowledge rows must have the table's or the field's config id as their
        // source.
        assertTrue(count(knowledge, "tc" + table, "fc" + table) >= 2, "knowledge of the table and its field");

        // Deleting the table's vector data removes every knowledge row of both the table and the
        // field.
        sync.deleteVectorData(subject, table);
        assertEquals(0, count(knowledge, "tc" + table, "fc" + table));
    }

    @Test
    void aTenantsChatEmbeddingDimensionIsNotKeptForTheNext() throws Exception {
        String config = System.getProperty("abi.ai.embedding.default");
        try {
            // Replaces the default embedding config's dimension with 768. The factory picks up the
            // change on the next call.
            System.setProperty("abi.ai.embedding.default", config.replace("\"dimension\":1024", "\"dimension\":768"));
            assertEquals(768, EmbeddingFactory.getEmbeddingService().dimension());
            // Another tenant's setting, without a dimension: the model's own.
            System.setProperty("abi.ai.embedding.default", config.replace(",\"dimension\":1024", ""));
            assertEquals(1024, EmbeddingFactory.getEmbeddingService().dimension());
        } finally {
            // Restores the original config so later tests see it unchanged.
            System.setProperty("abi.ai.embedding.default", config);
        }
    }

    @Test
    void fieldOfADisabledSubTableGetsNoKnowledge() throws Exception {
        // One table: its main part enabled, its sub-table "entry" disabled, a field in each.
        user();
        String subject = UUID.randomUUID().toString();
        String table = UUID.randomUUID().toString();
        execute("INSERT INTO T_ABI_AI_SUBJECT_CONFIG(FID, FSUBJECTID, FENABLED) VALUES (?, ?, '1')", "sc" + table, subject);
        // The main part is the enabled row whose sub-table name is a single space, and the entry
        // sub-table row is disabled.
        execute("INSERT INTO T_ABI_AI_TABLE_CONFIG(FID, FSUBJECTID, FTABLEID, FSUBTABLENAME, FENABLED)"
                + " VALUES (?, ?, ?, ' ', '1'), (?, ?, ?, 'entry', '0')", "tc" + table, subject, table, "te" + table, subject, table);
        // Both fields are enabled but not vectorized: region in the main part and qty in entry.
        execute("INSERT INTO T_ABI_AI_FIELD_CONFIG(FID, FSUBJECTID, FTABLEID, FSUBTABLENAME, FFIELDID, FFIELDTYPE, FENABLED,"
                + " FENABLEDIMVECTORIZE) VALUES (?, ?, ?, ' ', 'region', 0, '1', '0'), (?, ?, ?, 'entry', 'qty', 1, '1', '0')",
                "fc" + table, subject, table, "fe" + table, subject, table);
        new AiConfigSyncStrategyImpl().syncTable(subject, table);
        String knowledge = "SELECT COUNT(*) FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCEID = ?";
        // The field of the enabled main part gets knowledge.
        assertTrue(count(knowledge, "fc" + table) > 0, "knowledge of the main part's field");
        // The entry field is enabled itself, but gets no knowledge because its sub-table is
        // disabled.
        assertEquals(0, count(knowledge, "fe" + table), "no knowledge of the disabled sub-table's field");
    }
}
