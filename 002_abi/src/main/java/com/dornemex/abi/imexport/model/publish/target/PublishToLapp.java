/*
 * Carries the settings for a Lapp publish target: description, path segments, layout, landscape
 * flag, bottom annotation, display style, app type, thumbnail file and thumbnail position data. It
 * serializes them to XML, reads them back, and packs the thumbnail's ModelBook into a zip. toXml
 * extends the element built by PublishTarget, and lappFrmoXml restores the fields from that
 * element's Target child after the base fields. exportLappThumbnailFile writes the schema named by
 * the same schemaId that getSchemaFileName uses.
 */
package com.dornemex.abi.imexport.model.publish.target;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.publish.lapp.model.DefaultThumbnailInfo;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PublishToLapp extends PublishTarget {
    /**
     * Path segments, stored as a JSON array in the FullPathName element; the list starts empty, so
     * toXml skips that element until segments are added or the list is replaced.
     */
    private List<String> fullPathName = new ArrayList<String>(4);
    private String desc;
    private String layout_type;
    private String landscape;
    private String bottomAnnotation;
    private String displayStyle;
    /**
     * Bare thumbnail name without an extension; the getter adds ".png", but the XML file attribute
     * stores the bare value.
     */
    private String tempThumbnailFile;
    private String themeType;
    private String themeName;
    private String appType;
    /**
     * Declared as DefaultThumbnailInfo, but only a ThumbnailInfo instance carries the schemaId,
     * schedule and ModelBook used by getSchemaFileName and exportLappThumbnailFile.
     */
    private DefaultThumbnailInfo thumbnailInfo;

    public DefaultThumbnailInfo getThumbnailInfo() {
        return thumbnailInfo;
    }

    public void setThumbnailInfo(DefaultThumbnailInfo thumbnailInfo) {
        this.thumbnailInfo = thumbnailInfo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLayout_type() {
        return layout_type;
    }

    public void setLayout_type(String layout_type) {
        this.layout_type = layout_type;
    }

    public String getLandscape() {
        return landscape;
    }

    public void setLandscape(String landscape) {
        this.landscape = landscape;
    }

    public String getBottomAnnotation() {
        return bottomAnnotation;
    }

    public void setBottomAnnotation(String bottomAnnotation) {
        this.bottomAnnotation = bottomAnnotation;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public String getTempThumbnailFile() {
        // For a stored "t1" this returns "t1.png"; lappFrmoXml stores the XML file attribute
        // unchanged.
        return tempThumbnailFile + ".png";
    }

    public void setTempThumbnailFile(String tempThumbnailFile) {
        this.tempThumbnailFile = tempThumbnailFile;
    }


    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getThemeType() {
        return themeType;
    }

    public void setThemeType(String themeType) {
        this.themeType = themeType;
    }

    public List<String> getFullPathName() {
        return fullPathName;
    }

    public void setFullPathName(List<String> fullPathName) {
        // Keeps the given list reference itself, so later changes made through the caller's list
        // are seen by toXml.
        this.fullPathName = fullPathName;
    }

    @Override
    public IXmlElement toXml() {
        IXmlElement xml = super.toXml();
        // A null or empty list emits no FullPathName; otherwise the list goes in as the JsonUtil
        // encoding inside CDATA, which lappFrmoXml decodes back to a String list.
        if (CollectionUtils.isNotEmpty(fullPathName)) {
            IXmlElement parentFullPathNameElm = XmlUtil.createNode("FullPathName");
            XmlUtil.addCdata(parentFullPathNameElm, JsonUtil.encodeToString(fullPathName));
            xml.addChild(parentFullPathNameElm);
        }
        if (StringUtils.isNotBlank(desc)) {
            IXmlElement descElm = XmlUtil.createNode("Desc");
            XmlUtil.addCdata(descElm, desc);
            xml.addChild(descElm);
        }
        // layout, Landscape, DisplayStyle and AppType are written unconditionally, each with its
        // field as an attribute; when reading, all of them except layout are treated as optional.
        IXmlElement layoutTypeElm = XmlUtil.createNode("layout");
        layoutTypeElm.setAttribute("layout_type", layout_type);
        xml.addChild(layoutTypeElm);

        IXmlElement landscapeElm = XmlUtil.createNode("Landscape");
        landscapeElm.setAttribute("landscape", landscape);
        xml.addChild(landscapeElm);

        // Like Desc, a blank annotation is omitted; otherwise it is stored as CDATA, so text
        // containing markup characters survives.
        if (StringUtils.isNotBlank(bottomAnnotation)) {
            IXmlElement bottomAnnotationElm = XmlUtil.createNode("BottomAnnotation");
            XmlUtil.addCdata(bottomAnnotationElm, bottomAnnotation);
            xml.addChild(bottomAnnotationElm);
        }

        IXmlElement displayStyleElm = XmlUtil.createNode("DisplayStyle");
        displayStyleElm.setAttribute("displayStyle", displayStyle);
        xml.addChild(displayStyleElm);

        IXmlElement appTypeElm = XmlUtil.createNode("AppType");
        appTypeElm.setAttribute("appType", appType);
        xml.addChild(appTypeElm);

        // The Thumbnail element is always added, even with no attributes when neither a file nor
        // thumbnailInfo is set.
        IXmlElement thumbnailElm = XmlUtil.createNode("Thumbnail");
        if (tempThumbnailFile != null) {
            thumbnailElm.setAttribute("file", tempThumbnailFile);
        }
        if (thumbnailInfo != null) {
            // Text identifiers are written only when non-blank, so an empty analysisId or
            // publishId leaves no attribute and reads back as whatever a new ThumbnailInfo starts
            // with.
            String analysisId = thumbnailInfo.getAnalysisId();
            if (StringUtils.isNotBlank(analysisId)) {
                thumbnailElm.setAttribute("analysisId", analysisId);
            }
            String publishId = thumbnailInfo.getPublishId();
            if (StringUtils.isNotBlank(publishId)) {
                thumbnailElm.setAttribute("publishId", publishId);
            }

            // Each position value is turned into a string with String.valueOf before the blank
            // check, and lappFrmoXml parses it back with Integer.parseInt.
            String apertureTop = String.valueOf(thumbnailInfo.getApertureTop());
            if (StringUtils.isNotBlank(apertureTop)) {
                thumbnailElm.setAttribute("apertureTop", String.valueOf(apertureTop));
            }

            String apertureLeft = String.valueOf(thumbnailInfo.getApertureLeft());
            if (StringUtils.isNotBlank(apertureLeft)) {
                thumbnailElm.setAttribute("apertureLeft", apertureLeft);
            }

            String apertureWidth = String.valueOf(thumbnailInfo.getApertureWidth());
            if (StringUtils.isNotBlank(apertureWidth)) {
                thumbnailElm.setAttribute("apertureWidth", apertureWidth);
            }

            String apertureHeight = String.valueOf(thumbnailInfo.getApertureHeight());
            if (StringUtils.isNotBlank(apertureHeight)) {
                thumbnailElm.setAttribute("apertureHeight", apertureHeight);
            }

            String scrollTop = String.valueOf(thumbnailInfo.getScrollTop());
            if (StringUtils.isNotBlank(scrollTop)) {
                thumbnailElm.setAttribute("scrollTop", scrollTop);
            }

            String scrollLeft = String.valueOf(thumbnailInfo.getScrollLeft());
            if (StringUtils.isNotBlank(scrollLeft)) {
                thumbnailElm.setAttribute("scrollLeft", scrollLeft);
            }

            // schemaId and schedule exist only on the ThumbnailInfo subtype; the schedule is
            // stored as a JSON string in a single attribute.
            if (thumbnailInfo instanceof ThumbnailInfo) {
                String schemaId = ((ThumbnailInfo) thumbnailInfo).getSchemaId();
                if (StringUtils.isNotBlank(schemaId)) {
                    thumbnailElm.setAttribute("schemaId", schemaId);
                }

                Schedule schedule = ((ThumbnailInfo) thumbnailInfo).getSchedule();
                if (schedule != null) {
                    thumbnailElm.setAttribute("schedule", JsonUtil.encodeToString(schedule));
                }
            }
        }

        xml.addChild(thumbnailElm);

        return xml;
    }

    /**
     * Restores the fields from the Target child of xml after PublishTarget has read its own part;
     * when an optional child is absent, its field keeps its value.
     */
    public void lappFrmoXml(IXmlElement xml) {
        super.fromXml(xml);
        IXmlElement targetElm = xml.getChild("Target");
        IXmlElement fullPathNameElm = targetElm.getChild("FullPathName");
        if (fullPathNameElm != null) {
            // Replaces the whole list with the decoded one rather than appending to the existing
            // segments.
            fullPathName = JsonUtil.decodeFromStringToList(fullPathNameElm.getText(), String.class);
        }
        IXmlElement descElm = targetElm.getChild("Desc");
        if (descElm != null) {
            desc = descElm.getText();
        }
        // layout is read without a presence check, so the Target element must contain it.
        IXmlElement layoutElm = targetElm.getChild("layout");
        layout_type = layoutElm.getAttribute("layout_type");
        IXmlElement landscapeElm = targetElm.getChild("Landscape");
        if (landscapeElm != null) {
            landscape = landscapeElm.getAttribute("landscape");
        }
        IXmlElement bottomAnnotationElm = targetElm.getChild("BottomAnnotation");
        if (bottomAnnotationElm != null) {
            bottomAnnotation = bottomAnnotationElm.getText();
        }
        IXmlElement displayStyleElm = targetElm.getChild("DisplayStyle");
        if (displayStyleElm != null) {
            displayStyle = displayStyleElm.getAttribute("displayStyle");
        }
        IXmlElement appTypeElm = targetElm.getChild("AppType");
        if (appTypeElm != null) {
            appType = appTypeElm.getAttribute("appType");
        }
        IXmlElement thumbnailElm = targetElm.getChild("Thumbnail");
        if (thumbnailElm != null) {

            // When Thumbnail exists, any previous thumbnailInfo is discarded and rebuilt from
            // scratch, so attributes missing here end up at ThumbnailInfo's defaults rather than
            // their old values.
            tempThumbnailFile = thumbnailElm.getAttribute("file");

            thumbnailInfo = new ThumbnailInfo();
            if (thumbnailElm.getAttribute("analysisId") != null) {
                thumbnailInfo.setAnalysisId(thumbnailElm.getAttribute("analysisId"));
            }
            if (thumbnailElm.getAttribute("publishId") != null) {
                thumbnailInfo.setPublishId(thumbnailElm.getAttribute("publishId"));
            }
            if (thumbnailElm.getAttribute("apertureTop") != null) {
                // Aperture and scroll attributes must be decimal integers; text such as "12.5"
                // makes Integer.parseInt throw NumberFormatException and stops the rest of the
                // read.
                thumbnailInfo.setApertureTop(Integer.parseInt(thumbnailElm.getAttribute("apertureTop")));
            }

            if (thumbnailElm.getAttribute("apertureHeight") != null) {
                thumbnailInfo.setApertureHeight(Integer.parseInt(thumbnailElm.getAttribute("apertureHeight")));
            }

            if (thumbnailElm.getAttribute("apertureWidth") != null) {
                thumbnailInfo.setApertureWidth(Integer.parseInt(thumbnailElm.getAttribute("apertureWidth")));
            }

            if (thumbnailElm.getAttribute("apertureLeft") != null) {
                thumbnailInfo.setApertureLeft(Integer.parseInt(thumbnailElm.getAttribute("apertureLeft")));
            }

            if (thumbnailElm.getAttribute("scrollLeft") != null) {
                thumbnailInfo.setScrollLeft(Integer.parseInt(thumbnailElm.getAttribute("scrollLeft")));
            }

            if (thumbnailElm.getAttribute("scrollTop") != null) {
                thumbnailInfo.setScrollTop(Integer.parseInt(thumbnailElm.getAttribute("scrollTop")));
            }

            // thumbnailInfo was just assigned a ThumbnailInfo, so this branch runs whenever a
            // Thumbnail element is present.
            if (thumbnailInfo instanceof ThumbnailInfo) {
                // The schedule round-trips through JsonUtil: it is encoded as one attribute value
                // in toXml and decoded into a Schedule here.
                if (thumbnailElm.getAttribute("schedule") != null) {
                    ((ThumbnailInfo) thumbnailInfo)
                            .setSchedule(JsonUtil.decodeFromString(thumbnailElm.getAttribute("schedule"),
                                    Schedule.class));
                }

                if (thumbnailElm.getAttribute("schemaId") != null) {
                    ((ThumbnailInfo) thumbnailInfo).setSchemaId(thumbnailElm.getAttribute("schemaId"));
                }
            }
        }
    }

    /**
     * 获取schema名称
     */
    public String getSchemaFileName() {
        // For schemaId "s1" this returns "s1.schema"; it returns null when thumbnailInfo is null
        // or only a DefaultThumbnailInfo.
        if (thumbnailInfo instanceof ThumbnailInfo) {
            return ((ThumbnailInfo) thumbnailInfo).getSchemaId() + ".schema";
        }
        return null;
    }

    public void exportLappThumbnailFile(ZipOutputStream zos) throws IOException {
        // Writes nothing unless thumbnailInfo is a ThumbnailInfo that holds a ModelBook.
        if (thumbnailInfo != null && thumbnailInfo instanceof ThumbnailInfo) {
            ModelBook modelBook = ((ThumbnailInfo) thumbnailInfo).getModelBook();
            if (modelBook != null) {
                // The entry name uses the platform separator, so schemaId "s1" gives
                // schema/s1.schema on Unix-like systems and schema\s1.schema on Windows; the file
                // part matches getSchemaFileName.
                String schemaContentFilePath = "schema" + File.separator
                        + ((ThumbnailInfo) thumbnailInfo).getSchemaId() + ".schema";
                // This method does not close the entry itself; ZipOutputStream closes an open
                // entry on the next putNextEntry or on finish.
                zos.putNextEntry(new ZipEntry(schemaContentFilePath));

                IXmlElement element = modelBook.toXml();
                XmlUtil.save(element, zos);
            }
        }
    }
}
