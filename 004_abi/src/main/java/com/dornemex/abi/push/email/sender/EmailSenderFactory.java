/*
 * Maps each send type to one shared sender instance built when the class loads; getInstance
 * returns null for a type not registered here.
 */
package com.dornemex.abi.push.email.sender;

import com.dornemex.abi.push.email.model.EmailSendTypeEnum;

import java.util.HashMap;
import java.util.Map;

public class EmailSenderFactory {

    private static Map<EmailSendTypeEnum, IEmailSender> map = new HashMap<EmailSendTypeEnum, IEmailSender>(2);

    static {
        map.put(EmailSendTypeEnum.smtp, new EmailSmtpSender());
        map.put(EmailSendTypeEnum.exchange, new EmailExchangeSender());
    }

    public static IEmailSender getInstance(EmailSendTypeEnum sendType) {
        return map.get(sendType);
    }

}
