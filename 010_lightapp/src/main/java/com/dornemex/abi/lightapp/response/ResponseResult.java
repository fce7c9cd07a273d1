/*
 * Holds one controller response, either a JSON string or raw bytes, through plain getters and
 * setters with no logic of its own.
 */
package com.dornemex.abi.lightapp.response;

/**
 * Controller方法的输出：ResponseUtil 写入的json字符串
 */
public class ResponseResult {

    private String result;

    /**
     * 二进制的输出（如图片下载），有值时代替json输出
     */
    private byte[] content;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
