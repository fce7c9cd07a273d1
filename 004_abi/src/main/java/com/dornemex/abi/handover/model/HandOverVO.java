/*
 * Describes one resource offered for hand-over, together with the publish or push item it rests on
 * and its scheduling and application scheme details. It also defines a sort order over these
 * records. compareTo ranks by source type, source id, source name, pub type, pub path name and pub
 * name in that order, and moves to the next key only on a tie. compareString puts values that
 * StringUtils judges empty before any non-empty value.
 */
package com.dornemex.abi.handover.model;

import com.dornemex.abi.util.StringUtils;

/**
 * 资源基本信息VO
 */
public class HandOverVO implements Comparable<HandOverVO> {
    /**
     * 资源id
     */
    private String sourceId;

    /**
     * 资源名称
     */
    private String sourceName;

    /**
     * 下属资源类型
     */
    private String sourceType;

    /**
     * 路径名称
     */
    private String sourcePathName;

    /**
     * 路径id
     */
    private String sourcePathId;

    /**
     * 资源创建人id
     */
    private String sourceCreatorId;

    /**
     * 资源创建人名称
     */
    private String sourceCreatorName;

    /**
     * 空间id
     */
    private String sourceSpaceId;

    /**
     * 空间类型，0-开发者空间，1-协作空间
     */
    private int sourceSpaceType;

    /**
     * 基础资源的类型-发布/推送 PublishTypeEnum
     */
    private String pubSourceType;

    /**
     * 基础资源id：发布id，快照id
     */
    private String pubId;

    /**
     * 基础资源名称
     */
    private String pubName;

    /**
     * 基础资源类型 PublishObjectType
     */
    private String pubType;

    /**
     * 基础资源路径，若是推送则为空
     */
    private String pubPath;

    /**
     * 基础资源路径名称，若是推送则为""
     */
    private String pubPathName;

    /**
     * 基础资源是推送资源，还是发布资源，0-发布，1-推送
     */
    private String publishToType;

    /**
     * 业务标签id
     */
    private String saBizTag;

    /**
     * 调度方案id
     */
    private String saSchemeId;

    /**
     * 应用方案名称
     */
    private String saSchemeName;

    /**
     * 应用方案资源类型，0-快照，1-快照截图，2-数据集，3-报表资源
     */
    private String saSchemeType;

    /**
     * 来源
     */
    private String saSource;

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourcePathName() {
        return sourcePathName;
    }

    public void setSourcePathName(String sourcePathName) {
        this.sourcePathName = sourcePathName;
    }

    public String getSourcePathId() {
        return sourcePathId;
    }

    public void setSourcePathId(String sourcePathId) {
        this.sourcePathId = sourcePathId;
    }

    public String getSourceCreatorId() {
        return sourceCreatorId;
    }

    public void setSourceCreatorId(String sourceCreatorId) {
        this.sourceCreatorId = sourceCreatorId;
    }

    public String getSourceCreatorName() {
        return sourceCreatorName;
    }

    public void setSourceCreatorName(String sourceCreatorName) {
        this.sourceCreatorName = sourceCreatorName;
    }

    public String getSourceSpaceId() {
        return sourceSpaceId;
    }

    public void setSourceSpaceId(String sourceSpaceId) {
        this.sourceSpaceId = sourceSpaceId;
    }

    public int getSourceSpaceType() {
        return sourceSpaceType;
    }

    /**
     * Any int is accepted, and nothing checks it against the documented 0 or 1.
     */
    public void setSourceSpaceType(int sourceSpaceType) {
        this.sourceSpaceType = sourceSpaceType;
    }

    public String getPubSourceType() {
        return pubSourceType;
    }

    public void setPubSourceType(String pubSourceType) {
        this.pubSourceType = pubSourceType;
    }

    public String getPubName() {
        return pubName;
    }

    public void setPubName(String pubName) {
        this.pubName = pubName;
    }

    public String getPubType() {
        return pubType;
    }

    public void setPubType(String pubType) {
        this.pubType = pubType;
    }

    public String getPubPath() {
        return pubPath;
    }

    public void setPubPath(String pubPath) {
        this.pubPath = pubPath;
    }

    public String getPublishToType() {
        return publishToType;
    }

    /**
     * Here publishToType is a String, while HandOverPublish stores the same 0/1 flag as an int, so
     * the value must be converted when copying between the two.
     */
    public void setPublishToType(String publishToType) {
        this.publishToType = publishToType;
    }

    public String getPubPathName() {
        return pubPathName;
    }

    public void setPubPathName(String pubPathName) {
        this.pubPathName = pubPathName;
    }

    public String getPubId() {
        return pubId;
    }

    public void setPubId(String pubId) {
        this.pubId = pubId;
    }

    /**
     * The accessors drop the sa prefix, so bean-style tools that read getters and setters see the
     * property as bizTag, not saBizTag. The same holds for schemeId, schemeName, schemeType and
     * source.
     */
    public String getBizTag() {
        return saBizTag;
    }

    public void setBizTag(String bizTag) {
        this.saBizTag = bizTag;
    }

    public String getSchemeId() {
        return saSchemeId;
    }

    public void setSchemeId(String schemeId) {
        this.saSchemeId = schemeId;
    }

    public String getSchemeName() {
        return saSchemeName;
    }

    public void setSchemeName(String schemeName) {
        this.saSchemeName = schemeName;
    }

    public String getSchemeType() {
        return saSchemeType;
    }

    public void setSchemeType(String schemeType) {
        this.saSchemeType = schemeType;
    }

    public String getSource() {
        return saSource;
    }

    public void setSource(String source) {
        this.saSource = source;
    }


    /**
     * Each key is compared only when all earlier keys tie. For example, two records with the same
     * source type and id but names "A" and "B" are ordered by name, and the "A" record gets a
     * negative result. Creator, space, pubId, pubPath and scheme fields are never compared. So two
     * records that differ only in those fields compare as 0, and a sorted set or map using this
     * order keeps just one of them.
     */
    @Override
    public int compareTo(HandOverVO o) {
        int sort;
        // Source type is the primary key, so a sorted list groups records by type first.
        sort = compareString(getSourceType(), o.getSourceType());
        if (sort == 0) {
            sort = compareString(getSourceId(), o.getSourceId());
            if (sort == 0) {
                sort = compareString(getSourceName(), o.getSourceName());
                if (sort == 0) {
                    sort = compareString(getPubType(), o.getPubType());
                    if (sort == 0) {
                        sort = compareString(getPubPathName(), o.getPubPathName());
                        if (sort == 0) {
                            sort = compareString(getPubName(), o.getPubName());
                        }
                    }
                }
            }
        }
        return sort;
    }

    /**
     * 空字符串排在前面
     */
    private int compareString(String str1, String str2) {
        // Emptiness comes from the project's StringUtils.isEmpty. Any two values it counts as
        // empty tie with each other.
        boolean str1Empty = StringUtils.isEmpty(str1);
        boolean str2Empty = StringUtils.isEmpty(str2);
        if (str1Empty && str2Empty) {
            return 0;
        } else if (str1Empty) {
            // A record missing a value sorts before one that has it, whatever the other value is.
            return -1;
        } else if (str2Empty) {
            return 1;
        }
        // When both values are non-empty, String.compareTo compares UTF-16 code units, so the
        // order is case-sensitive. For example, "A" against "B" gives -1, and "B" sorts before "a"
        // because 66 is less than 97.
        return str1.compareTo(str2);
    }
}
