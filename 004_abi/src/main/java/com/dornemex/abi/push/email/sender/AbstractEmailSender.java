/*
 * Shared base for the SMTP and Exchange senders: it holds the recipient delimiter pattern and
 * builds the HTML body both send paths use, with the caller's text above a single link button.
 */
package com.dornemex.abi.push.email.sender;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.push.email.model.SendEmailBO;

public abstract class AbstractEmailSender implements IEmailSender {
    /**
     * Splits on ASCII or full-width semicolons and commas, so "a@x;b@y，c@z" yields three entries;
     * pieces are not trimmed.
     */
    protected static final String RECEIVERS_SPLIT = "\\;|\\,|\uff1b|\uff0c";

    protected String getBodyHtmlContent(SendEmailBO sendEmail, String appId) {
        // 轻报表与轻分析使用不同的跳转按钮文字
        String enterQingApp="";
        // Only "qing_rpt" picks the report label; any other appId, null included, gets the
        // analysis label.
        if("qing_rpt".equals(appId)){
            enterQingApp = Messages.getMLS("enterQingRpt", "进入轻报表查看", Messages.ProjectName.ABI_BIZ_COMMON)    ;
        }else{
            enterQingApp = Messages.getMLS("enterQingAnalysis", "进入轻分析查看", Messages.ProjectName.ABI_BIZ_COMMON)    ;
        }
        StringBuilder sb=new StringBuilder();
        // The content sits inside <pre> so its line breaks survive, and the button opens the
        // runtime URL in a new tab.
        sb.append("<html>")
        .append("<body>")
        .append("<div style='font-family:Microsoft YaHei;width:100%; max-width:800px; display:inline-block; padding:10px; font-size:14px; text-decoration:none; '>")
        .append("<pre>").append(sendEmail.getContent()).append("</pre>")
        .append("<div style='padding-top:15px'>")
        .append("<a style='background:#5582f3; border-radius:14px; padding: 6px 12px;color:#fff;text-decoration:none;font-size:12px;' href='").append(sendEmail.getRuntimeUrl()).append("' rel='noopener' target='_blank'>")
        .append(enterQingApp)
        .append("</a>")
        .append("</div>")
        .append("</div>")
        .append("</body>")
        .append("</html>");

        return sb.toString();
    }
}
