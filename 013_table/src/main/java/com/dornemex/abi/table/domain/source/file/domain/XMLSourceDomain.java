/*
 * Exposes an XML file as a set of tables: it lists the node paths the file holds as leaf entities,
 * builds a field schema for one path, and previews, counts or extracts that path's rows. Each data
 * path turns an entity name back into a node path with xPathOf, builds an XmlParseDataModel for
 * the file and that path, and gives it this domain through setFileSourceDomain. Before rows are
 * read, the column index and row caches in ThreadCache are set up for the current thread, and a
 * finally block removes them so they do not carry over into the thread's next call. Filters
 * predicted to be always false make preview, count and extract return early with an empty preview,
 * a zero count or a null result, without calling topNRow or getTotalRowCount.
 */
package com.dornemex.abi.table.domain.source.file.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.source.XMLSource;
import com.dornemex.abi.data.model.runtime.Field;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.table.domain.source.file.model.AbstractFileModel;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;
import com.dornemex.abi.table.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.table.domain.source.file.model.XmlParseDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton: the constructor is private and newInstance hands out one shared instance, so its only
 * fields are statics and per-call state lives in ThreadCache instead.
 */
public class XMLSourceDomain extends AbstractFileSourceDomain {


    /**
     * Volatile so that the double-checked locking in newInstance publishes a fully built object to
     * other threads.
     */
    private static volatile AbstractFileSourceDomain thiz = null;

    /**
     * Type tag set on every leaf node that addLeafNodesToRoot builds.
     */
    private static String XML = "xml";

    private XMLSourceDomain() {
    }

    /**
     * The unlocked null test skips the lock once the instance exists; the second test inside the
     * lock stops two threads that both saw null from each building an instance.
     */
    public static AbstractFileSourceDomain newInstance() {
        if (thiz == null) {
            synchronized (XMLSourceDomain.class) {
                if (thiz == null) {
                    thiz = new XMLSourceDomain();
                }
            }
        }
        return thiz;
    }

    /**
     * Parses the file only for its table names, which are node paths, and adds one leaf per name.
     * If getSimpleFileName gives f.xml and a path is root/item, the leaf is named f.xml/root/item,
     * keeps root/item as its comment and displays item; xPathOf later strips the f.xml/ prefix to
     * get the path back.
     */
    private void addLeafNodesToRoot(AbstractSource source, FolderNode root) throws AbstractSourceException {
        XMLSource fileSource = (XMLSource) source;
        String fileUrl = fileSource.getFileUrl();
        AbstractFileModel xmlParseDataModel = new XmlParseDataModel(fileUrl);
        //获取节点
        List<String> tableNames = xmlParseDataModel.getTableNames();
        for (int i = 0; i < tableNames.size(); i++) {
            LeafNode leafNode = new LeafNode();
            leafNode.setType(XML);
            leafNode.setName(fileSource.getSimpleFileName()+"/"+tableNames.get(i));
            leafNode.setCommentInfo(tableNames.get(i));
            String[] arrTalbeNames = tableNames.get(i).split("/");
            // A path with no slash splits into one segment, so a top-level name is displayed
            // unchanged.
            leafNode.setDisplayName(arrTalbeNames[arrTalbeNames.length -1]);
            root.addChild(leafNode);
        }
    }

    /**
     * The tree root is a folder named after the file, holding one leaf per table found in it.
     */
    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source)
        throws AbstractSourceException {
        XMLSource xmlSource = (XMLSource) source;
        FolderNode root = new FolderNode();
        root.setName(xmlSource.getSimpleFileName());
        root.setDisplayName(xmlSource.getSimpleFileName());
        addLeafNodesToRoot(xmlSource, root);
        return root;
    }
/**
 * Returns up to topN filtered rows for display. The filter prediction is checked before the thread
 * caches are set, so its early return needs no cleanup.
 */
@Override
    public PreviewDataModel doGetPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int topN) throws AbstractSourceException {
        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        if (prediction.isAlwaysFalse()) {
            // 过滤条件为始终为false
            return new PreviewDataModel(new ArrayList<>());
        }
        //解析文件获得数据集
        XMLSource fileSource =(XMLSource) runtimeEntity.getSource();
        //根据数据库实体找出相关属性的值
        String[] xPath = xPathOf(runtimeEntity.getAssociateName(), fileSource);
        AbstractFileModel xmlParseDataModel = new XmlParseDataModel(fileSource.getFileUrl(),xPath,fileSource);
        xmlParseDataModel.setFileSourceDomain(this);
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
        // 初始化当前线程的列索引和行缓存
        Integer colIndex = 0;
        // The finally block below removes the index and row entries even when topNRow throws.
        ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>(16));
        RunningTimeParams runningTimeParams = new RunningTimeParams();
        runningTimeParams.setRuntimeFilter(iRuntimeFilter);
        runningTimeParams.setRuntimeEntity(runtimeEntity);
        runningTimeParams.setSource(fileSource);
        runningTimeParams.setTopN(topN);
        // No data source writer is set in preview mode, so the rows come back inside the returned
        // ResultContent.
        runningTimeParams.setPreview(true);
        ResultContent resultContent = null;
        try {
            resultContent = xmlParseDataModel.topNRow(runningTimeParams, null);
        } catch (DataSourcePersistenceException e) {
            // The checked persistence error is rethrown unchecked because this method declares
            // only AbstractSourceException.
            throw new RuntimeException(e);
        }finally {
            ThreadCache.removeIndex();
            ThreadCache.removeRow();
        }




        return new PreviewDataModel(resultContent.getPreviewResult());
    }
/**
 * Builds the design-time entity for one table name from its schema; the alias joins the file name
 * and the table's display name, so f.xml and item give f.xml_item.
 */
@Override
    public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String sheetName)
        throws AbstractSourceException {
        XMLSource fileSource = (XMLSource) source;
        Table<Field> table = getTable(sheetName,null, fileSource, userContext);
        Entity entity = Entity.fromTable(table);
        entity.setAlias(fileSource.getSimpleFileName() + "_" + table.getDisplayName());
        return DesigntimeDataObject.createSingleDataObject(entity);
    }
/**
 * Streams all filtered rows of the entity into dataSourceWriter inside a trace span that records
 * the table name and alias. The caches, including the calculated-row cache that the preview path
 * does not set, are created before the span and cleared with it in the finally block.
 */
@Override
    public String doExtractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
    ProgressProcessor progressProcessor) throws AbstractSourceException, DataSourcePersistenceException {

    XMLSource fileSource =(XMLSource) runtimeEntity.getSource();
    String[] xPath = xPathOf(runtimeEntity.getAssociateName(), fileSource);
    AbstractFileModel xmlParseDataModel = new XmlParseDataModel(fileSource.getFileUrl(),xPath,fileSource);
    xmlParseDataModel.setFileSourceDomain(this);
    // 初始化当前线程的列索引和行缓存
    Integer colIndex = 0;
    ThreadCache.setIndex(colIndex);
    ThreadCache.setRow(new HashMap<>());
    ThreadCache.setRowWithCalculate(new HashMap<>());
    TraceSpan span = null;
    try {
        span = TracerUtil.create(
                Messages.getMLS("XmlDataTable", "Xml数据表[", Messages.ProjectName.ABI_DATA_TABLE)
                        + runtimeEntity.getAlias() + Messages.getMLS("getData", "]取数", Messages.ProjectName.ABI_DATA_TABLE));
        span.addClassMethodAttribute(getClass().getName() + ".extractData");
        span.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.ABI_DATA_TABLE), runtimeEntity.getName());
        span.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.ABI_DATA_TABLE), runtimeEntity.getAlias());

        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        // This check sits inside the try, so the finally block still clears the caches and closes
        // the span; the method returns null here and an empty string after a full extract.
        if (prediction.isAlwaysFalse()) {
           return null;
        }
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
        RunningTimeParams runningTimeParams = new RunningTimeParams();
        runningTimeParams.setRuntimeFilter(iRuntimeFilter);
        runningTimeParams.setRuntimeEntity(runtimeEntity);
        runningTimeParams.setDataSourceWriter(dataSourceWriter);
        runningTimeParams.setSource(fileSource);
        // With preview off and a writer set, topNRow is given the writer and progressProcessor;
        // its return value is not used.
        runningTimeParams.setPreview(false);
        runningTimeParams.setTopN(-2);
        xmlParseDataModel.topNRow(runningTimeParams, progressProcessor);

    } finally {
        ThreadCache.removeIndex();
        ThreadCache.removeRow();
        ThreadCache.removeRowWithCalculate();
        TracerUtil.close(span);
    }
    return "";
}


    /**
     * Reads the column names and observed value types for one node path and turns each column into
     * a Field of the returned table.
     */
    private Table<Field> getTable(String sheetName,RuntimeEntity runtimeEntity, XMLSource fileSource, UserContext userContext)
        throws AbstractSourceException {
        Table<Field> table = null;
        //根据数据库实体找出相关属性的值
        String[] xPath = xPathOf(sheetName, fileSource);
        String fileUrl = fileSource.getFileUrl();
        String sourceName = fileSource.getName();
        // 初始化当前线程的列索引和行缓存
        Integer colIndex = 0;
        ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
        ThreadCache.setRowWithCalculate(new HashMap<>());
        AbstractFileModel xmlParseDataModel = null;
        try {
             // The model is built inside the try, so a parse failure still lets the finally block
             // clear the thread caches.
             xmlParseDataModel = new XmlParseDataModel(fileUrl,xPath,fileSource);
             xmlParseDataModel.setFileSourceDomain(this);
            table = new Table<>();
            table.setName(sheetName);
            table.setSource(sourceName);
            // The display name is the last path segment, e.g. item for f.xml/root/item.
            table.setDisplayName(xPath[xPath.length -1]);
            Map<String, Set<String>> colTypeMap = xmlParseDataModel.getColTypeMap();
            Map<Integer, String> colIndexNameMap = xmlParseDataModel.getColIndexNameMap();
            // Fields are added in the iteration order of colIndexNameMap; each column's types are
            // looked up by name in colTypeMap and narrowed to one class name by filterType.
            for(Map.Entry<Integer, String> c: colIndexNameMap.entrySet()) {
                Field field = new Field();
                String columnName = c.getValue();
                field.setName(columnName);
                String className = filterType(colTypeMap.get(columnName));
                field.setClassName(className);
                field.setDataType(DataTypeUtil.parseDataType(className));
                table.addField(field);
            }



        } finally {
            ThreadCache.removeIndex();
            ThreadCache.removeRow();
            ThreadCache.removeRowWithCalculate();
        }
        return table;
    }
    /**
     * 确定列类型：无类型或含java.lang.String时为java.lang.String，多种类型时由calculate决定
     */
    private String filterType(Set typeSet){
        // Examples: null or an empty set gives java.lang.String; {java.lang.Integer,
        // java.lang.String} gives java.lang.String because any String sample wins;
        // {java.lang.Integer, java.lang.Double} goes to calculate; {java.lang.Integer} gives
        // java.lang.Integer.
        if(typeSet == null||typeSet.isEmpty()){
            return "java.lang.String";
        }
        if(typeSet.contains("java.lang.String") ){
            return "java.lang.String";
        }
        if(typeSet.size() >1 ){
            return this.calculate(typeSet);
        }
        // Exactly one element is left here; a null element falls back to java.lang.String.
        Object one = typeSet.toArray()[0];
        return  (one==null)?"java.lang.String":one.toString();
    }
    /**
     * Counts the filtered rows of the entity; the int from getTotalRowCount is widened to the long
     * result.
     */
    @Override
    public long doGetDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {

        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        if (prediction.isAlwaysFalse()) {
            // 过滤条件为始终为false
            return 0;
        }

        XMLSource fileSource =(XMLSource) runtimeEntity.getSource();
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
        Integer colIndex = 0;
        ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
        RunningTimeParams runningTimeParams = new RunningTimeParams();
        runningTimeParams.setRuntimeFilter(iRuntimeFilter);
        runningTimeParams.setRuntimeEntity(runtimeEntity);
        runningTimeParams.setSource(fileSource);
        int rowCount = 0;
        try {
            // The path and model are worked out inside the try, so the thread caches are cleared
            // even if either step throws.
            String[] xPath = xPathOf(runtimeEntity.getAssociateName(), fileSource);
            AbstractFileModel xmlParseDataModel = new XmlParseDataModel(fileSource.getFileUrl(),xPath,fileSource);
            xmlParseDataModel.setFileSourceDomain(this);
            rowCount = xmlParseDataModel.getTotalRowCount(runningTimeParams);
        } finally {
            ThreadCache.removeIndex();
            ThreadCache.removeRow();
        }
        return rowCount;
    }

    /**
     * The node path of a table name: the leading file name and its "/" are cut off, once.
     */
    private static String[] xPathOf(String name, XMLSource fileSource) {
        String prefix = fileSource.getSimpleFileName() + "/";
        // Example: with simple file name f.xml, f.xml/root/item becomes root/item and then [root,
        // item]; a name without the prefix, such as root/item, is split as it is.
        return (name.startsWith(prefix) ? name.substring(prefix.length()) : name).split("/");
    }
}
