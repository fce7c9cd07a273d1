/*
 * Starts the light-app server in-process and drives its HTTP endpoints end to end. Each test uses
 * fresh user ids, so the tests share one server but no data. The helpers post form fields and an
 * optional JSON body through TestServer.lapp and return the JSON reply, whose data or errorCode
 * fields the assertions check. The tests cover analysis and directory management, share links with
 * expiry, replies, praises and messages, and thumbnail upload and import rollback through the
 * publishing client. They also cover one-time codes and the datacenter, config and behaviour
 * context.
 */
package com.dornemex.abi.lightapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.publish.lapp.env.AbstractLappEnv;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.env.LappEnvFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LightAppServerTest {

    @BeforeAll
    static void start() throws Exception {
        // Started once for the whole class; every test talks to this one server.
        TestServer.start();
    }

    private static String newUser() {
        // The nanosecond clock modulo 10^9 gives a numeric id of up to nine digits. The tests rely
        // on successive calls giving distinct users.
        return String.valueOf(System.nanoTime() % 1_000_000_000L);
    }

    private static JSONObject lapp(String user, String path, String... nameValues) throws Exception {
        return lappBody(user, path, null, nameValues);
    }

    private static JSONObject lappBody(String user, String path, String json, String... nameValues) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        // Arguments alternate name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException. A repeated name keeps its last value.
        for (int i = 0; i < nameValues.length; i += 2) {
            form.put(nameValues[i], nameValues[i + 1]);
        }
        return TestServer.lapp(user, path, form, json);
    }

    private static long defaultDirectory(String user) throws Exception {
        // Called for a user that may have no directories yet; the id of the first directory
        // returned is used as the default.
        return lapp(user, "lappDirectoryMgr/getDirListIfEmptyThenCreate").getJSONArray("data").getJSONObject(0).getLongValue("id");
    }

    private static long saveAnalysis(String user, long directoryId, String name, String publishId, String thumb) throws Exception {
        JSONObject model = new JSONObject();
        model.put("name", name);
        model.put("parentId", directoryId);
        model.put("publishId", publishId);
        // The url embeds the publish id, which the getPublishUrl assertion later looks for.
        model.put("url", "http://127.0.0.1/abi/portal?publishId=" + publishId);
        model.put("largeThumb", thumb);
        model.put("scene", "IERP");
        // The data field of the reply is the new analysis id.
        return lapp(user, "lappAnalysisMgr/saveLappAnalysis", "model", model.toJSONString()).getLongValue("data");
    }

    @Test
    void analysesAreSavedListedLoadedRenamedMovedAndDeleted() throws Exception {
        String user = newUser();
        long dir = defaultDirectory(user);
        String publishId = UUID.randomUUID().toString();
        long id = saveAnalysis(user, dir, "sales", publishId, null);
        assertTrue(id > 0);
        // The name now exists in this directory, so saving the same name under the same parent is
        // rejected with the asserted error code.
        assertTrue(lapp(user, "lappAnalysisMgr/isNameDuplicate", "parentId", "" + dir, "name", "sales").getBooleanValue("data"));
        assertEquals(5050003, lapp(user, "lappAnalysisMgr/saveLappAnalysis", "model",
                "{\"name\":\"sales\",\"scene\":\"IERP\",\"parentId\":" + dir + "}").getIntValue("errorCode"));

        JSONObject list = lapp(user, "lappAnalysisMgr/getLappAnalysisList", "directoryId", "" + dir, "page", "0", "size", "10");
        assertEquals("sales", list.getJSONObject("data").getJSONArray("content").getJSONObject(0).getString("name"));
        // This endpoint takes a JSON array body and replies with an object keyed by publish id.
        JSONObject loaded = lappBody(user, "lappAnalysisMgr/loadOwnByPublishIds", JSON.toJSONString(List.of(publishId)));
        assertEquals("sales", loaded.getJSONObject(publishId).getString("name"));

        // Rename through an update, then move it into a new directory.
        JSONObject model = lapp(user, "lappAnalysisMgr/get", "id", "" + id).getJSONObject("data");
        model.put("name", "sales 2024");
        // The loaded model still carries its id, so the save renames the analysis in place instead
        // of adding one.
        lapp(user, "lappAnalysisMgr/saveOrUpdateLappAnalysis", "model", model.toJSONString());
        long other = lapp(user, "lappDirectoryMgr/saveLappDirectory", "model", "{\"name\":\"archive\",\"parentId\":0}").getLongValue("data");
        // The move replies with an empty data array for this single id.
        assertEquals(0, lapp(user, "lappAnalysisMgr/moveToOtherDirectory", "directoryId", "" + other, "ids[]", "" + id)
                .getJSONArray("data").size());
        JSONObject moved = lappBody(user, "lappAnalysisMgr/loadByPublishIds", JSON.toJSONString(List.of(publishId)))
                .getJSONObject(publishId);
        assertEquals("sales 2024", moved.getString("name"));
        assertEquals("archive", moved.getString("directoryName"));
        // After the rename and move, the old name no longer counts as a duplicate in the original
        // directory.
        assertFalse(lapp(user, "lappAnalysisMgr/isNameDuplicate", "parentId", "" + dir, "name", "sales").getBooleanValue("data"));

        // An analysis whose directory is gone is still loaded, without a directory name.
        String orphan = UUID.randomUUID().toString();
        // Saved under parent Long.MAX_VALUE, which none of this user's directories has.
        saveAnalysis(user, Long.MAX_VALUE, orphan, orphan, null);
        JSONObject orphaned = lappBody(user, "lappAnalysisMgr/loadByPublishIds", JSON.toJSONString(List.of(orphan)));
        assertEquals(orphan, orphaned.getJSONObject(orphan).getString("name"));
        assertNull(orphaned.getJSONObject(orphan).get("directoryName"));

        // Deleting with its shares leaves nothing under the publish id.
        lappBody(user, "lappAnalysisMgr/deleteAnalysisAndShare", JSON.toJSONString(List.of(String.valueOf(id))));
        // An empty reply object means nothing is left under the publish id.
        assertTrue(lappBody(user, "lappAnalysisMgr/loadByPublishIds", JSON.toJSONString(List.of(publishId))).isEmpty());
    }

    @Test
    void directoriesAreCreatedRenamedOrderedAndDeleted() throws Exception {
        String user = newUser();
        long home = defaultDirectory(user);
        long reports = lapp(user, "lappDirectoryMgr/saveLappDirectory", "model", "{\"name\":\"reports\",\"parentId\":0}").getLongValue("data");
        assertTrue(lapp(user, "lappDirectoryMgr/isExisted", "name", "reports").getBooleanValue("data"));
        // The same name under the same parent is rejected with the asserted error code.
        assertEquals(5050004, lapp(user, "lappDirectoryMgr/saveLappDirectory", "model", "{\"name\":\"reports\",\"parentId\":0}")
                .getIntValue("errorCode"));

        JSONObject renamed = new JSONObject();
        renamed.put("id", reports);
        renamed.put("name", "monthly");
        renamed.put("parentId", 0);
        // editNew takes a list, so several directories can be renamed in one call; here only
        // reports becomes monthly.
        assertTrue(lapp(user, "lappDirectoryMgr/editNew", "list", JSON.toJSONString(List.of(renamed))).getBooleanValue("data"));
        // Each entry lists ids under idSameName with a seq. monthly gets 1 and home gets 2, so
        // monthly is listed first below.
        String order = "[{\"idSameName\":[\"" + reports + "\"],\"seq\":1},{\"idSameName\":[\"" + home + "\"],\"seq\":2}]";
        assertTrue(lapp(user, "lappDirectoryMgr/saveOrder", "list", order).getBooleanValue("data"));
        JSONArray dirs = lapp(user, "lappDirectoryMgr/getDirListIfEmptyThenCreate").getJSONArray("data");
        assertEquals("monthly", dirs.getJSONObject(0).getString("name"));
        // The user now has exactly two directories: the default one and monthly.
        assertEquals(2, lapp(user, "lappDirectoryMgr/getAllDirList").getJSONArray("data").size());

        // A directory that holds an analysis is not deleted through deleteIds; delete removes it with its analyses.
        saveAnalysis(user, reports, "inside", UUID.randomUUID().toString(), null);
        // Only the presence of an errorCode is checked, not its value.
        assertNotNull(lapp(user, "lappDirectoryMgr/deleteIds", "ids[]", "" + reports).get("errorCode"));
        assertEquals("success", lapp(user, "lappDirectoryMgr/delete", "id", "" + reports).getString("data"));
        assertFalse(lapp(user, "lappDirectoryMgr/isExisted", "name", "monthly").getBooleanValue("data"));
        // The default directory holds nothing, so deleteIds removes it.
        assertTrue(lapp(user, "lappDirectoryMgr/deleteIds", "ids[]", "" + home).getBooleanValue("data"));
    }

    /** The share-link flag: the link's "li" parameter is the AES/CBC encoding (random IV first) under the share key. */
    private static String shareFlag(String url) throws Exception {
        // Everything after "&li=" is taken as the parameter, so li must be the last parameter in
        // the url.
        byte[] data = Base64.getUrlDecoder().decode(url.substring(url.indexOf("&li=") + 4));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Uses the same derivation as SphixUtil: the key is the SHA-256 of abi.share.secretkey and
        // the IV is the first 16 bytes. PKCS5Padding on 16-byte AES blocks matches that padding.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(System.getProperty("abi.share.secretkey").getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(Arrays.copyOf(data, 16)));
        String li = new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        // Only the last character of the plaintext, the expiry flag, is returned.
        return li.substring(li.length() - 1);
    }

    @Test
    void sharesExpireAndCarryRepliesPraisesAndMessages() throws Exception {
        String owner = newUser();
        String reader = newUser();
        long id = saveAnalysis(owner, defaultDirectory(owner), "shared", UUID.randomUUID().toString(), null);
        String url = lapp(owner, "sharing/add", "model", "{\"analysisId\":" + id + ",\"creatorName\":\"Ann\",\"receiverId\":\"" + reader + "\"}")
                .getString("data");
        // The returned url ends with the target id, so everything after "sharingTargetId=" is that
        // id.
        String target = url.substring(url.indexOf("sharingTargetId=") + 16);
        // The reader resolves the target id back to the shared analysis.
        assertEquals(id, lapp(reader, "sharing/get", "sharingTargetId", target).getJSONObject("data").getLongValue("analysisId"));

        // The link is valid ("f") within the expiry, and flagged ("t") once the expiry has passed.
        String link = lapp(reader, "lappAnalysisMgr/getForShare", "id", "" + id, "sharingTargetId", target).getJSONObject("data").getString("url");
        assertTrue(link.contains("qingCode="));
        assertEquals("f", shareFlag(link));
        // The expiry is read from this system property. The finally block sets it back to 7 so
        // that later calls see a valid link even when the assertion fails.
        System.setProperty("abi.share.expiryDate", "-1");
        try {
            link = lapp(reader, "lappAnalysisMgr/getForShare", "id", "" + id, "sharingTargetId", target).getJSONObject("data").getString("url");
            assertEquals("t", shareFlag(link));
        } finally {
            System.setProperty("abi.share.expiryDate", "7");
        }

        lapp(reader, "reply/add", "model", "{\"sharingTargetId\":" + target + ",\"content\":\"nice chart\"}");
        // A reply from the reader appears in the owner's reply list and counts as one unread
        // message for the owner.
        assertEquals("nice chart", lapp(owner, "reply/query", "sharingTargetId", target).getJSONArray("data").getJSONObject(0).getString("content"));
        JSONArray messages = lapp(owner, "message/getList").getJSONArray("data");
        // Each message arrives as a JSON string and is parsed before its content is read.
        assertEquals("nice chart", JSON.parseObject(messages.getString(0)).getString("content"));
        assertEquals(1, lapp(owner, "message/getUserUnReadCount").getIntValue("data"));
        // The sender of a reply is the signed-in user, whoever the model names.
        lapp(reader, "reply/add", "model", "{\"sharingTargetId\":" + target + ",\"content\":\"again\",\"senderOpenId\":\"" + owner + "\"}");
        // Both replies, including the one whose model names the owner, must carry the reader as
        // sender.
        for (Object reply : lapp(owner, "reply/query", "sharingTargetId", target).getJSONArray("data")) {
            assertEquals(reader, ((JSONObject) reply).getString("senderOpenId"));
        }

        // addAndCancel toggles: this call adds the reader's praise, and the later call with cancel
        // true removes it.
        lapp(reader, "praise/addAndCancel", "model", "{\"sharingTargetId\":" + target + ",\"userName\":\"Bob\"}");
        assertEquals(1, lapp(owner, "praise/getPraiseCount", "sharingTargetId", target).getIntValue("data"));
        assertTrue(lapp(owner, "praise/isPraise", "sharingTargetId", target, "openId", reader).getBooleanValue("data"));
        lapp(reader, "praise/addAndCancel", "model", "{\"sharingTargetId\":" + target + ",\"cancel\":true}");
        assertFalse(lapp(owner, "praise/isPraise", "sharingTargetId", target, "openId", reader).getBooleanValue("data"));

        // Deleting the analysis with its shares (as 004 does by id) removes the share too.
        lapp(owner, "lappAnalysisMgr/deleteAnalysisAndShareById", "id", "" + id);
        // Once the analysis and its shares are deleted, the target no longer resolves to any data.
        assertNull(lapp(reader, "sharing/get", "sharingTargetId", target).get("data"));
    }

    private static String importAnalysis(String user, long directoryId, String name, String publishId, String thumb,
            String... readers) throws Exception {
        JSONObject model = new JSONObject();
        model.put("name", name);
        model.put("parentId", directoryId);
        model.put("publishId", publishId);
        model.put("url", "http://127.0.0.1/abi/portal");
        model.put("largeThumb", thumb);
        model.put("scene", "IERP");
        model.put("viewType", "1");
        model.put("displayStyle", "1");
        model.put("overwrite", "1");
        // Each reader becomes an authorizedUsers entry holding only an openId.
        model.put("authorizedUsers", Arrays.stream(readers).map(reader -> Map.of("openId", reader)).collect(Collectors.toList()));
        // The import runs with overwrite set. The first value of the reply's data object,
        // converted to a string, is taken as the affected analysis id.
        return lapp(user, "lappAnalysisMgr/saveLappAnalysisList", "model", JSON.toJSONString(List.of(model)), "selfSave", "true")
                .getJSONObject("data").values().iterator().next().toString();
    }

    @Test
    void imagesAreUploadedDownloadedAndFollowThumbnails() throws Exception {
        // Through 004's own light-app client, as publishing and import call it.
        AbstractLappEnv env = LappEnvFactory.getLappEnv(false);
        // Two different payloads are uploaded, so later downloads show which image a path points
        // to.
        byte[] first = "first image".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second image".getBytes(StandardCharsets.UTF_8);
        String firstPath = env.postFile(LappApiEnum.QING_LAPP_UPLOAD_URL, new HashMap<String, String>(), new ByteArrayInputStream(first), "1.png");
        String secondPath = env.postFile(LappApiEnum.QING_LAPP_UPLOAD_URL, new HashMap<String, String>(), new ByteArrayInputStream(second), "2.png");
        // The download returns exactly the uploaded bytes.
        assertArrayEquals(first, env.getDownloadThumbnail(firstPath));

        String user = newUser();
        long dir = defaultDirectory(user);
        String publishId = UUID.randomUUID().toString();
        long id = saveAnalysis(user, dir, "pictured", publishId, env.getDownloadThumbnailUrl(firstPath));
        // The client's direct posts identify the user through the lappUserId and lappUserType form
        // fields.
        Map<String, String> asUser = Map.of("lappUserId", user, "lappUserType", UserType.YZJ_OPENID.toPersistance());
        Map<String, String> update = new HashMap<String, String>(asUser);
        update.put("id", "" + id);
        update.put("path", secondPath);
        // Pointing the analysis at the second path replaces largeThumb. Afterwards, downloading
        // the first image returns an error body instead of its bytes.
        env.post(LappApiEnum.QING_LAPP_UPDATE_URL, null, null, update);
        assertEquals(secondPath, lapp(user, "lappAnalysisMgr/get", "id", "" + id).getJSONObject("data").getString("largeThumb"));
        assertTrue(new String(env.getDownloadThumbnail(firstPath), StandardCharsets.UTF_8).contains("errorCode"));

        // An import that overwrites the analysis is rolled back: the old name and thumbnail come back.
        String third = env.postFile(LappApiEnum.QING_LAPP_UPLOAD_URL, new HashMap<String, String>(), new ByteArrayInputStream(first), "3.png");
        // An import with the same name in the same directory, with overwrite set, returns the
        // existing analysis id.
        String analysisId = importAnalysis(user, dir, "pictured", UUID.randomUUID().toString(), third);
        assertEquals(String.valueOf(id), analysisId);
        // Rollback must restore the thumbnail and the publish id the analysis had before the
        // import.
        env.post(LappApiEnum.QIMG_GET_LAPP_ROLL_BACK_URL, null, JSON.toJSONString(List.of(analysisId)), asUser);
        JSONObject restored = lapp(user, "lappAnalysisMgr/get", "id", "" + id).getJSONObject("data");
        assertEquals(secondPath, restored.getString("largeThumb"));
        assertEquals(publishId, restored.getString("publishId"));

        // A kept import drops the overwritten thumbnail.
        importAnalysis(user, dir, "pictured", UUID.randomUUID().toString(), third);
        // Deleting the overwritten large thumbnail removes the second image. The analysis keeps
        // the imported thumbnail, whose bytes equal the first payload.
        env.post(LappApiEnum.QIMG_GET_LAPP_DELETE_LARGE_THUMB_URL, null, JSON.toJSONString(List.of(analysisId)), asUser);
        assertTrue(new String(env.getDownloadThumbnail(secondPath), StandardCharsets.UTF_8).contains("errorCode"));
        assertArrayEquals(first, env.getDownloadThumbnail(lapp(user, "lappAnalysisMgr/get", "id", "" + id)
                .getJSONObject("data").getString("largeThumb")));
    }

    @Test
    void rolledBackImportGivesTheGrantsBack() throws Exception {
        String owner = newUser();
        String[] readers = { newUser(), newUser() };
        long dir = defaultDirectory(owner);
        // The first import grants both readers, and the second, with the same name and no readers,
        // overwrites it. Rollback must then restore the grants.
        String id = importAnalysis(owner, dir, "granted", UUID.randomUUID().toString(), null, readers);
        importAnalysis(owner, dir, "granted", UUID.randomUUID().toString(), null);
        lappBody(owner, "lappAnalysisMgr/rollBack", JSON.toJSONString(List.of(id)));
        for (String reader : readers) {
            // Each reader must see the analysis again as the first entry listed for the owner's
            // directory.
            assertEquals(id, lapp(reader, "lappAnalysisMgr/getAllAnalysisList", "directoryIds[]", "" + dir, "page", "0", "size", "10")
                    .getJSONObject("data").getJSONObject("page").getJSONArray("content").getJSONObject(0).getString("id"));
        }
    }

    @Test
    void cardsAndWebApiHandOutLinksAndOneTimeCodes() throws Exception {
        String user = newUser();
        String publishId = UUID.randomUUID().toString();
        long id = saveAnalysis(user, defaultDirectory(user), "card", publishId, null);
        // Marking the analysis as a favorite is expected to put it at the head of the card list.
        lapp(user, "lappAnalysisMgr/updateFavorite", "id", "" + id);
        JSONObject cards = lapp(user, "lappAnalysisMgr/getYZJCardList").getJSONObject("data");
        assertFalse(cards.getBooleanValue("cardExpired"));
        assertEquals(id, cards.getJSONArray("list").getJSONObject(0).getLongValue("id"));

        String url = lapp(user, "lappAnalysisMgr/getYZJCardUrl", "id", "" + id).getString("data");
        // The one-time code sits between "qingCode=" and the next "&".
        String code = url.substring(url.indexOf("qingCode=") + 9).split("&")[0];
        assertEquals(user, lapp(user, "webApi/getLappContext", "qingCode", code).getJSONObject("data").getString("lappUserId"));
        // Using the same code a second time returns no data, so each code works only once.
        assertNull(lapp(user, "webApi/getLappContext", "qingCode", code).get("data"));

        assertTrue(lapp(user, "webApi/getPublishUrl", "publishId", publishId).getJSONObject("data").getString("url").contains(publishId));
        // A different user asking for this publish id gets an errorCode.
        assertNotNull(lapp(newUser(), "webApi/getPublishUrl", "publishId", publishId).get("errorCode"));
        assertTrue(lapp(user, "webApi/getTimestamp").getJSONObject("data").getLongValue("time") > 0);
    }

    @Test
    void datacenterConfigAndBehaviourFollowTheUser() throws Exception {
        String user = newUser();
        String publishId = UUID.randomUUID().toString();
        long dir = defaultDirectory(user);
        saveAnalysis(user, dir, "history", publishId, null);
        String uuid = UUID.randomUUID().toString();
        String info = "{\"datacenterUUID\":\"" + uuid + "\",\"accountName\":\"ledger\",\"productType\":\"IERP\"}";
        // Links the analysis's publish id to the datacenter UUID, together with the given account
        // info.
        assertTrue(lapp(user, "lappDatacenter/syncDatacenterInfo", "datacenterInfo", info, "publishIds", JSON.toJSONString(List.of(publishId)))
                .getBooleanValue("data"));
        assertEquals("ledger", lapp(user, "lappDatacenter/getDatacenterInfo", "datacenterUUID", uuid).getJSONObject("data").getString("accountName"));
        JSONObject loaded = lapp(user, "lappDatacenter/loadDatacenterInfo").getJSONObject("data");
        assertEquals(uuid, loaded.getJSONObject("currentDatacenterBO").getString("datacenterUUID"));
        // Within the datacenter the user sees the synced directory's analyses.
        assertEquals(1, lapp(user, "lappAnalysisMgr/getLappAnalysisList", "directoryId", "" + dir, "page", "0", "size", "10",
                "showAll", "true", "datacenterUUID", uuid).getJSONObject("data").getJSONArray("content").size());
        assertEquals("history", lapp(user, "lappAnalysisMgr/getAllUserAnalysisList", "dataCenterUUID", uuid, "searchText", "Hist")
                .getJSONArray("data").getJSONObject(0).getString("name"));

        lapp(user, "config/updateAgreementStatus", "agreementStatus", "1");
        assertEquals("1", lapp(user, "config/getAgreementStatus").getString("data"));

        JSONObject behaviour = lapp(user, "behavior/getBehaviorContext").getJSONObject("data");
        assertEquals(user, behaviour.getJSONObject("message").getString("lappUserId"));
        // The behaviour url must point at the local test server host.
        assertTrue(behaviour.getString("url").startsWith("http://127.0.0.1"));
    }
}
