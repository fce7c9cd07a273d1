package com.dornemex.abi.response;

/**
 * Success payload; data can be any object, including null.
 */
public class ResponseSuccessWrap extends AbstractResponseWrap {

	private static final long serialVersionUID = 1L;
	private Object data;// 返回数据

	public ResponseSuccessWrap(Object data) {
		setData(data);
	}

	/**
	 * Final, so the constructor's call cannot dispatch to a subclass override.
	 */
	public final void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	/**
	 * The success answer around data that is already JSON text, as output(new
	 * ResponseSuccessWrap(data)) writes it.
	 */
	public static String wrapJsonString(String json) {
		return "{\"data\":" + json + "}";
	}
}
