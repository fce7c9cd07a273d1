/*
 * Holds a date bound that is either a fixed millisecond instant or a relative offset, meaning a
 * period name plus a count from now, and moves it between JSON, XML attributes and a resolved
 * dateMs. The JSON and XML readers and writers share one convention: only FIXED writes a type key,
 * and a missing or unknown type reads back as RELATIVE, so relative values round-trip without it.
 * resolve turns a relative value into dateMs through UiAlignedRelativeDateResolver and trims fixed
 * values to midnight; dateMs is read after it runs.
 */
package com.dornemex.abi.core.model.analysis.common.filter.model;

import com.google.gson.JsonObject;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.util.LogUtil;

/**
 * 相对日期模型。
 * 
 * <p>支持两种类型：
 * <ul>
 *   <li>{@link Type#RELATIVE} - 相对日期：基于period和fromNowOn动态计算</li>
 *   <li>{@link Type#FIXED} - 固定日期：直接使用毫秒时间戳</li>
 * </ul>
 */
public class RelativeDateModel {

    /**
     * May be null, for instance after ofRelative or the no-arg constructor; getType then reports
     * RELATIVE, and every branch here reads it through getType or a freshly parsed value.
     */
    private Type type;

    /**
     * Set for FIXED values, and for RELATIVE values only after a successful resolve; once resolve
     * has run it holds a midnight instant.
     */
    private Long dateMs;
    private String period;
    /**
     * Offset counted in units of period: 0 is the current period, negative values are past and
     * positive values are future.
     */
    private Integer fromNowOn;

    public static RelativeDateModel ofFixed(Long dateMs) {
        RelativeDateModel model = new RelativeDateModel();
        model.type = Type.FIXED;
        model.dateMs = dateMs;
        return model;
    }
    
    /**
     * Leaves type null instead of setting RELATIVE; getType still yields RELATIVE, and dateMs
     * stays null until resolve is called.
     */
    public static RelativeDateModel ofRelative(String period, Integer fromNowOn) {
        RelativeDateModel model = new RelativeDateModel();
        model.period = period;
        model.fromNowOn = fromNowOn;
        return model;
    }


    public RelativeDateModel() {}

    /**
     * Field-by-field copy; every field is an immutable wrapper, a String or an enum, so the copy
     * shares nothing mutable with other.
     */
    public RelativeDateModel(RelativeDateModel other) {
        this.type = other.type;
        this.dateMs = other.dateMs;
        this.period = other.period;
        this.fromNowOn = other.fromNowOn;
    }
    
    /**
     * 从JsonObject解析。
     */
    public static RelativeDateModel fromJsonObject(JsonObject jo) {
        if (jo == null) {
            return null;
        }
        
        RelativeDateModel model = new RelativeDateModel();
        
        // A missing key and an explicit JSON null are treated alike; both give a null string,
        // which Type.fromString turns into RELATIVE.
        String typeVal = jo.has("type") && !jo.get("type").isJsonNull() 
            ? jo.get("type").getAsString() : null;
        model.type = Type.fromString(typeVal);
        
        // Only the fields of the chosen type are read, so a FIXED object carrying period keys, or
        // a relative one carrying dateMs, drops the extra keys.
        if (model.type == Type.FIXED) {
            if (jo.has("dateMs") && !jo.get("dateMs").isJsonNull()) {
                model.dateMs = jo.get("dateMs").getAsLong();
            }
        } else {
            if (jo.has("period") && !jo.get("period").isJsonNull()) {
                model.period = jo.get("period").getAsString();
            }
            if (jo.has("fromNowOn") && !jo.get("fromNowOn").isJsonNull()) {
                model.fromNowOn = jo.get("fromNowOn").getAsInt();
            }
        }
        
        return model;
    }

    public Type getType() {
        return type != null ? type : Type.RELATIVE;
    }
    
    public void setType(Type type) {
        this.type = type;
    }
    
    public Long getDateMs() {
        return dateMs;
    }
    
    public void setDateMs(Long dateMs) {
        this.dateMs = dateMs;
    }
    
    public String getPeriod() {
        return period;
    }
    
    public void setPeriod(String period) {
        this.period = period;
    }
    
    public Integer getFromNowOn() {
        return fromNowOn;
    }
    
    public void setFromNowOn(Integer fromNowOn) {
        this.fromNowOn = fromNowOn;
    }



    /**
     * 写入XML。
     */
    public void toXmlImpl(IXmlElement node) {
        // Relative values carry no type attribute at all; fromXmlImpl reads its absence as
        // RELATIVE, which matches the JSON form.
        if (getType() == Type.FIXED) {
            XmlUtil.writeAttrWhenExist(node, "type", Type.FIXED.name());
            XmlUtil.writeAttrLongWhenExist(node, "dateMs", dateMs);
        } else {
            XmlUtil.writeAttrWhenExist(node, "period", period);
            XmlUtil.writeAttrIntWhenExist(node, "fromNowOn", fromNowOn);
        }
    }
    
    /**
     * 从XML解析。
     */
    public void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        // Type parsing is case-insensitive, so type="fixed" is accepted too; any other value, or
        // none, selects the relative branch. Fields of the other type are left as they were on
        // this instance, not cleared.
        String typeAttr = XmlUtil.readAttrWhenExist(node, "type");
        this.type = Type.fromString(typeAttr);
        
        if (this.type == Type.FIXED) {
            this.dateMs = XmlUtil.readAttrLongWhenExist(node, "dateMs");
        } else {
            this.period = XmlUtil.readAttrWhenExist(node, "period");
            this.fromNowOn = XmlUtil.readAttrIntWhenExist(node, "fromNowOn");
        }
    }
    
    /**
     * 转换为JsonObject。
     */
    public JsonObject toJsonObject() {
        JsonObject jo = new JsonObject();
        // Null fields are skipped instead of being written as JSON null; fromJsonObject treats
        // absent and null the same, so either form reads back identically.
        if (getType() == Type.FIXED) {
            jo.addProperty("type", Type.FIXED.name());
            if (dateMs != null) {
                jo.addProperty("dateMs", dateMs);
            }
        } else {
            if (period != null) {
                jo.addProperty("period", period);
            }
            if (fromNowOn != null) {
                jo.addProperty("fromNowOn", fromNowOn);
            }
        }
        return jo;
    }



    /**
     * 解析相对日期为具体毫秒时间。
     *
     * @param isStart 是否为范围的起点（true=起点，false=终点）
     */
    public void resolve(boolean isStart) {
        // Passing no field part makes the resolver offset the full date and trim it to the day.
        resolve(isStart, null);
    }

    /**
     * 解析相对日期为具体毫秒时间。
     * <p>使用 UI 对齐的解析策略（支持纯日/纯月/纯季）。
     *
     * @param isStart 是否为范围的起点（true=起点，false=终点）
     * @param fieldPartValue 字段分段值，可为null（DATE_DAY、DATE_MONTH、DATE_QUARTER 走纯日/月/季循环）
     */
    public void resolve(boolean isStart, PartValue fieldPartValue) {
        // Fixed values are only normalised: a dateMs of 15:42 on some day becomes 00:00:00.000 of
        // that day, and a null dateMs stays null.
        if (Type.RELATIVE != getType()) {
            // 固定日期：确保精确到天（00:00:00.000）
            if (dateMs != null) {
                dateMs = UiAlignedRelativeDateResolver.truncateToDay(dateMs);
            }
            return;
        }
        
        // 相对日期：解析period和fromNowOn
        if (period == null || fromNowOn == null) {
            // With either part missing there is nothing to offset, so dateMs keeps whatever value
            // it had, possibly null.
            return; // 缺少必要信息，保持现状
        }
        
        try {
            long resolved = UiAlignedRelativeDateResolver.resolveToMillis(period, fromNowOn, isStart, fieldPartValue);
            // A negative result is discarded and the previous dateMs is kept, so only instants at
            // or after the epoch are stored here.
            if (resolved >= 0) {
                this.dateMs = resolved;
            }
        } catch (Exception e) {
            // Any failure from the resolver, such as a period that applyOffset rejects, is logged
            // with the period and swallowed, and dateMs is unchanged.
            LogUtil.error("RelativeDateModel: 解析相对日期失败, period=" + period);
        }
    }
    
    /**
     * 日期类型。
     */
    public enum Type {
        RELATIVE,   // 相对日期
        FIXED;      // 固定日期
        
        /**
         * Case-insensitive match on the constant name; null or unmatched text yields RELATIVE, so
         * parsing never fails.
         */
        public static Type fromString(String value) {
            if (value != null) {
                for (Type t : values()) {
                    if (t.name().equalsIgnoreCase(value)) {
                        return t;
                    }
                }
            }
            return RELATIVE; // 默认为相对日期
        }
    }
}
