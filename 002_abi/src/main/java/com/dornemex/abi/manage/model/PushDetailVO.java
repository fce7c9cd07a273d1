/*
 * Holds one push entry's name, naming rule, target code and schedule as plain fields with matching
 * accessors. No value is checked or derived here.
 */
package com.dornemex.abi.manage.model;

public class PushDetailVO {
    private String name;
    private String nameRule;
    /**
     * An int, so it reads as 0 when never set; the class gives no meaning to any particular value.
     */
    private int target;
    /**
     * Kept as an unparsed string; nothing here checks its format.
     */
    private String pushSchedule;//发布日程
    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public String getNameRule() {
        return nameRule;
    }
    public void setNameRule(String nameRule) {
        this.nameRule = nameRule;
    }
    public void setPushSchedule(String pushSchedule) {
        this.pushSchedule = pushSchedule;
    }
    public String getPushSchedule() {
        return pushSchedule;
    }
    public void setTarget(int target) {
        this.target = target;
    }
    public int getTarget() {
        return target;
    }


}
