/*
 * Holds a single value as a type tag plus its text form, and turns that text into a typed Java
 * object on demand. It reads and writes the value as an XML Item element with a dataType attribute
 * and CDATA content. The parsed object is cached after the first conversion that yields a non-null
 * result.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * 可执行值
 */
public class ExecutableValue {

    /**
     * 执行值类别：
     * - Null, Subtotal, Str, Int, Num, Date
     */
    public static enum DataType {
        Null, Subtotal, Str, Int, Num, Date;

        public String toPersistance() {
            return this.name();
        }

        /**
         * Enum.valueOf is case-sensitive and throws on null, so both "str" and a missing name end
         * up as PersistentModelParseException.
         */
        public static DataType fromPersistance(String name) throws PersistentModelParseException {
            try {
                return DataType.valueOf(name);
            } catch (Exception ex) {
                throw new PersistentModelParseException("Unknown ExecutableValue.DataType: " + name);
            }
        }
    }

    /**
     * 字段对应的数据类型
     */
    private DataType dataType;

    /**
     * value
     * Null为空
     * Str为字符串
     * Int为整数
     * Num为十进制数
     * Date为毫秒数（从历元(January 1, 1970, 0:00:00 GMT)开始算）
     */
    private String value;

    /**
     * 缓存的原始值
     */
    private transient Object _value;

    public ExecutableValue() {
    }

    public ExecutableValue(DataType dataType) {
        this.dataType = dataType;
    }

    public ExecutableValue(DataType dataType, String value) {
        this.dataType = dataType;
        this.value = value;
    }

    /**
     * 根据类别和值返回类型化的原始值：
     * - Subtotal 返回的是"com.dornemex.abi.All"
     * - Date 返回 Calendar
     *
     * @return 类型化的原始值
     */
    public Object getOriginalValue() {
        // The cache test is on the result, so Null, and Str with null text, are recomputed on
        // every call while the other types parse once. A parse failure, such as Integer.parseInt
        // on "1.5", throws NumberFormatException and leaves the cache empty.
        if (_value == null) {
            switch (dataType) {
                case Str:
                    _value = this.value;
                    break;
                case Int:
                    _value = Integer.parseInt(this.value);
                    break;
                case Num:
                    // BigDecimal keeps the scale of the text, so "12.50" and "12.5" give values
                    // that differ under equals.
                    _value = new BigDecimal(this.value);
                    break;
                case Date:
                    // The text is read as milliseconds since the epoch, so "86400000" is one day
                    // after it; the Calendar's time zone comes from CalendarUtil.create.
                    long ms = Long.parseLong(this.value);
                    Calendar c = CalendarUtil.create();
                    c.setTimeInMillis(ms);
                    _value = c;
                    break;
                case Subtotal:
                    // Subtotal ignores the stored text and always yields the same fixed marker
                    // string.
                    _value = "com.dornemex.abi.All";
                    break;
                case Null:
                    _value = null;
                    break;
                default:
                    throw new RuntimeException("Modify here.");
            }
        }
        return _value;
    }

    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("Item");
        // The tag is written by its enum name, which fromPersistance reads back with valueOf.
        XmlUtil.writeAttrNotNull(node, "dataType", this.dataType.toPersistance());
        XmlUtil.addCdata(node, this.value);
        return node;
    }

    public void fromXml(IXmlElement node) throws PersistentModelParseException {
        String dt;
        try {
            dt = XmlUtil.readAttrNotNull(node, "dataType");
        } catch (XmlUtil.NullException ex) {
            throw new PersistentModelParseException(ex);
        }
        // The tag is converted before either field is assigned, so an unknown tag fails without
        // changing dataType or value.
        this.dataType = DataType.fromPersistance(dt);
        this.value = XmlUtil.getCdata(node);
    }
}
