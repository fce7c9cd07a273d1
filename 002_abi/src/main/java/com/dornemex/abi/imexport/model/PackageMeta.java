/*
 * Holds the contents list of an import/export package (subjects, dashboards, embedded data,
 * publish entries, resources, an optional environment and integration sub-nodes) and moves it
 * between XML, a zip stream and temporary files. toXml builds a Meta element from every child's
 * own toXml, and fromXml reads type and version first and passes them to each child's parser.
 * exportToZip writes package-meta.xml as the first entry, then asks each child to write its own
 * entries into the same stream. endCleanFiles asks the children to delete the temporary files they
 * hold.
 */
package com.dornemex.abi.imexport.model;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.imexport.model.dashboard.DashboardObject;
import com.dornemex.abi.imexport.model.embeddeddata.EmbeddedDataObject;
import com.dornemex.abi.imexport.model.integration.IntegratedType;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.LongerSquarePublishObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbPublishObject;
import com.dornemex.abi.imexport.model.resource.Resources;
import com.dornemex.abi.imexport.model.subject.SubjectObject;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.util.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageMeta {
	/**
	 * Written as the version attribute of every exported Meta element, whatever the type or
	 * version fields hold.
	 */
	public static final String QHF_PKG_VERSION = "20200808";
	/**
	 * Read by fromXml and handed to every child's fromXml; toXml writes it back unchanged.
	 */
	private String type;
	/**
	 * Only used when parsing; toXml does not write this field but writes QHF_PKG_VERSION instead.
	 */
	private String version;
	/**
	 * The lists start empty, so fromXml can append and the export loops can iterate without
	 * creating them; the setters replace the list object itself, so a caller's list is shared
	 * rather than copied.
	 */
	private List<SubjectObject> subjectObjs = new ArrayList<SubjectObject>(10);
	private List<DashboardObject> dashboardObjs = new ArrayList<DashboardObject>(10);
	private List<EmbeddedDataObject> embeddedDataObjs = new ArrayList<EmbeddedDataObject>(10);
	private List<AbstractPublishObject> publishObjs = new ArrayList<AbstractPublishObject>(10);
	/**
	 * Always present; it is written to XML only when hasContent reports something to write.
	 */
	private Resources resources = new Resources();
	/**
	 * Stays null until set or until an Environment element is parsed; while null, no Environment
	 * element is written.
	 */
	private Environment environment;
	private Integration integration = new Integration();

	/**
	 * 对象属性封装成xml对象
	 * @return
	 * @throws IntegratedRuntimeException 
	 */
	public com.dornemex.abi.common.xml.IXmlElement toXml() throws IntegratedRuntimeException{
		// Child elements come out in call order: Subjects, Dashboards, EmbeddedDatas,
		// PublishInfos, resources, integration, Environment. An empty group writes no wrapper
		// element at all.
		com.dornemex.abi.common.xml.IXmlElement metaElement = XmlUtil.createNode("Meta");
		metaElement.setAttribute("type", type);
		metaElement.setAttribute("version", getVersionByType());
		subjectObjsToElement(metaElement);
		dashboardObjsToElement(metaElement);
		embedDatasToElement(metaElement);
		publishObjsToElement(metaElement);
		resourcesToElement(metaElement);
		integrationToElement(metaElement);
		environmentToElement(metaElement);
		return metaElement;
	}

	/**
	 * 对象属性从xml对象封装
	 * @param metaElement
	 * @throws ModelParseException 
	 * @throws XmlParsingException 
	 * @throws IOException 
	 */
	public void fromXml(com.dornemex.abi.common.xml.IXmlElement metaElement) throws ModelParseException, XmlParsingException, IOException {
		// type and version must be read before the child parsers run, because each of them
		// receives both values. Parsed children are appended to the existing lists, so calling
		// fromXml twice on one instance keeps the first call's objects too.
		type = metaElement.getAttribute("type");
		version = metaElement.getAttribute("version");
		subjectObjsFromXml(metaElement);
		dashboardObjsFromXml(metaElement);
		embedDatasFromXml(metaElement);
		publishObjsFromXml(metaElement);
		resourcesFromXml(metaElement);
		environmentFromXml(metaElement);
		integrationFromElement(metaElement);
	}

	public void exportToZip(ZipOutputStream zos) throws IOException, IntegratedRuntimeException{
		// The meta XML goes first. ZipOutputStream writes entries one after another, and each
		// putNextEntry closes the entry opened before it.
		exportMetaXml(zos);
		exportMetaFile(zos);
	}

	private void exportMetaXml(ZipOutputStream zos) throws IOException, IntegratedRuntimeException {
		// XmlUtil.save writes into this entry. flush pushes buffered bytes but leaves the entry
		// open; the next child's putNextEntry closes it.
		zos.putNextEntry(new ZipEntry("package-meta.xml"));
		com.dornemex.abi.common.xml.IXmlElement metaElement = toXml();
		XmlUtil.save(metaElement, zos);
		zos.flush();
	}

	/**
	 * All child files go into the one stream. A name used twice makes ZipOutputStream throw a
	 * ZipException, so children must produce distinct entry names.
	 */
	private void exportMetaFile(ZipOutputStream zos) throws IOException {
		exportSubjectObjsFile(zos);
		exportDashboardObjsFile(zos);
		exportEmbeddedDatasObjsFile(zos);
		exportPublishObjsFile(zos);
		exportResourcesFile(zos);
		exportIntegrationsFile(zos);
	}

	/**
	 * The type field is not consulted; every type gets the same version string.
	 */
	private String getVersionByType(){
		return QHF_PKG_VERSION;
	}

	/**
	 * SubjectObject可能存在多个,Xml对象load到对象属性中
	 * @param metaElement
	 * @throws ModelParseException 
	 * @throws XmlParsingException 
	 * @throws IOException 
	 */
	private void subjectObjsFromXml(com.dornemex.abi.common.xml.IXmlElement metaElement) throws ModelParseException, XmlParsingException, IOException {
		// A missing Subjects element leaves the list as it is. Each Subject child is parsed in
		// document order and appended.
		com.dornemex.abi.common.xml.IXmlElement subjectObjsElement = metaElement.getChild("Subjects");
		if(subjectObjsElement != null){
			List<com.dornemex.abi.common.xml.IXmlElement> subjectObjElements = subjectObjsElement.searchChildren("Subject");
			for(com.dornemex.abi.common.xml.IXmlElement subjectObjElement : subjectObjElements){
				SubjectObject subjectObj = new SubjectObject();
				subjectObj.fromXml(subjectObjElement, type, version);
				subjectObjs.add(subjectObj);
			}
		}
	}

	/**
	 * DashboardObject可能存在多个,Xml对象load到对象属性中
	 * @param metaElement
	 * @throws ModelParseException 
	 * @throws XmlParsingException 
	 * @throws IOException 
	 */
	private void dashboardObjsFromXml(com.dornemex.abi.common.xml.IXmlElement metaElement) throws ModelParseException, XmlParsingException, IOException {
		// Same pattern as subjects: a missing Dashboards element adds nothing.
		com.dornemex.abi.common.xml.IXmlElement dashboardsElement = metaElement.getChild("Dashboards");
		if(dashboardsElement != null){
			List<com.dornemex.abi.common.xml.IXmlElement> dashboardObjElements = dashboardsElement.searchChildren("Dashboard");
			for(com.dornemex.abi.common.xml.IXmlElement dashboardObjElement : dashboardObjElements){
				DashboardObject dashboardObj = new DashboardObject();
				dashboardObj.fromXml(dashboardObjElement, type, version);
				dashboardObjs.add(dashboardObj);
			}
		}
	}

	/**
	 * EmbeddedDataObject可能存在多个,Xml对象load到对象属性中
	 * @param metaElement
	 * @throws ModelParseException 
	 * @throws XmlParsingException 
	 * @throws IOException 
	 */
	private void embedDatasFromXml(com.dornemex.abi.common.xml.IXmlElement metaElement) throws ModelParseException, XmlParsingException, IOException {
		com.dornemex.abi.common.xml.IXmlElement embeddedDatasElement = metaElement.getChild("EmbeddedDatas");
		if(embeddedDatasElement != null) {
			List<com.dornemex.abi.common.xml.IXmlElement> embeddedDataObjElements = embeddedDatasElement.searchChildren("EmbeddedData");
			// A null result from searchChildren is treated like no children.
			if(embeddedDataObjElements != null) {
				for(com.dornemex.abi.common.xml.IXmlElement embeddedDataObjElement : embeddedDataObjElements) {
					EmbeddedDataObject embeddedDataObj = new EmbeddedDataObject();
					embeddedDataObj.fromXml(embeddedDataObjElement, type, version);
					embeddedDataObjs.add(embeddedDataObj);
				}
			}
		}
	}

	/**
	 * PublishObject可能存在多个,Xml对象load到对象属性中
	 * @param metaElement
	 * @throws ModelParseException 
	 * @throws XmlParsingException 
	 * @throws IOException 
	 */
	private void publishObjsFromXml(com.dornemex.abi.common.xml.IXmlElement metaElement) throws ModelParseException, XmlParsingException, IOException {
		com.dornemex.abi.common.xml.IXmlElement publishInfosElement = metaElement.getChild("PublishInfos");
		if(publishInfosElement != null){
			List<com.dornemex.abi.common.xml.IXmlElement> publishObjElements = publishInfosElement.searchChildren("Publish");
			for(com.dornemex.abi.common.xml.IXmlElement publishObjElement : publishObjElements){
				// PublishSourceEnum.valueOf matches names exactly and case-sensitively: a missing
				// attribute throws NullPointerException, and an unknown name throws
				// IllegalArgumentException, which stops the whole parse.
				String sourceType = publishObjElement.getAttribute("sourceType");
				PublishSourceEnum sourceTypeEum = PublishSourceEnum.valueOf(sourceType);
				AbstractPublishObject publishObj = null;
				// Source chooses the class: subject and report give LongerSquarePublishObject,
				// dashboard gives DsbPublishObject, bill gives EmbeddedPublishObject. Any other
				// constant leaves publishObj null.
				if(PublishSourceEnum.subject == sourceTypeEum || PublishSourceEnum.report == sourceTypeEum){
					publishObj = new LongerSquarePublishObject();
				}else if(PublishSourceEnum.dashboard == sourceTypeEum){
					publishObj = new DsbPublishObject();
				}else if(PublishSourceEnum.bill == sourceTypeEum) {
					publishObj = new com.dornemex.abi.imexport.model.publish.embedded.EmbeddedPublishObject();
				}

				// Entries whose source has no matching class are dropped silently rather than
				// failing the parse.
				if(publishObj != null){
					publishObj.fromXml(publishObjElement, type, version);
					publishObjs.add(publishObj);
				}
			}
		}
	}

	private void resourcesFromXml(com.dornemex.abi.common.xml.IXmlElement metaElement) throws ModelParseException, XmlParsingException, IOException {
		// Resources gets the whole Meta element and finds its own child elements itself.
		resources.fromXml(metaElement, type, version);
	}

	private void environmentFromXml(com.dornemex.abi.common.xml.IXmlElement metaElement) throws ModelParseException, XmlParsingException, IOException {
		com.dornemex.abi.common.xml.IXmlElement environmentElement = metaElement.getChild("Environment");
		if(environmentElement != null){
			// A blank environment is created only when the element exists, so a package without
			// one keeps the current value, which is null for a new instance.
			environment = new Environment.Builder().createBlank();
			environment.fromXml(environmentElement, type, version);
		}
	}

	private void integrationFromElement(com.dornemex.abi.common.xml.IXmlElement metaElement){
		// Like resources, integration looks up its own elements under Meta.
		integration.fromXml(metaElement, type, version);
	}

	/**
	 * subjectObjs属性对象添加到元素对象中
	 * @param metaElement
	 */
	private void subjectObjsToElement(com.dornemex.abi.common.xml.IXmlElement metaElement) {
		// An empty list writes no Subjects element. On reading, the missing element then yields an
		// empty list again, so the round trip keeps the list empty.
		if(subjectObjs != null && !subjectObjs.isEmpty()){
			com.dornemex.abi.common.xml.IXmlElement subjectsElement = XmlUtil.createNode("Subjects");
			for(SubjectObject subjectObj : subjectObjs){
				subjectsElement.addChild(subjectObj.toXml());
			}
			metaElement.addChild(subjectsElement);
		}
	}

	/**
	 * dashBoardObjs属性对象添加到元素对象中
	 * @param metaElement
	 */
	private void dashboardObjsToElement(com.dornemex.abi.common.xml.IXmlElement metaElement) {
		if(dashboardObjs != null && !dashboardObjs.isEmpty()){
			com.dornemex.abi.common.xml.IXmlElement dashboardsElement = XmlUtil.createNode("Dashboards");
			for(DashboardObject dashboard : dashboardObjs){
				dashboardsElement.addChild(dashboard.toXml());
			}
			metaElement.addChild(dashboardsElement);
		}
	}

	/**
	 * embeddedDataObjs属性对象添加到元素对象中
	 * @param metaElement
	 */
	private void embedDatasToElement(com.dornemex.abi.common.xml.IXmlElement metaElement) {
		if(embeddedDataObjs != null && !embeddedDataObjs.isEmpty()){
			com.dornemex.abi.common.xml.IXmlElement embeddedDataObjsElement = XmlUtil.createNode("EmbeddedDatas");
			for(EmbeddedDataObject embeddedDataObj : embeddedDataObjs) {
				embeddedDataObjsElement.addChild(embeddedDataObj.toXml());
			}
			metaElement.addChild(embeddedDataObjsElement);
		}
	}

	/**
	 * publishObjs属性对象添加到元素对象中
	 * @param metaElement
	 * @throws IntegratedRuntimeException 
	 */
	private void publishObjsToElement(com.dornemex.abi.common.xml.IXmlElement metaElement) throws IntegratedRuntimeException {
		// An IntegratedRuntimeException from any publish object stops toXml, and with it
		// exportToZip before package-meta.xml is written.
		if(publishObjs != null && !publishObjs.isEmpty()){
			com.dornemex.abi.common.xml.IXmlElement publishInfosElement = XmlUtil.createNode("PublishInfos");
			for(AbstractPublishObject publishObj : publishObjs){
				publishInfosElement.addChild(publishObj.toXml());
			}
			metaElement.addChild(publishInfosElement);
		}
	}

	private void resourcesToElement(com.dornemex.abi.common.xml.IXmlElement metaElement) {
		// Skipped when empty, so resourcesFromXml later finds nothing to load.
		if(resources.hasContent()){
			metaElement.addChild(resources.toXml());
		}
	}

	private void environmentToElement(com.dornemex.abi.common.xml.IXmlElement metaElement) {
		// Null means no environment was loaded or set.
		if(environment !=null){
			metaElement.addChild(environment.toXml());
		}
	}

	private void integrationToElement(com.dornemex.abi.common.xml.IXmlElement metaElement) {
		// Integration is written only when it has at least one sub-node's worth of content.
		if(integration.hasContent()){
			metaElement.addChild(integration.toXml());
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<SubjectObject> getSubjectObjs() {
		return subjectObjs;
	}

	public void setSubjectObjs(List<SubjectObject> subjectObjs) {
		this.subjectObjs = subjectObjs;
	}

	public List<AbstractPublishObject> getPublishObjs() {
		return publishObjs;
	}

	public void setPublishObjs(List<AbstractPublishObject> publishObjs) {
		this.publishObjs = publishObjs;
	}

	public List<DashboardObject> getDashboardObjs() {
		return dashboardObjs;
	}

	public void setDashboardObjs(List<DashboardObject> dashboardObjs) {
		this.dashboardObjs = dashboardObjs;
	}

	public List<EmbeddedDataObject> getEmbeddedDataObjs() {
		return embeddedDataObjs;
	}

	public void setEmbeddedDataObjs(List<EmbeddedDataObject> embeddedDataObjs) {
		this.embeddedDataObjs = embeddedDataObjs;
	}

	public Resources getResources() {
		return resources;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	/**
	 * Sub-nodes are stored in the integration keyed by IntegratedType; getIntegration below reads
	 * them back by the same key.
	 */
	public void addIntegration(IntegratedType type, Integration.AbstractIntegratedSubNode subNode){
		integration.addSubNode(type, subNode);
	}

	public Integration.AbstractIntegratedSubNode getIntegration(IntegratedType type){
		return integration.getSubNodes(type);
	}

	/**
	 * Each subject writes its own zip entries. Unlike endCleanFiles, this loop does not check for
	 * a null list.
	 */
	private void exportSubjectObjsFile(ZipOutputStream zos) throws IOException {
		for(SubjectObject subjectObj : subjectObjs){
			subjectObj.exportFile(zos);
		}
	}

	private void exportDashboardObjsFile(ZipOutputStream zos) throws IOException {
		for(DashboardObject dashboardObj : dashboardObjs){
			dashboardObj.exportFile(zos);
		}
	}
	
	/**
	 * 导出嵌入数据文件，相同qs文件只导出一次；bizTag已导出过时按已包含处理
	 * 
	 * @param zos
	 * @throws IOException
	 */
	private void exportEmbeddedDatasObjsFile(ZipOutputStream zos) throws IOException {
		// The first object with a given bizTag is exported with isContainBizTag false. Later ones
		// get true. An object whose qs file name was already seen is skipped entirely. Example:
		// A(t1,q1), B(t1,q2), C(t2,q1), D(t2,q3) gives A false, B true, C skipped, D false.
		Set<String> hasObjExportedSchemas = new HashSet<String>();
		//多个对象可能使用相同的qs文件，用set去重
		Set<String> qsFileNames = new HashSet<String>(16);
		for(EmbeddedDataObject embeddedDataObj : embeddedDataObjs) {
			String bizTag = embeddedDataObj.getEmbeddedDataInfo().getBizTag();
			boolean isContainBizTag = true;
			// The bizTag is recorded only when the object is not skipped for a repeated qs file.
			// That is why D in the example above does not count as already included.
			if(!qsFileNames.contains(embeddedDataObj.getEmbeddedDataQsInfo().getQsFileName()) && hasObjExportedSchemas.add(bizTag)) {
				isContainBizTag = false;
			}
			if(qsFileNames.add(embeddedDataObj.getEmbeddedDataQsInfo().getQsFileName())) {
				embeddedDataObj.exportFile(zos, isContainBizTag);
			}
		}
	}

	/**
	 * Each publish object writes its own entries, whatever its concrete class.
	 */
	private void exportPublishObjsFile(ZipOutputStream zos) throws IOException {
		for(AbstractPublishObject publishObj : publishObjs){
			publishObj.exportFile(zos);
		}
	}

	private void exportResourcesFile(ZipOutputStream zos) throws IOException {
		resources.exportFile(zos);
	}

	private void exportIntegrationsFile(ZipOutputStream zos) throws IOException {
		integration.exportFile(zos);
	}

	/**
	 * 清理临时文件
	 */
	public void endCleanFiles() {
		// Null or empty lists are skipped, so cleanup also works after a setter has put in null.
		if(CollectionUtils.isNotEmpty(subjectObjs)){
			for(SubjectObject subjectObject: subjectObjs){
				subjectObject.endCleanFiles();
			}
		}
		if(CollectionUtils.isNotEmpty(dashboardObjs)){
			for(DashboardObject dashboardObject: dashboardObjs){
				dashboardObject.endCleanFiles();
			}
		}
		if(CollectionUtils.isNotEmpty(embeddedDataObjs)) {
			for(EmbeddedDataObject embeddedDataObject: embeddedDataObjs){
				embeddedDataObject.endCleanFiles();
			}
		}
		if(CollectionUtils.isNotEmpty(publishObjs)){
			for(AbstractPublishObject publishObject: publishObjs){
				publishObject.endCleanFiles();
			}
		}
		// resources can only be null here if setResources was given null.
		if(resources != null){
			resources.endCleanFiles();
		}
	}

}
