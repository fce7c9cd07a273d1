/*
 * Lists the two delivery methods, stored by constant name. Values that StringUtils.isEmpty reports
 * as empty default to smtp. Any other value must match a constant exactly, or valueOf throws.
 */
package com.dornemex.abi.push.email.model;

import com.dornemex.abi.util.StringUtils;

/**
 * 邮箱发送方式，分为：SMTP、Exchange两种方式
 *
 */
public enum EmailSendTypeEnum {
	smtp,exchange;
	

	public String toPersistence() {
		return name();
	}

	public static EmailSendTypeEnum fromPersistence(String name) {
		if(StringUtils.isEmpty(name)) {
			return smtp;
		}
		return valueOf(name);
	}
}
