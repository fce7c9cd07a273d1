/*
 * Package-private card error codes, each an offset from one prefix: FOLDER_NOT_EMPTY is 2312000 +
 * 401 = 2312401, and the generic code is 2312999.
 */
package com.dornemex.abi.publish.target.card.exception;

class ErrorCode {
	
	private static final int PREFIX = 2312000;
	
	public static final int PUBLISH_CARD_MANAGE = PREFIX + 999;

	public static final int FOLDER_NOT_EMPTY = PREFIX + 401;
	public static final int FOLDER_NAME_DUPLICATE = PREFIX + 402;

	public static final int IMAGE_NOT_FOUND = PREFIX + 501;
	public static final int IMAGE_ACCESS = PREFIX + 502;
	public static final int IMAGE_UPLOAD = PREFIX + 503;

}
