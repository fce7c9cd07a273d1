/*
 * Holds where a thumbnail sits for one analysis and publish: a rectangle given by top, left, width
 * and height, plus a scroll offset. It is a plain mutable bean with no logic. Every int field is 0
 * and both ids are null until they are set.
 */
package com.dornemex.abi.publish.lapp.model;

public class DefaultThumbnailInfo
{
    private String analysisId;
    private String publishId;

    /**
     * The four aperture values describe one rectangle, but nothing here checks that width and
     * height are positive or that the rectangle fits inside anything.
     */
    private int apertureTop;
    private int apertureLeft;
    private int apertureWidth;
    private int apertureHeight;

    /**
     * The scroll offset is stored apart from the aperture, so setting one pair leaves the other at
     * 0 unless it is set too.
     */
    private int scrollTop;
    private int scrollLeft;

    public String getAnalysisId()
    {
        return analysisId;
    }

    public void setAnalysisId(String analysisId)
    {
        this.analysisId = analysisId;
    }

    public String getPublishId()
    {
        return publishId;
    }

    public void setPublishId(String publishId)
    {
        this.publishId = publishId;
    }

    public int getApertureTop()
    {
        return apertureTop;
    }

    public void setApertureTop(int apertureTop)
    {
        this.apertureTop = apertureTop;
    }

    public int getApertureLeft()
    {
        return apertureLeft;
    }

    public void setApertureLeft(int apertureLeft)
    {
        this.apertureLeft = apertureLeft;
    }

    public int getApertureWidth()
    {
        return apertureWidth;
    }

    public void setApertureWidth(int apertureWidth)
    {
        this.apertureWidth = apertureWidth;
    }

    public int getApertureHeight()
    {
        return apertureHeight;
    }

    public void setApertureHeight(int apertureHeight)
    {
        this.apertureHeight = apertureHeight;
    }

    public int getScrollTop()
    {
        return scrollTop;
    }

    public void setScrollTop(int scrollTop)
    {
        this.scrollTop = scrollTop;
    }

    public int getScrollLeft()
    {
        return scrollLeft;
    }

    public void setScrollLeft(int scrollLeft)
    {
        this.scrollLeft = scrollLeft;
    }

}
