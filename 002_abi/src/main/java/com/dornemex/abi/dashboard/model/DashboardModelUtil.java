/*
 * Turns XML bytes or streams into dashboard models or analysis ModelBook models. It also keeps
 * lists of outside references in the current user session as JSON between calls, and renders a
 * JSON-encoded reference path as a readable slash-separated source path. Both parse helpers follow
 * the same steps: load the root element, rewrap only the load failure, then let the model fill
 * itself from the XML. cacheOuterRef and getOuterRefList work as a pair on one session slot, so a
 * read returns only what an earlier write with the same key stored.
 */
package com.dornemex.abi.dashboard.model;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterPathModel;
import com.dornemex.abi.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DashboardModelUtil {

    public static final String REF_KEY = "id";

    /**
     * This is not the session key itself: the referenceMap value stored under this name is the key
     * that both cacheOuterRef and getOuterRefList pass to the session.
     */
    public static final String OUTER_REF_KEY = "outerRefKey";

    public static DashboardModel byteToDashboardModel(byte[] content) throws PersistentModelParseException {
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        return byteToDashboardModel(bais);
    }

    public static DashboardModel byteToDashboardModel(InputStream stream) throws PersistentModelParseException {
        DashboardModel modelBook = new DashboardModel();
        IXmlElement xmlNode;
        try {
            xmlNode = XmlUtil.loadRootElement(stream);
        } catch (Exception e) {
            // Any failure while reading the XML, checked or unchecked, is turned into one
            // dashboard PersistentModelParseException by createParseError.
            throw PersistentModelParseException.createParseError(e);
        }
        // fromXml runs outside the try, so anything it throws reaches the caller without being
        // rewrapped.
        modelBook.fromXml(xmlNode);

        return modelBook;
    }

    public static ModelBook byteToSchemaModel(byte[] content)
            throws com.dornemex.abi.core.exception.PersistentModelParseException, PersistentModelTooModernException {
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        return byteToSchemaModel(bais);
    }

    public static ModelBook byteToSchemaModel(InputStream stream)
            throws com.dornemex.abi.core.exception.PersistentModelParseException, PersistentModelTooModernException {
        ModelBook modelBook = new ModelBook();
        IXmlElement xmlNode;
        try {
            xmlNode = XmlUtil.loadRootElement(stream);
        } catch (Exception e) {
            // This is the core package's PersistentModelParseException, a different type from the
            // dashboard one used above, so a caller that uses both parsers must catch both types.
            throw new com.dornemex.abi.core.exception.PersistentModelParseException(e);
        }
        // fromXml is outside the try, so its exceptions, including the declared
        // PersistentModelTooModernException, pass through unwrapped.
        modelBook.fromXml(xmlNode);
        return modelBook;
    }

    public static void cacheOuterRef(ReferenceMap referenceMap, List<OutsideReference> outSideRefList) {
        IUserSession qingSession = SessionUtil.getUserSessionImpl();
        // ImportUtil flattens each OutsideReference into a string map, so the whole list can be
        // stored as one JSON string in the session.
        List<Map<String, String>> outSideRefMap = ImportUtil.createRefMap(outSideRefList);
        // The value is stored as JSON text, which getOuterRefList later decodes from the same slot
        // in the current session.
        qingSession.set(referenceMap.get(OUTER_REF_KEY), JsonUtil.encodeToString(outSideRefMap));

    }

    public static List<OutsideReference> getOuterRefList(ReferenceMap referenceMap) {
        IUserSession qingSession = SessionUtil.getUserSessionImpl();
        String outSideRef = qingSession.get(referenceMap.get(OUTER_REF_KEY));
        List<OutsideReference> outSideRefList = new ArrayList<OutsideReference>();
        // If nothing is cached under the key, the method returns an empty, mutable list rather
        // than null.
        if (outSideRef != null) {
            // The JSON is decoded as a raw List of string maps, the same shape cacheOuterRef
            // wrote, and ImportUtil then rebuilds OutsideReference objects from it.
            List<Map<String, String>> outSideRefMap = JsonUtil.decodeFromString(outSideRef, List.class);
            outSideRefList = ImportUtil.createOutSideRef(outSideRefMap, true);
        }
        return outSideRefList;

    }

    // 获取分析模型文件
    public static ModelBook getFileModelBook(String schemaFileKey) throws com.dornemex.abi.core.exception.PersistentModelParseException {
        try {
            // The key selects an uploaded temporary file, and its stream goes straight into the
            // stream overload of byteToSchemaModel.
            IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, schemaFileKey);
            return byteToSchemaModel(qingFileVisitor.getInputStream());
        } catch (Exception e) {
            // Every failure is rewrapped as a core parse exception, including a missing file and
            // PersistentModelTooModernException, so callers cannot tell these cases apart by type.
            throw new com.dornemex.abi.core.exception.PersistentModelParseException(e);
        }
    }

    // 解析全路径，适配组件读轻分析分类名称返回
    public static String parseFullPath(String fullPath, RefTypeEnum refEnum) {
        // The result starts as an empty string, so a branch whose decode returns null makes the
        // method return "".
        String widgetSourcePath = "";
        try {
            // Both qingcenter kinds decode to QingCenterPathModel. Each non-null level name adds
            // that name and a slash, and the leaf name ends the path. For example, centerName1
            // "A", centerName2 null, centerName3 "C" and name "N" give "A/C/N".
            if (refEnum == RefTypeEnum.qingcenter || refEnum == RefTypeEnum.qingcenter_qing) {
                QingCenterPathModel qingCenterPathModel = JsonUtil.decodeFromString(fullPath, QingCenterPathModel.class);
                if (qingCenterPathModel != null) {
                    if (qingCenterPathModel.getCenterName1() != null) {
                        widgetSourcePath = widgetSourcePath + qingCenterPathModel.getCenterName1() + "/";
                    }
                    if (qingCenterPathModel.getCenterName2() != null) {
                        widgetSourcePath = widgetSourcePath + qingCenterPathModel.getCenterName2() + "/";
                    }
                    if (qingCenterPathModel.getCenterName3() != null) {
                        widgetSourcePath = widgetSourcePath + qingCenterPathModel.getCenterName3() + "/";
                    }
                    if (qingCenterPathModel.getCenterName4() != null) {
                        widgetSourcePath = widgetSourcePath + qingCenterPathModel.getCenterName4() + "/";
                    }
                    widgetSourcePath = widgetSourcePath + qingCenterPathModel.getName();
                }
            } else if (refEnum == RefTypeEnum.picture) {
                PathModel pathModel = JsonUtil.decodeFromString(fullPath, PathModel.class);
                if (pathModel != null) {
                    // valueOf needs an exact constant name, so an unknown or null namespace throws
                    // here and control moves to the catch below.
                    NameSpace imageNameSpace = NameSpace.valueOf(pathModel.getNameSpace());
                    String pathPrefix = "";
                    // The prefix is made of localized labels, one level for preset images and two
                    // levels for common or personal images that were uploaded or downloaded.
                    switch (imageNameSpace) {
                        case system:
                            pathPrefix = Messages.getMLS("preset", "预置", Messages.ProjectName.ABI_THEME);
                            break;
                        case common:
                            pathPrefix = Messages.getMLS("common", "公共", Messages.ProjectName.ABI_THEME) + "/" + Messages.getMLS("uploadedByUsers", "上传的图片", Messages.ProjectName.ABI_THEME);
                            break;
                        case user:
                            pathPrefix = Messages.getMLS("personal", "个人", Messages.ProjectName.ABI_THEME) + "/" + Messages.getMLS("uploadedByUsers", "上传的图片", Messages.ProjectName.ABI_THEME);
                            break;
                        case gallery_common:
                            pathPrefix = Messages.getMLS("common", "公共", Messages.ProjectName.ABI_THEME) + "/" + Messages.getMLS("downloaded", "来自云素材", Messages.ProjectName.ABI_THEME);
                            break;
                        case gallery_user:
                            pathPrefix = Messages.getMLS("personal", "个人", Messages.ProjectName.ABI_THEME) + "/" + Messages.getMLS("downloaded", "来自云素材", Messages.ProjectName.ABI_THEME);
                            break;
                        // Any other namespace leaves the prefix empty, so the result starts with a
                        // slash, for example "/group/name".
                        default:
                            break;
                    }
                    widgetSourcePath = pathPrefix + "/" + pathModel.getGroupName() + "/" + pathModel.getName();
                }

            } else {
                // Every other reference type gives group name, then a slash, then name, for
                // example "G/N".
                PathModel pathModel = JsonUtil.decodeFromString(fullPath, PathModel.class);
                if (pathModel != null) {
                    widgetSourcePath = pathModel.getGroupName() + "/" + pathModel.getName();
                }
            }
        } catch (Exception e) {
            // 解析异常时按原始路径返回，带命名空间前缀的去掉前缀
            if (fullPath != null) {
                // This fallback runs on any exception in the branches above. A path that contains
                // the user or system namespace marker loses everything up to and including its
                // first '/', so "<marker>/a/b" becomes "a/b". With no slash, indexOf returns -1
                // and substring(0) keeps the whole string.
                if (fullPath.contains(com.dornemex.abi.common.namespace.NameSpace.user.toPersistance())
                        || fullPath.contains(com.dornemex.abi.common.namespace.NameSpace.system.toPersistance())) {
                    int idx = fullPath.indexOf('/');
                    widgetSourcePath = fullPath.substring(idx + 1);
                } else {
                    widgetSourcePath = fullPath;
                }
            }
        }
        // A null fullPath that reaches the catch leaves the result as "".
        return widgetSourcePath;
    }
}
