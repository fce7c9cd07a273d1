/*
 * Holds a location made of a namespace, four level names and an item name. The level fields are
 * read and written through getCenterNameN and setCenterNameN accessors. The namespace is stored
 * with one wrapping character at each end, and getNameSpace strips those characters.
 */
package com.dornemex.abi.publish.target.analysiscenter.model;

public class QingCenterPathModel {

    private String nameSpace;
    private String levelName1;
    private String levelName2;
    private String levelName3;
    private String levelName4;
    private String name;

    public String getNameSpace() {
        // Drops the first and last character, so "[abc]" gives "abc". A stored value of length 0
        // or 1 makes substring throw StringIndexOutOfBoundsException.
        return nameSpace != null ? nameSpace.substring(1, nameSpace.length()-1) : null;
    }
    
    /**
     * Returns the namespace as stored, with its wrapping characters.
     */
    public String getNameSpaceWithSign() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getCenterName1() {
        return levelName1;
    }

    public void setCenterName1(String levelName1) {
        this.levelName1 = levelName1;
    }

    public String getCenterName2() {
        return levelName2;
    }

    public void setCenterName2(String levelName2) {
        this.levelName2 = levelName2;
    }

    public String getCenterName3() {
        return levelName3;
    }

    public void setCenterName3(String levelName3) {
        this.levelName3 = levelName3;
    }

    public String getCenterName4() {
        return levelName4;
    }

    public void setCenterName4(String levelName4) {
        this.levelName4 = levelName4;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
