package com.dornemex.abi.lightapp.response;

/**
 * Controller方法的输出：ResponseUtil 写入的json字符串
 */
public class ResponseResult {

    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
