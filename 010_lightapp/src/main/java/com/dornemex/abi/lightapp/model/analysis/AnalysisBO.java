/*
 * Extends the analysis record with the earliest time the user was granted permission on it, and
 * fills every field, its own and inherited, from one positional query row.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.util.LogUtil;

import java.util.Date;

/**
 * 分析对象，附带用户权限的创建时间
 */
public class AnalysisBO extends AnalysisDO{

    /**
     * 用户具有分析的分析权限最早的创建时间
     */
    private Date permissionCreateTime;


    /**
     * @return the permissionCreateTime
     */
    public Date getPermissionCreateTime() {
        return permissionCreateTime;
    }

    /**
     * @param permissionCreateTime the permissionCreateTime to set
     */
    public void setPermissionCreateTime(Date permissionCreateTime) {
        this.permissionCreateTime = permissionCreateTime;
    }


    /**
     * Reads a 22-column row in fixed order: id, create and update times, directory id, creator,
     * product type, name, schema, qs, publish, layout, description, url, thumbnail, demo, deleted,
     * view type, union id, landscape, bottom annotation, display style, permission time;
     * reordering the query's columns breaks this.
     */
    public void parseObject(Object[] array) {
        int i = 0;
        this.setId(Long.parseLong(getStringValue(array[i++])));
        this.setCreateTime((Date)array[i++]);
        this.setUpdateTime((Date)array[i++]);
        this.setDirectoryId(Long.parseLong(getStringValue(array[i++])));
        this.setCreatorName(getStringValue(array[i++]));
        try{
        	// The index is advanced before fromPersistance runs, so an unknown product name only
        	// leaves productType unset and later columns stay aligned.
        	this.setProductType(ProductType.fromPersistance(getStringValue(array[i++])));
        }catch(PersistentModelParseException e){
        	LogUtil.error(e.getMessage(),e);
        }
        this.setName(getStringValue(array[i++]));
        this.setSchemaId(getStringValue(array[i++]));
        this.setQsId(getStringValue(array[i++]));
        this.setPublishId(getStringValue(array[i++]));
        this.setLayoutType(getStringValue(array[i++]));
        this.setDescription(getStringValue(array[i++]));
        this.setUrl(getStringValue(array[i++]));
        this.setLargeThumb(getStringValue(array[i++]));
        // Boolean.parseBoolean yields false for null or for anything but "true", ignoring case.
        this.setDemo(Boolean.parseBoolean(getStringValue(array[i++])));
        this.setDeleted(Boolean.parseBoolean(getStringValue(array[i++])));
        this.setViewType(ViewTypeEnum.fromPersistance(getStringValue(array[i++])));
        this.setUnionId(getStringValue(array[i++]));
        this.setLandscape(Boolean.parseBoolean(getStringValue(array[i++])));
        this.setBottomAnnotation(getStringValue(array[i++]));
        this.setDisplayStyle(DisplayStyleEnum.fromPersistance(getStringValue(array[i++])));
        this.setPermissionCreateTime((Date)array[i++]);
    }
    
    /**
     * Turns a column value into its toString form and passes null through, so the parsers above
     * receive null.
     */
    private String getStringValue(Object object){
        if(object != null)
            return object.toString();
        else
            return null;
    }

}
