/*
 * Gathers the resources that go with an export: lists of map, code, picture, thumbnail, macro and
 * database connection models, plus sets of ids and paths that the rest of the export fills while
 * collecting. toXml turns the non-empty lists into one Resources element with a group per kind,
 * and fromXml reads those groups back, appending to the lists. exportFile writes the files of
 * maps, codes, pictures and thumbnails into a zip stream, while macros and connection infos travel
 * only in the XML. The getters and setters hand out and replace the live collections without
 * copying them.
 */
package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.macro.domain.MacroModelFactory;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.util.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

public class Resources {

/**
 * These id and path sets are marked transient, so Java serialization leaves them out; being sets,
 * adding the same id twice keeps a single entry.
 */
private transient Set<String> mapIds = new HashSet<String>(16);
private transient Set<String> codeIds = new HashSet<String>(10);
private transient Set<String> pictureFileNames = new HashSet<String>(16);
private transient Set<String> thumbnailImagePaths = new HashSet<String>(16);
private Set<String> lappImagePaths = new HashSet<String>(16);
private transient Set<String> macroUids = new HashSet<String>(16);

/**
 * Lists keep insertion order, which is the order toXml writes children in and exportFile writes
 * files in.
 */
private List<QingMap> qingMaps = new ArrayList<QingMap>(10);
private List<QingCode> qingCodes = new ArrayList<QingCode>(10);
private List<Picture> pictures = new ArrayList<Picture>(10);
private List<Thumbnail> cardThumbnails = new ArrayList<Thumbnail>(10);
private List<Thumbnail> lappThumbnails = new ArrayList<Thumbnail>(10);
private List<ExportMacro> macros = new ArrayList<ExportMacro>(10);

private List<ExportDBConnInfo> dbConnInfos = new ArrayList<ExportDBConnInfo>(10);

public Set<String> getMapIds() {
return mapIds;
}

public void setMapIds(Set<String> mapIds) {
this.mapIds = mapIds;
}

public Set<String> getCodeIds() {
return codeIds;
}

public void setCodeIds(Set<String> codeIds) {
this.codeIds = codeIds;
}

public Set<String> getPictureFileNames() {
return pictureFileNames;
}

public void setPictureFileNames(Set<String> pictureFileNames) {
this.pictureFileNames = pictureFileNames;
}

public Set<String> getThumbnailImagePaths() {
return thumbnailImagePaths;
}

public void setThumbnailImagePaths(Set<String> thumbnailImagePaths) {
this.thumbnailImagePaths = thumbnailImagePaths;
}

public Set<String> getLappImagePaths() {
return lappImagePaths;
}

public void setLappImagePaths(Set<String> lappImagePaths) {
this.lappImagePaths = lappImagePaths;
}

public List<QingMap> getQingMaps() {
return qingMaps;
}

public void setQingMaps(List<QingMap> qingMaps) {
this.qingMaps = qingMaps;
}

public List<QingCode> getQingCodes() {
return qingCodes;
}

public void setQingCodes(List<QingCode> qingCodes) {
this.qingCodes = qingCodes;
}

public List<Picture> getPictures() {
return pictures;
}

public void setPictures(List<Picture> pictures) {
this.pictures = pictures;
}

public List<Thumbnail> getCardThumbnails() {
return cardThumbnails;
}

public void setCardThumbnails(List<Thumbnail> cardThumbnails) {
this.cardThumbnails = cardThumbnails;
}

public List<Thumbnail> getLappThumbnails() {
return lappThumbnails;
}

public void setLappThumbnails(List<Thumbnail> lappThumbnails) {
this.lappThumbnails = lappThumbnails;
}

public void addMacroUid(String macroUid) {
this.macroUids.add(macroUid);
}

public Set<String> getMacroUids() {
return macroUids;
}

public List<ExportMacro> getMacros() {
return macros;
}

public void setMacros(List<ExportMacro> macros) {
this.macros = macros;
}

public void setDBConnInfos(List<ExportDBConnInfo> dbConnInfos) {
this.dbConnInfos = dbConnInfos;
}

public List<ExportDBConnInfo> getDBConnInfos() {
return dbConnInfos;
}

/**
 * Returns null rather than an empty element when hasContent finds every list empty, so callers
 * must check for null before adding the result to a parent.
 */
public IXmlElement toXml() {
if (hasContent()) {
IXmlElement xml = XmlUtil.createNode("Resources");

if (qingMaps != null && !qingMaps.isEmpty()) {
IXmlElement mapsElm = XmlUtil.createNode("Maps");
for (QingMap qingMap : qingMaps) {
mapsElm.addChild(qingMap.toXml());
}
xml.addChild(mapsElm);
}

if (CollectionUtils.isNotEmpty(qingCodes)) {
IXmlElement codesElm = XmlUtil.createNode("Codes");
for (QingCode qingCode : qingCodes) {
codesElm.addChild(qingCode.toXml());
}
xml.addChild(codesElm);
}

if (pictures != null && !pictures.isEmpty()) {
IXmlElement picturesElm = XmlUtil.createNode("Pictures");
for (Picture picture : pictures) {
picturesElm.addChild(picture.toXml());
}
xml.addChild(picturesElm);
}

// One Thumbnails group holds both kinds, card thumbnails first and then lapp ones; fromXml later
// reads all of them back as card thumbnails.
if (cardThumbnails != null && !cardThumbnails.isEmpty()
|| lappThumbnails != null && !lappThumbnails.isEmpty()) {
IXmlElement thumbnailsElm = XmlUtil.createNode("Thumbnails");
for (Thumbnail cardThumbnail : cardThumbnails) {
thumbnailsElm.addChild(cardThumbnail.toXml());
}
for (Thumbnail lappThumbnail : lappThumbnails) {
thumbnailsElm.addChild(lappThumbnail.toXml());
}
xml.addChild(thumbnailsElm);
}

if (macros != null && !macros.isEmpty()) {
IXmlElement macrosElement = XmlUtil.createNode("Macros");
for (ExportMacro macro : macros) {
macrosElement.addChild(macro.toXml());
}
xml.addChild(macrosElement);
}

if (dbConnInfos != null && !dbConnInfos.isEmpty()) {
IXmlElement dbConnsElement = XmlUtil.createNode("DBConnInfos");
for (ExportDBConnInfo dbConnInfo : dbConnInfos) {
dbConnsElement.addChild(dbConnInfo.toXml());
}
xml.addChild(dbConnsElement);
}

return xml;
}
return null;
}

public void endCleanFiles() {

}

/**
 * Expects the parent of the Resources element, not that element itself, and returns quietly when
 * it is absent. Parsed entries are appended, so running it twice on one instance doubles every
 * list.
 */
public void fromXml(IXmlElement xml, String type, String version) {
IXmlElement resourcesXml = xml.getChild("Resources");
if (resourcesXml == null) {
return;
}
IXmlElement mapsElm = resourcesXml.getChild("Maps");
IXmlElement codesElm = resourcesXml.getChild("Codes");
IXmlElement picturesElm = resourcesXml.getChild("Pictures");
IXmlElement thumbnailsElm = resourcesXml.getChild("Thumbnails");
IXmlElement macrosElm = resourcesXml.getChild("Macros");
IXmlElement dbConnElm = resourcesXml.getChild("DBConnInfos");
if (mapsElm != null) {
List<IXmlElement> mapListElm = mapsElm.getChildren();
for (IXmlElement mapElm : mapListElm) {
QingMap qingMap = new QingMap();
qingMap.fromXml(mapElm, type, version);
qingMaps.add(qingMap);
}
}
if (codesElm != null) {
List<IXmlElement> codeElmList = codesElm.getChildren();
for (IXmlElement element : codeElmList) {
QingCode qingCode = new QingCode();
// Codes are parsed without the type and version that the other kinds receive.
qingCode.fromXml(element);
qingCodes.add(qingCode);
}
}
if (picturesElm != null) {
List<IXmlElement> pictureListElm = picturesElm.getChildren();
for (IXmlElement pictureElm : pictureListElm) {
Picture picture = new Picture();
picture.fromXml(pictureElm, type, version);
pictures.add(picture);
}
}
if (thumbnailsElm != null) {
List<IXmlElement> thumbnailListElm = thumbnailsElm.getChildren();
for (IXmlElement thumbnailElm : thumbnailListElm) {
Thumbnail thumbnail = new Thumbnail();
thumbnail.fromXml(thumbnailElm, type, version);
// Every thumbnail read here lands in cardThumbnails, whichever list it came from on export, so
// lappThumbnails is left as it was.
cardThumbnails.add(thumbnail);
}
}
if (macrosElm != null) {
List<IXmlElement> macrosListElm = macrosElm.getChildren();
for (IXmlElement element : macrosListElm) {
MacroType macroType = MacroType.fromPersistent(Integer.parseInt(element
.getAttribute("type")));
ExportMacro macro = MacroModelFactory.getExportMacro(macroType);
// A type for which the factory gives no export macro is skipped without error.
if (macro != null) {
macro.fromXml(element, version);
macros.add(macro);
}
}
}
if (dbConnElm != null) {
List<IXmlElement> dbConnListElm = dbConnElm.getChildren();
for (IXmlElement element : dbConnListElm) {
ExportDBConnInfo dbConn = new ExportDBConnInfo();
dbConn.fromXml(element, version);
dbConnInfos.add(dbConn);
}
}
}

/**
 * True as soon as any one list has an entry; dbConnInfos may be null here and then counts as
 * empty.
 */
public boolean hasContent() {
return !qingMaps.isEmpty() || !qingCodes.isEmpty() || !pictures.isEmpty() || !cardThumbnails.isEmpty()
|| !lappThumbnails.isEmpty() || !macros.isEmpty() || dbConnInfos != null && !dbConnInfos.isEmpty();
}

/**
 * Each model writes its own entries to zos, and thumbnails use separate calls because card and
 * lapp files are read from different stores. The stream is neither finished nor closed here; that
 * stays with the caller.
 */
public void exportFile(ZipOutputStream zos) throws IOException {
for (QingMap qingMap : qingMaps) {
qingMap.exportFile(zos);
}
for (QingCode qingCode : qingCodes) {
qingCode.exportFile(zos);
}
for (Picture picture : pictures) {
picture.exportFile(zos);
}
for (Thumbnail cardThumbnail : cardThumbnails) {
cardThumbnail.exportCardThumbnailFile(zos);
}
for (Thumbnail lappThumbnail : lappThumbnails) {
lappThumbnail.exportLappThumbnailFile(zos);
}
}
}
