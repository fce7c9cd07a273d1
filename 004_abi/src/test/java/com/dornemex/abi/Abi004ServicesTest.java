package com.dornemex.abi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.codelibrary.service.CodeLibService;
import com.dornemex.abi.collaboration.CollaborationSpaceService;
import com.dornemex.abi.common.framework.server.dependency.ServiceFactory;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.dbmanage.DBManageService;
import com.dornemex.abi.fontlibrary.service.FontLibService;
import com.dornemex.abi.imagelibrary.ImageLibraryService;
import com.dornemex.abi.macro.service.MacroService;
import com.dornemex.abi.message.MessageManageService;
import com.dornemex.abi.message.model.ProductLineEnum;
import com.dornemex.abi.publish.PublishServcieFacade;
import com.dornemex.abi.publish.target.analysiscenter.AnalysisCenterManageService;
import com.dornemex.abi.publish.target.analysiscenter.AnalysisCenterRuntimeService;
import com.dornemex.abi.push.email.EmailManageService;
import com.dornemex.abi.server.TestServer;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.initialize.DataInitializeKeyEnum;
import com.dornemex.abi.common.initialize.DataInitializeManager;
import com.dornemex.abi.common.initialize.IDataInitializer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.crypto.Cipher;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The services of 004 through the server over HTTP, as the start registers them.
 */
class Abi004ServicesTest {

    private static final String USER = "1001";

    private static KeyPair mailKeys;

    @BeforeAll
    static void start() throws Exception {
        // Settings read when their classes load: the message product line and the e-mail password key.
        System.setProperty("abi.behavior.product.name", ProductLineEnum.values()[0].getProductName());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mailKeys = generator.generateKeyPair();
        System.setProperty("abi.email.rsa.privateKey", Base64.getEncoder().encodeToString(mailKeys.getPrivate().getEncoded()));
        TestServer.start();
        // As ABIMangerInitializeService registers them, until that initializer is in the build.
        ServiceFactory.regist("/abi/dbManage.do", DBManageService.class);
        ServiceFactory.regist("/abi/macro.do", MacroService.class);
        ServiceFactory.regist("/abi/publish.do", PublishServcieFacade.class);
        ServiceFactory.regist("/abi/analysisCenterManage.do", AnalysisCenterManageService.class);
        ServiceFactory.regist("/abi/analysisCenterRuntime.do", AnalysisCenterRuntimeService.class);
        ServiceFactory.regist("/abi/spaceManage.do", CollaborationSpaceService.class);
        ServiceFactory.regist("/abi/loadFontFile.do", FontLibService.class);
        ServiceFactory.regist("/abi/codeLib.do", CodeLibService.class);
        ServiceFactory.regist("/abi/messageManage.do", MessageManageService.class);
        ServiceFactory.regist("/abi/emailManage.do", EmailManageService.class);
        ServiceFactory.regist("/abi/imageLibrary.do", ImageLibraryService.class);
    }

    private static JSONObject call(String path, String... pairs) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return TestServer.callJson(USER, path, form);
    }

    @Test
    void licenceCheckedMethodsReachTheRefusalAndOthersRun() throws Exception {
        String pg = "{\"type\":\"db\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\",\"dbName\":\"test\",\"userName\":\"postgres\"}";
        JSONObject[] refused = {
                call("/abi/dbManage.do", "method", "loadDBConnections"),
                call("/abi/dbManage.do", "method", "checkConnection", "source", pg, "passwordUpdated", "true"),
                call("/abi/dbManage.do", "method", "getDatabaseNameList", "source", pg, "passwordUpdated", "true"),
                call("/abi/macro.do", "method", "loadAllMacros"),
                call("/abi/loadFontFile.do", "method", "loadAllFonts"),
                call("/abi/codeLib.do", "method", "loadAllCode") };
        for (JSONObject answer : refused) {
            assertEquals(1030000, answer.getIntValue("errorCode"), answer.toJSONString());
        }
        // No annotation: the menu helpers of the host stand-in grant them.
        assertTrue(call("/abi/dbManage.do", "method", "checkDBManagePermission").getBooleanValue("data"));
        assertTrue(call("/abi/macro.do", "method", "checkMacroPermission").getBooleanValue("data"));
        assertTrue(call("/abi/loadFontFile.do", "method", "checkFontLibManagePermission").getBooleanValue("data"));
        assertNotNull(call("/abi/codeLib.do", "method", "loadAllCategory").getJSONArray("data"));
    }

    @Test
    void emailSenderIsTestedAgainstSmtpSavedAndCronPreviewed() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            mail.setUser("sender@example.com", "sender@example.com", "secret");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mailKeys.getPublic());
            String pwd = Base64.getEncoder().encodeToString(cipher.doFinal("secret".getBytes("UTF-8")));
            String sender = "{\"name\":\"s\",\"account\":\"sender@example.com\",\"pwd\":\"" + pwd + "\",\"smtpHost\":\"127.0.0.1\",\"port\":"
                    + mail.getSmtp().getPort() + ",\"sendType\":\"smtp\",\"ssl\":false}";
            assertTrue(call("/abi/emailManage.do", "method", "connectTest", "emailSender", sender).getBooleanValue("data"));
            String bad = sender.replace(pwd, Base64.getEncoder().encodeToString(cipher.doFinal("wrong".getBytes("UTF-8"))));
            assertTrue(call("/abi/emailManage.do", "method", "connectTest", "emailSender", bad).getString("errorStackMessage")
                    .contains("SendEmailsSenderException"));
            // A user of its own, whose sender was stored with this run's key.
            String owner = String.valueOf(System.nanoTime());
            String id = TestServer.callJson(owner, "/abi/emailManage.do", Map.of("method", "saveEmailSender", "emailSender", sender))
                    .getString("data");
            JSONObject saved = TestServer.callJson(owner, "/abi/emailManage.do", Map.of("method", "getUserEmailSender"))
                    .getJSONObject("data");
            assertEquals(id, saved.getString("id"));
            assertEquals(owner, saved.getString("spaceId"));
            assertEquals(mail.getSmtp().getPort(), saved.getIntValue("port"));
        } finally {
            mail.stop();
        }
        JSONArray times = call("/abi/emailManage.do", "method", "cronExpression", "cron", "0 30 8 * * ?").getJSONArray("data");
        assertEquals(5, times.size());
        assertTrue(times.getString(0).endsWith(" 08:30:00"), times.toJSONString());
    }

    @Test
    void analysisCenterGroupsAreSavedAndListed() throws Exception {
        String name = "g " + UUID.randomUUID();
        JSONObject group = call("/abi/analysisCenterManage.do", "method", "saveCenterGroup", "spaceId", USER, "name", name).getJSONObject("data");
        assertEquals(name, group.getString("name"));
        JSONArray groups = call("/abi/analysisCenterManage.do", "method", "loadCenterGroup", "spaceId", USER).getJSONArray("data");
        assertTrue(groups.toJSONString().contains(group.getString("id")));
        assertNotNull(call("/abi/publish.do", "method", "invoke", "remoteMethod", "loadAllPublishInfos", "publishTargetType", "1").getJSONArray("data"));
        assertNotNull(call("/abi/analysisCenterRuntime.do", "method", "loadAnalysisCenterGroupPubished").getJSONArray("data"));
    }

    @Test
    void dataInitializerRunsOnceAndIsRecorded() throws Exception {
        JdbcDBExecutor executor = new JdbcDBExecutor(Repository.get());
        String key = DataInitializeKeyEnum.toPersistenceValue(DataInitializeKeyEnum.QING_COLLABORATION_INITIALIZER);
        executor.execute("DELETE FROM T_ABI_CONFIG WHERE FKEY = ?", new Object[] { key });
        AtomicInteger runs = new AtomicInteger();
        DataInitializeManager.registerDataInitializer(new IDataInitializer() {
            @Override
            public DataInitializeKeyEnum getKey() {
                return DataInitializeKeyEnum.QING_COLLABORATION_INITIALIZER;
            }

            @Override
            public void initialize(IDBExecutor dbExecutor) {
                runs.incrementAndGet();
            }
        });
        DataInitializeManager.initialize(executor, UUID.randomUUID().toString());
        assertEquals(1, runs.get());
        assertTrue(executor.query("SELECT 1 FROM T_ABI_CONFIG WHERE FKEY = ?", new Object[] { key }, (ResultHandler<Boolean>) rs -> rs.next()));
        // Another account on the same repository finds the key recorded.
        DataInitializeManager.initialize(executor, UUID.randomUUID().toString());
        assertEquals(1, runs.get());
    }
}
