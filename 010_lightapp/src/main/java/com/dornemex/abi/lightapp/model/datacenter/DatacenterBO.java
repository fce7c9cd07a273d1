/*
 * Datacenter record extended with its last-used time and a user-datacenter relation id, filled
 * from a positional row array by parseObject. The array order is fixed: id, create time, update
 * time, product type, UUID, account name, last used time, relation id.
 */
package com.dornemex.abi.lightapp.model.datacenter;

import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.lightapp.model.analysis.ProductType;
import com.dornemex.abi.util.LogUtil;

import java.util.Date;

public class DatacenterBO extends DatacenterDO {

    /**
     * 最新一次被分析的时间
     */
    private Date lastUsedTime;


    /**
     * 映射关系ID
     */
    private long   userDatacenterRelationId;

    public Date getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(Date lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public long getUserDatacenterRelationId() {
        return userDatacenterRelationId;
    }

    public void setUserDatacenterRelationId(long userDatacenterRelationId) {
        this.userDatacenterRelationId = userDatacenterRelationId;
    }

    @Override
    public void parseObject(Object[] array) {
        // The index advances after every read, so moving one setter call shifts all later columns.
        int i = 0;
        // Going through toString accepts any numeric column type, but a null cell reaches
        // Long.parseLong and throws NumberFormatException.
        setId(Long.parseLong(getStringValue(array[i++])));
        setCreateTime((Date)(array)[i++]);
        setUpdateTime((Date)(array)[i++]);
        try {
            // If the product type code fails to parse, the error is logged and productType stays
            // unset. The index has already advanced, so the later columns still line up.
            setProductType(ProductType.fromPersistance(getStringValue(array[i++])));
        } catch (PersistentModelParseException e) {
            LogUtil.error(e.getMessage(), e);
        }
        setDatacenterUUID(getStringValue(array[i++]));
        setAccountName(getStringValue(array[i++]));
        setLastUsedTime((Date)(array)[i++]);
        setUserDatacenterRelationId(Long.parseLong(getStringValue(array[i++])));
    }

    /**
     * Returns null for a null cell instead of the text "null".
     */
    private String getStringValue(Object object){
        if(object != null){
            return object.toString();
        }
        return null;
    }

}
