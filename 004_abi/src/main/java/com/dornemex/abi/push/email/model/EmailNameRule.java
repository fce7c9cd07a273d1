/*
 * Describes one naming rule, which can be a fixed value, a date pattern or a running serial
 * number, and stores it as attributes of a NameRule XML element. toXml and fromXml mirror each
 * other. Name and type are written unconditionally, and the optional fields are written only when
 * non-null. On read, the three serial fields keep their current values when their attributes are
 * absent. nameRule2Bytes turns a rule into XML bytes, and bytes2NameRule reverses that, turning
 * any read failure into a SQLException.
 */
package com.dornemex.abi.push.email.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

public class EmailNameRule {

    private String name;
    private NameRuleType type;
    private String dateFormat;
    private Long serialStartValue;
    private Long serialStepSize;
    /**
     * Because this starts at 0 rather than null, toXml writes serialNum="0" for a fresh rule, and
     * fromXml keeps 0 when the attribute is missing.
     */
    private Long serialNum = 0L;// 自增的流水

    /**
     * 名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 命名规则类型
     */
    public NameRuleType getType() {
        return type;
    }

    public void setType(NameRuleType type) {
        this.type = type;
    }

    /**
     * 日期格式
     */
    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * 命名后缀流水开始数
     */
    public Long getSerialStartValue() {
        return serialStartValue;
    }

    public void setSerialStartValue(Long serialStartValue) {
        this.serialStartValue = serialStartValue;
    }

    /**
     * 命名后缀流水步长
     */
    public Long getSerialStepSize() {
        return serialStepSize;
    }

    public void setSerialStepSize(Long serialStepSize) {
        this.serialStepSize = serialStepSize;
    }

    public Long getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(Long serialNum) {
        this.serialNum = serialNum;
    }

    public void toXml(IXmlElement node) {
        node.setAttribute("name", this.name);
        // The type is written as its constant name, so date becomes "date", which fromXml reads
        // back through valueOf.
        node.setAttribute("type", this.type.toPersistence());

        if (this.dateFormat != null)
            node.setAttribute("dateFormat", this.dateFormat);

        if (this.serialStartValue != null)
            node.setAttribute("serialStartValue", Long.toString(this.serialStartValue));

        if (this.serialStepSize != null)
            node.setAttribute("serialStepSize", Long.toString(this.serialStepSize));

        if (this.serialNum != null)
            node.setAttribute("serialNum", Long.toString(this.serialNum));
    }

    public void fromXml(IXmlElement node) {
        this.name = node.getAttribute("name");

        String type = node.getAttribute("type");
        // An unknown type string makes valueOf throw IllegalArgumentException. When the call comes
        // through bytes2NameRule, that surfaces as a SQLException.
        this.type = type == null ? null : NameRuleType.fromPersistence(type);

        this.dateFormat = node.getAttribute("dateFormat");

        String serialStartValue = node.getAttribute("serialStartValue");
        // The attribute must be plain decimal text: "10" gives 10L, while "1.5" throws
        // NumberFormatException.
        if (serialStartValue != null) this.serialStartValue = Long.parseLong(serialStartValue);

        String serialStepSize = node.getAttribute("serialStepSize");
        if (serialStepSize != null) this.serialStepSize = Long.parseLong(serialStepSize);

        String serialNum = node.getAttribute("serialNum");
        if (serialNum != null) this.serialNum = Long.parseLong(serialNum);
    }

    public static byte[] nameRule2Bytes(EmailNameRule nameRule) throws IOException {
        // A null rule yields null bytes rather than an empty NameRule document.
        if (nameRule == null)
            return null;

        /* save NameRule as XML format */
        IXmlElement xml = XmlUtil.createNode("NameRule");
        nameRule.toXml(xml);
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            XmlUtil.save(xml, outputStream);
            // The bytes are taken inside the try block, before try-with-resources closes the
            // stream.
            return outputStream.toByteArray();
        }
    }

    public static EmailNameRule bytes2NameRule(byte[] nameRuleBytes) throws SQLException {
        EmailNameRule nameRule = new EmailNameRule();
        // The input bytes are copied into a buffer only so that its size can be checked. An empty
        // array returns a fresh rule with default fields, where serialNum is 0. A null array makes
        // write throw NullPointerException, which ends up as a SQLException.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            outputStream.write(nameRuleBytes);
            if (outputStream.size() > 0) {
                try (ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray())) {
                    IXmlElement nodeNameRule = XmlUtil.loadRootElement(inputStream);
                    nameRule.fromXml(nodeNameRule);
                }
            }
        } catch (Exception e) {
            // Every failure, including XML parse errors and bad numbers, is rethrown as a
            // SQLException with the original cause attached.
            throw new SQLException(e);
        }
        return nameRule;
    }

    /**
     * Constants are persisted by their exact names, so renaming one makes stored rules with the
     * old name fail in fromPersistence.
     */
    public enum NameRuleType {
        fixed, // 固定值
        date, // 日期
        serialNum; // 流水号

        public String toPersistence() {
            return name();
        }

        public static NameRuleType fromPersistence(String name) {
            return valueOf(name);
        }
    }

}
