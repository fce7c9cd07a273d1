// Stand-in for the host platform's URL service (kd.bos.url): this server's own URL, from the
// setting that the start puts in the system properties.
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("abi.server.url", "http://127.0.0.1:" + System.getProperty("abi.http.port", "8080"));
    }

    /**
     * One server serves every tenant here, so the tenant code doesn't change the URL.
     */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }
}
