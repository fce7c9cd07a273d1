/*
 * Carries optional connect and read timeouts. Both are Integer so that "unset" (null) differs from
 * an explicit value.
 */
package com.dornemex.abi.ai.flowengine.nodes.httprequest;

/**
 * Timeouts in seconds; unset ones are null and take the defaults of HttpRequestNode.
 */
public class HttpRequestNodeTimeout {
    private Integer connect;
    private Integer read;

    /**
     * Jackson uses this constructor when reading config, which leaves both fields null until set.
     */
    public HttpRequestNodeTimeout() {
    }

    /**
     * HttpRequestNode.getTimeout uses this to build a copy with both fields filled.
     */
    public HttpRequestNodeTimeout(Integer connect, Integer read) {
        this.connect = connect;
        this.read = read;
    }

    public Integer getConnect() {
        return connect;
    }

    public void setConnect(Integer connect) {
        this.connect = connect;
    }

    public Integer getRead() {
        return read;
    }

    public void setRead(Integer read) {
        this.read = read;
    }
}
