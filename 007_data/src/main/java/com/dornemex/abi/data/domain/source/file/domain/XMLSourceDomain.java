/*
 * Exposes an XML file to the data layer as a folder of tables. It lists the tables the file holds,
 * builds their field schemas, and previews, counts and extracts their rows, each time by building
 * an XmlParseDataModel on the file and a node path. Table names take the form "<simple file
 * name>/<path>": addLeafNodesToRoot makes them and xPathOf cuts them back to a path array. Every
 * read first resets the ThreadCache index and row, and clears them in a finally block so these
 * values don't outlive the call even when parsing throws. Preview, count and extraction first test
 * the runtime filter and return an empty result, without opening the file, when it can never
 * match.
 */
package com.dornemex.abi.data.domain.source.file.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.abi.data.domain.source.file.model.AbstractFileModel;
import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.domain.source.file.model.XmlParseDataModel;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XMLSourceDomain extends AbstractFileSourceDomain {

    /**
     * Single shared instance, created lazily by newInstance. It is volatile so that a thread
     * seeing it non-null at the unsynchronized first check also sees it fully constructed.
     */
    private static volatile AbstractFileSourceDomain thiz = null;

    /**
     * Type tag put on every leaf node this class creates.
     */
    private static String XML = "xml";

    private XMLSourceDomain() {
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two racing threads from each creating one.
     */
    public static AbstractFileSourceDomain newInstance() {
        if (null == thiz) {
            synchronized (XMLSourceDomain.class) {
                if (null == thiz) {
                    thiz = new XMLSourceDomain();
                }
            }
        }
        return thiz;
    }

    /**
     * Adds one leaf per table name the parsed file reports, in the order the list gives them,
     * filling the root folder in place.
     */
    private void addLeafNodesToRoot(AbstractSource source, FolderNode root) throws AbstractSourceException {
        XMLSource fileSource = (XMLSource) source;
        String fileUrl = fileSource.getFileUrl();
        AbstractFileModel fileModel = new XmlParseDataModel(fileUrl);
        List<String> tableNames = fileModel.getTableNames();
        for (int i = 0; i < tableNames.size(); i++) {
            LeafNode leafNode = new LeafNode();
            leafNode.setType(XML);
            // The leaf name prefixes the table name with the file name, e.g.
            // "orders.xml/root/item". This is the form xPathOf later strips back to
            // ["root","item"].
            leafNode.setName(fileSource.getSimpleFileName() + "/" + tableNames.get(i));
            leafNode.setCommentInfo(tableNames.get(i));
            // The display name is the last path segment, so "root/item" shows as "item"; a name
            // with no "/" is shown whole.
            String[] arrTalbeNames = tableNames.get(i).split("/");
            leafNode.setDisplayName(arrTalbeNames[arrTalbeNames.length -1]);
            root.addChild(leafNode);
        }
    }


    /**
     * Builds a root folder named after the file, with the file's tables as its children.
     */
    @Override
    public AbstractNode getUsableEntities(UserContext ctx, AbstractSource source) throws AbstractSourceException {
        XMLSource xmlSource = (XMLSource) source;
        FolderNode root = new FolderNode();
        root.setName(xmlSource.getSimpleFileName());
        root.setDisplayName(xmlSource.getSimpleFileName());
        addLeafNodesToRoot(xmlSource, root);
        return root;
    }

    /**
     * Passes topNumber to the model as topN with preview turned on, and wraps the model's preview
     * result.
     */
    @Override
    public PreviewDataModel doGetPreviewData(UserContext ctx, RuntimeEntity runtimeEntity, int topNumber)
            throws AbstractSourceException {
        // 判断是否为永假式
        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        // The filter can never match, so an empty preview is returned without reading the file.
        if (prediction.isAlwaysFalse()) {
            return new PreviewDataModel(new ArrayList<>());
        }
        XMLSource fileSource = (XMLSource) runtimeEntity.getSource();
        String[] xPath = xPathOf(runtimeEntity.getAssociateName(), fileSource);
        AbstractFileModel model = new XmlParseDataModel(fileSource.getFileUrl(), xPath, fileSource);
        model.setFileSourceDomain(this);
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
        // The column index counter starts at 0 and the row map is fresh on every call, so nothing
        // carries over from an earlier read.
        Integer colIndex = 0;
        ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>(16));
        RunningTimeParams params = new RunningTimeParams();
        params.setRuntimeFilter(iRuntimeFilter);
        params.setRuntimeEntity(runtimeEntity);
        params.setSource(fileSource);
        params.setTopN(topNumber);
        params.setPreview(true);
        ResultContent resultContent = null;
        try {
            // No progress processor is used for preview. A DataSourcePersistenceException is
            // rethrown unchecked, so callers see a RuntimeException instead.
            resultContent = model.topNRow(params, null);
        } catch (DataSourcePersistenceException e) {
            throw new RuntimeException(e);
        } finally {
            ThreadCache.removeIndex();
            ThreadCache.removeRow();
        }
        return new PreviewDataModel(resultContent.getPreviewResult());
    }

    /**
     * Builds the design-time object for one table, using the schema from getTable. Its alias joins
     * the file name and the table's display name with "_", e.g. "orders.xml" and "item" give
     * "orders.xml_item".
     */
    @Override
    public DesigntimeDataObject getDesigntimeDataObject(UserContext ctx, AbstractSource source, String entityName)
            throws AbstractSourceException {
        XMLSource fileSource = (XMLSource) source;
        Table<Field> table = getTable(entityName, null, fileSource, ctx);
        Entity entity = Entity.fromTable(table);
        entity.setAlias(fileSource.getSimpleFileName()+"_"+table.getDisplayName());
        DesigntimeDataObject node = DesigntimeDataObject.createSingleDataObject(entity);
        return node;
    }

    /**
     * Hands the whole table to the model, together with the writer and progress processor, inside
     * a trace span named after the entity alias. Returns null when the filter can never match, and
     * "" once topNRow has run.
     */
    @Override
    public String doExtractData(UserContext userContext, IDataSourceWriter writer, RuntimeEntity runtimeEntity,
            ProgressProcessor progressProcessor) throws AbstractSourceException, DataSourcePersistenceException {
        XMLSource fileSource = (XMLSource) runtimeEntity.getSource();
        String[] xPath = xPathOf(runtimeEntity.getAssociateName(), fileSource);
        AbstractFileModel model = new XmlParseDataModel(fileSource.getFileUrl(), xPath, fileSource);
        model.setFileSourceDomain(this);
        Integer colIndex = 0;
        ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
        ThreadCache.setRowWithCalculate(new HashMap<>());
        TraceSpan traceSpan = null;
        try {
            // The span is opened before the always-false test, so even a skipped extraction is
            // traced; the finally block closes it on every path.
            traceSpan = TracerUtil.create(
                    Messages.getMLS("XmlDataTable", "Xml数据表[", Messages.ProjectName.ABI_DATA) + runtimeEntity.getAlias()
                            + Messages.getMLS("getData", "]取数", Messages.ProjectName.ABI_DATA));
            traceSpan.addClassMethodAttribute(getClass().getName() + ".extractData");
            traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.ABI_DATA),
                    runtimeEntity.getName());
            traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.ABI_DATA),
                    runtimeEntity.getAlias());
            // 判断是否为永假式
        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        if (prediction.isAlwaysFalse()) {
            return null;
        }

            IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
            RunningTimeParams params = new RunningTimeParams();
            params.setRuntimeFilter(iRuntimeFilter);
            params.setRuntimeEntity(runtimeEntity);
            params.setDataSourceWriter(writer);
            params.setSource(fileSource);
            params.setPreview(false);
            // Here topN is -2 and preview is off, whereas preview passes the caller's count. The
            // result of topNRow is not used.
            params.setTopN(-2);
            model.topNRow(params, progressProcessor);
        } finally {
            ThreadCache.removeIndex();
            ThreadCache.removeRow();
            ThreadCache.removeRowWithCalculate();
            TracerUtil.close(traceSpan);
        }
        return "";
    }

    /**
     * Builds the field schema of one table from a parse of its node path. It makes one field per
     * entry of the model's column index map, named by the column and typed from the set of value
     * types the model saw for that column.
     */
    private Table<Field> getTable(String entityName, RuntimeEntity runtimeEntity, XMLSource fileSource, UserContext userContext)
            throws AbstractSourceException {
        Table<Field> table = null;
        String[] xPath = xPathOf(entityName, fileSource);
        String fileUrl = fileSource.getFileUrl();
        String sourceName = fileSource.getName();
        Integer colIndex = 0;
        ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
        ThreadCache.setRowWithCalculate(new HashMap<>());
        AbstractFileModel model = null;
        try {
            model = new XmlParseDataModel(fileUrl, xPath, fileSource);
            model.setFileSourceDomain(this);
            table = new Table<Field>();
            table.setName(entityName);
            table.setSource(sourceName);
            // The display name is the last path segment, e.g. "item" for ["root","item"].
            table.setDisplayName(xPath[xPath.length -1]);
            Map<String, Set<String>> colTypeMap = model.getColTypeMap();
            for (Map.Entry<Integer, String> c: model.getColIndexNameMap().entrySet()) {
                Field field = new Field();
                String columnName = c.getValue();
                field.setName(columnName);
                // The type is chosen by filterType and then mapped by DataTypeUtil, so a column
                // seen with both String and Integer values becomes java.lang.String.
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
     * Reduces the class names seen in one column to a single name. Any String wins. Two or more
     * other names go to calculate. An empty set, or one null entry, gives String. Otherwise the
     * single name is used, e.g. {"java.lang.Integer"} gives "java.lang.Integer".
     */
    private String filterType(Set typeSet) {
        if(typeSet.contains("java.lang.String")) {
            return "java.lang.String";
        } else if (typeSet.size() > 1) {
            return calculate(typeSet);
        } else if (typeSet.isEmpty() || typeSet.toArray()[0] == null) {
            return "java.lang.String";
        } else {
            return typeSet.size() > 0 ? typeSet.toArray()[0].toString() : "java.lang.String";
        }
    }

    /**
     * Returns the row count the model reports for the table under the pushdown filter, or 0 when
     * the filter can never match. The int count is widened to the long return type.
     */
    @Override
    public long doGetDataCount(UserContext ctx, RuntimeEntity runtimeEntity) throws AbstractSourceException {
        // 判断是否为永假式
        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        if (prediction.isAlwaysFalse()) {
            return 0;
        }
        XMLSource fileSource = (XMLSource) runtimeEntity.getSource();
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
        Integer colIndex = 0;
        ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
        RunningTimeParams params = new RunningTimeParams();
        params.setRuntimeFilter(iRuntimeFilter);
        params.setRuntimeEntity(runtimeEntity);
        params.setSource(fileSource);
        int rowCount = 0;
        try {
            // The path and model are built inside the try, so the thread cache is cleared even if
            // opening the file fails.
            String[] xPath = xPathOf(runtimeEntity.getAssociateName(), fileSource);
            AbstractFileModel model = new XmlParseDataModel(fileSource.getFileUrl(), xPath, fileSource);
            model.setFileSourceDomain(this);
            rowCount = model.getTotalRowCount(params);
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
        // Example: with the simple file name "orders.xml", "orders.xml/root/item" becomes
        // ["root","item"], while "root/item" (no prefix) is split as it stands.
        String prefix = fileSource.getSimpleFileName() + "/";
        return (name.startsWith(prefix) ? name.substring(prefix.length()) : name).split("/");
    }
}
