/*
 * Builds an HTTP Digest Authorization header value in two steps. First an unauthenticated GET to
 * the URL reads the WWW-Authenticate challenge; then the MD5 response is computed from user name,
 * password, realm, nonce and request path. The GET method and the path are built into the digest,
 * so the header fits only a later GET to the same URL. Every call opens a fresh connection for the
 * challenge and produces a new client nonce.
 */
package com.dornemex.abi.data.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * HTTP 摘要认证（RFC 2617）：先向地址发一次请求取得服务端的质询，再按用户名、密码算出 Authorization 头
 */
public final class DigestUtil {

    /**
     * Matches key=value pairs where the value is either quoted (group 3, without the quotes) or a
     * bare token up to a comma or whitespace (group 4).
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))");

    private static final int TIMEOUT_MILLIS = 10000;

    private DigestUtil() {
    }

    public static String getRequestHeads(String userName, String password, String reqUrl) throws IOException {
        URL url = new URL(reqUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        String challenge;
        try {
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod("GET");
            // Reading the response code sends the request; only the challenge header is kept and
            // the body is ignored.
            conn.getResponseCode();
            challenge = conn.getHeaderField("WWW-Authenticate");
        } finally {
            conn.disconnect();
        }
        // Checks the "Digest" scheme name without regard to case; a missing challenge or another
        // scheme ends in IOException.
        if (challenge == null || !challenge.regionMatches(true, 0, "Digest", 0, 6)) {
            throw new IOException("server did not send a digest challenge: " + reqUrl);
        }
        Map<String, String> params = new HashMap<>(8);
        // The six characters of the scheme name are cut off, and keys are lower-cased so lookups
        // below ignore how the server cased them.
        Matcher m = PARAM.matcher(challenge.substring(6));
        while (m.find()) {
            params.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(4));
        }
        String realm = params.getOrDefault("realm", "");
        String nonce = params.getOrDefault("nonce", "");
        String qop = params.get("qop");
        // getFile keeps the query string, so the digested uri covers path and query; an empty path
        // becomes "/".
        String uri = url.getFile().isEmpty() ? "/" : url.getFile();
        String ha1 = DigestUtils.md5Hex(userName + ":" + realm + ":" + password);
        String ha2 = DigestUtils.md5Hex("GET:" + uri);
        StringBuilder header = new StringBuilder("Digest username=\"").append(userName)
                .append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append('"');
        String response;
        // Any qop containing "auth" is answered as plain auth, with a random cnonce and the first
        // nonce count; without qop the older ha1:nonce:ha2 formula is used.
        if (qop != null && qop.contains("auth")) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            String cnonce = DigestUtils.md5Hex(random);
            String nc = "00000001";
            response = DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        } else {
            response = DigestUtils.md5Hex((ha1 + ":" + nonce + ":" + ha2).getBytes(StandardCharsets.UTF_8));
        }
        header.append(", response=\"").append(response).append('"');
        // The opaque value is sent back unchanged, only when the server supplied one.
        if (params.containsKey("opaque")) {
            header.append(", opaque=\"").append(params.get("opaque")).append('"');
        }
        return header.toString();
    }
}
