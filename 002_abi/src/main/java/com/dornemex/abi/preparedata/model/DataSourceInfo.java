/*
 * Plain data holder for descriptive information about an extracted data source, filled and read
 * through getters and setters that do no validation.
 */
package com.dornemex.abi.preparedata.model;

import java.util.Map;

public class DataSourceInfo {
    /**
     * 抽取时间
     */
    private String extractDataTime;

    /**
     * 原始的人名
     */
    private String originalCreatorName;
    
    private String warning;
    
    /**
     * Stays false until setHasDirectModeTable is called.
     */
    private boolean hasDirectModeTable = false;
    
	/**
	 * Stored and returned as the same instance, so changes made through the caller's reference
	 * show up here.
	 */
	private Map<String, Integer> noAuthOperValueMap;
	
	private String spaceName;
	
	private String spaceCreatorName;

	public String getExtractDataTime(){
        return extractDataTime;
    }

    public void setExtractDataTime(String extractDataTime){
        this.extractDataTime = extractDataTime;
    }

    public String getOriginalCreatorName(){
        return originalCreatorName;
    }
    
    public void setHasDirectModeTable(boolean hasDirectModeTable){
        this.hasDirectModeTable = hasDirectModeTable;
    }
    
    /**
     * Boolean accessor named without a get or is prefix, so bean-style introspection will not
     * treat it as a property.
     */
    public boolean hasDirectModeTable(){
        return hasDirectModeTable;
    }

    public void setOriginalCreatorName(String originalCreatorName){
        this.originalCreatorName = originalCreatorName;
    }

    public String getWarning(){
        return warning;
    }

    public void setWarning(String warning){
        this.warning = warning;
    }

	public Map<String, Integer> getNoAuthOperValueMap() {
		return noAuthOperValueMap;
	}

	public void setNoAuthOperValueMap(Map<String, Integer> noAuthOperValueMap) {
		this.noAuthOperValueMap = noAuthOperValueMap;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public void setSpaceName(String spaceName) {
		this.spaceName = spaceName;
	}

	public String getSpaceCreatorName() {
		return spaceCreatorName;
	}

	public void setSpaceCreatorName(String spaceCreatorName) {
		this.spaceCreatorName = spaceCreatorName;
	}
}
