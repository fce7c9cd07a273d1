/*
 * Drives a light-app publish of a subject through export and re-import over HTTP, as user OWNER.
 * packageOfALightAppPublish builds a space, theme group, subject and light-app publish, and has
 * the light-app side save an analysis with an uploaded icon. It then exports the subject with its
 * publishes and copies the zip into the upload area. It returns a positional array that
 * importPackage and the tests index into, so the order of that array is the contract between them.
 * The tests import under "rename" or "overwrite" and compare the analysis, its icon bytes and the
 * thumbnail row with what was saved; a third reaches card groups through the generic publish
 * facade.
 */
package com.dornemex.abi.integration;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.env.LappEnvFactory;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.dornemex.abi.server.TestServer.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A theme package of 002 that holds a publish to the light app, exported and imported back over HTTP, and the
 * publish facade's card type.
 */
class Abi002PackageTest {

    /**
     * User id every HTTP and light-app call in this class runs as; data is created and read back
     * under it, so the lookups only match while all calls share it.
     */
    private static final String OWNER = "1001";

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class before any test, because every helper below talks to this
        // server.
        TestServer.start();
    }

    /**
     * Binds OWNER; the varargs are read as alternating parameter name and value, as every caller
     * passes them.
     */
    private static JSONObject call(String path, String method, String... keyValues) throws Exception {
        return TestServer.callJson(OWNER, path, method, keyValues);
    }

    /**
     * Posts a one-element JSON array, such as ["p1"], and picks the entry keyed by that id, so the
     * result is null when the light app holds no analysis for the publish; the first test relies
     * on that null after deleting.
     */
    private static JSONObject lappAnalysisOf(String publishId) throws Exception {
        return TestServer.lapp(OWNER, "lappAnalysisMgr/loadByPublishIds", Map.of(), "[\"" + publishId + "\"]").getJSONObject(publishId);
    }

    /**
     * A subject of a new space published to the light app, whose analysis the light-app client saved with an icon, and the
     * package of the subject with its publishes, uploaded: {space, subject, publish, analysis, its name, the upload, the icon}.
     */
    private static String[] packageOfALightAppPublish() throws Exception {
        // The UUID keeps each run's space name distinct from earlier runs on the same server.
        String space = call("/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call("/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        String subject = call("/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"sales\",\"themeType\":\"0\",\"themeGroupID\":\"" + group + "\"}").getString("data");
        // Publish target type 2 with path "lightapp", the subject id serving as tag, source and
        // tag id, and one default scheme with empty tables and pages; the returned data is the new
        // publish id.
        String publishId = call("/abi/lappPublishManage.do", "savePublishInfo", "tag", subject, "publishInfo", "{\"name\":\"board\","
                + "\"publishTargetType\":2,\"publishSourceType\":\"subject\",\"publishSourceFId\":\"" + subject + "\",\"tagId\":\""
                + subject + "\",\"spaceId\":\"" + space + "\",\"path\":\"lightapp\"}", "schemeModel", "[{\"schemaAttr\":{\"schemaName\":"
                + "\"plan\",\"schemaType\":2,\"isDefault\":true},\"schemaContent\":{\"meta\":{\"tables\":[]},\"pages\":[]}}]").getString("data");
        // The light-app client saves the published analysis in a folder of the space.
        long directory = TestServer.lapp(OWNER, "lappDirectoryMgr/getDirListIfEmptyThenCreate", Map.of("spaceId", space), null)
                .getJSONArray("data").getJSONObject(0).getLongValue("id");
        // The name doubles as the icon's byte content, so a later download of the thumbnail can be
        // compared with the name as a string.
        String name = "board " + UUID.randomUUID();
        // Uploads the name's bytes as "i.png"; the returned reference becomes the analysis's
        // largeThumb and is kept as pkg[6].
        String icon = LappEnvFactory.getLappEnv(false).postFile(LappApiEnum.QING_LAPP_UPLOAD_URL, new HashMap<>(),
                new ByteArrayInputStream(name.getBytes()), "i.png");
        // The analysis is placed in the space's folder and tied to the publish id, with
        // description "daily", which the import test checks again.
        String analysisId = TestServer.lapp(OWNER, "lappAnalysisMgr/saveLappAnalysis", Map.of("model", "{\"name\":\"" + name
                + "\",\"parentId\":" + directory + ",\"publishId\":\"" + publishId + "\",\"scene\":\"IERP\",\"description\":"
                + "\"daily\",\"largeThumb\":\"" + icon + "\"}"), null).getString("data");
        // Records the analysis against the publish on the server side; after import, the first
        // test reads the same kind of link for the new publish from T_ABI_THUMBNAIL.
        call("/abi/lappPublishManage.do", "saveThumbnailInfo", "thumbnailInfo", "{\"analysisId\":\"" + analysisId + "\",\"publishId\":\""
                + publishId + "\",\"modelBook\":{\"meta\":{\"tables\":[]},\"pages\":[]}}");

        // withPublish "true" makes the export carry the subject's publishes, and the dashboard
        // list is empty; the data is the name of an EXPORT temp file.
        String zip = call("/abi/theme.do", "writeZip", "spaceId", space, "subjectList", "[\"" + subject + "\"]", "dsbList", "[]",
                "withPublish", "true").getString("data");
        // The import reads its file name from the upload area, so the exported zip is copied into
        // a new UPLOAD temp file whose name goes into the array.
        IFile upload = FileFactory.newTempFile(TempFileType.UPLOAD);
        upload.write(new CopyWriteCall(FileFactory.newFileVisitor(TempFileType.EXPORT, zip).getInputStream(), true), true);
        // Index order: 0 space, 1 subject, 2 publish, 3 analysis, 4 name, 5 upload file name, 6
        // icon reference.
        return new String[] { space, subject, publishId, analysisId, name, upload.getName(), icon };
    }

    /**
     * The strategy goes in as sourceStrategy; paramPathPrefix comes from the abi.server.url system
     * property.
     */
    private static void importPackage(String[] pkg, String strategy) throws Exception {
        call("/abi/theme.do", "importSelectedTheme", "spaceId", pkg[0], "fileName", pkg[5], "sourceStrategy", strategy,
                "firstTimeImport", "true", "paramPathPrefix", System.getProperty("abi.server.url"));
    }

    @Test
    void aSubjectPublishedToTheLightAppComesBackWithItsAnalysisFromItsPackage() throws Exception {
        String[] pkg = packageOfALightAppPublish();
        // The theme and its publish are deleted, and then the analysis on the light-app side, so
        // anything found after the import can only have come from the package.
        call("/abi/theme.do", "deleteTheme", "spaceId", pkg[0], "themeID", pkg[1], "deletePublish", "true");
        TestServer.lapp(OWNER, "lappAnalysisMgr/deleteById", Map.of("id", pkg[3]), null);
        assertNull(lappAnalysisOf(pkg[2]));

        importPackage(pkg, "rename");

        // The original publish is gone, so the single type-2 publish in the space is the imported
        // one.
        String imported = query("SELECT FID FROM T_ABI_PUBLISH WHERE FSPACEID = ? AND FTYPE = 2", pkg[0]);
        JSONObject analysis = lappAnalysisOf(imported);
        assertEquals(pkg[4], analysis.getString("name"));
        assertEquals("daily", analysis.getString("description"));
        // Equal bytes show the icon content travelled in the package and was uploaded again for
        // the new analysis.
        assertEquals(pkg[4], new String(LappEnvFactory.getLappEnv(false).getDownloadThumbnail(analysis.getString("largeThumb"))));
        // The thumbnail of the imported publish points at the analysis that the light app saved for it.
        String thumbnailAnalysis = query("SELECT FANAID FROM T_ABI_THUMBNAIL WHERE FPUBLISHID = ?", imported);
        assertEquals(pkg[4], TestServer.lapp(OWNER, "lappAnalysisMgr/get", Map.of("id", thumbnailAnalysis), null)
                .getJSONObject("data").getString("name"));
    }

    @Test
    void aPackageImportedOverItsOwnPublishOverwritesTheAnalysisOfTheSameName() throws Exception {
        // Nothing is deleted first, so the import lands on the existing publish and analysis.
        String[] pkg = packageOfALightAppPublish();

        importPackage(pkg, "overwrite");

        // One publish to the light app, the old one, and its analysis is still the old one, now with the package's icon.
        assertEquals(pkg[2], query("SELECT string_agg(FID, ',') FROM T_ABI_PUBLISH WHERE FSPACEID = ? AND FTYPE = 2", pkg[0]));
        // Loaded by the original analysis id, so a match here means that analysis was kept rather
        // than replaced.
        JSONObject analysis = TestServer.lapp(OWNER, "lappAnalysisMgr/get", Map.of("id", pkg[3]), null).getJSONObject("data");
        assertEquals(pkg[2], analysis.getString("publishId"));
        // The reference differs from the uploaded icon's while the next line finds the same bytes:
        // the package's icon was uploaded again and the analysis now points at the new copy.
        assertNotEquals(pkg[6], analysis.getString("largeThumb"));
        assertEquals(pkg[4], new String(LappEnvFactory.getLappEnv(false).getDownloadThumbnail(analysis.getString("largeThumb"))));
    }

    @Test
    void cardGroupsAreManagedThroughThePublishFacade() throws Exception {
        // A fresh space, so the group saved next is the only one loadGroups can return first.
        String space = call("/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        // The facade picks the card service by the publish type of cards (5).
        call("/abi/publish.do", "invoke", "publishTargetType", "5", "remoteMethod", "saveGroup", "spaceId", space, "name", "cards");
        assertEquals("cards", call("/abi/publish.do", "invoke", "publishTargetType", "5", "remoteMethod", "loadGroups", "spaceId", space)
                .getJSONArray("data").getJSONObject(0).getString("name"));
    }
}
