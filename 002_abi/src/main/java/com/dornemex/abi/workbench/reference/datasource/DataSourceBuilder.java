/*
 * Static helpers convert either a designed box or a model book's meta into workbench source
 * tables, fields and relations, and derive a card from the model book's pages. Generators fill a
 * data source's tables first, then call buildCardFromModelBook. That method matches model fields
 * against those tables by "table.field" names and splits them into used, user-created, dimension
 * and measure tables. Each subset table is a cloneEmptyTable copy holding only the matched fields.
 * Two convertDataType overloads map the meta and design-time type enums onto the workbench
 * DataType.
 */
package com.dornemex.abi.workbench.reference.datasource;

import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.ChartType;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.workbench.model.gpt.CardType;
import com.dornemex.abi.workbench.model.gpt.DataType;
import com.dornemex.abi.workbench.model.gpt.Field;
import com.dornemex.abi.workbench.model.gpt.MeasureField;
import com.dornemex.abi.workbench.model.gpt.Relation;
import com.dornemex.abi.workbench.model.gpt.SourceTable;
import com.dornemex.abi.workbench.model.gpt.WorkbenchCard;
import com.dornemex.abi.workbench.model.gpt.WorkbenchDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DataSourceBuilder {
    /**
     * Copies each entity into a SourceTable, with every one of its properties as a field.
     * Relations and business sources are set only when the box has any, so an empty list leaves
     * whatever ds already held.
     */
    public static void buildDataSourceFrom(Box box, WorkbenchDataSource ds) {
        List<SourceTable> tables = new ArrayList<>(box.getEntities().size());
        for (AbstractEntity entity : box.getEntities()) {
            SourceTable table = new SourceTable();

            table.setName(entity.getName());
            table.setAlias(entity.getAlias());

            List<Field> fields = new ArrayList<>(16);
            for (Property property : entity.getProperties()) {
                Field field = new Field();
                field.setName(property.getName());
                field.setAlias(property.getAlias());
                // Design-time NUMBER maps to NUMBER and DATETIME to DATE, and every other
                // design-time type falls back to STRING.
                field.setDataType(convertDataType(property.getDataType()));
                fields.add(field);
            }
            table.setFields(fields);

            tables.add(table);
        }
        ds.setTables(tables);

        if (CollectionUtils.isNotEmpty(box.getRelations())) {
            List<Relation> relations = new ArrayList<>(box.getRelations().size());
            for (com.dornemex.abi.data.model.designtime.Relation r : box.getRelations()) {
                Relation relation = new Relation();
                relation.setFromEntity(r.getFromEntity());
                relation.setFromProperty(r.getFromProperty());
                relation.setToEntity(r.getToEntity());
                relation.setToProperty(r.getToProperty());
                relations.add(relation);
            }
            ds.setRelations(relations);
        }

        if (CollectionUtils.isNotEmpty(box.getSources())) {
            ds.setBizSources(box.getSources());
        }
    }

    /**
     * Returns a new data source whose tables follow the meta tables in order. It returns null if
     * the book is null or has no meta tables. Relations and cards are not set here.
     */
    public static WorkbenchDataSource buildDataSourceFromModelBook(ModelBook modelBook) {
        if (modelBook == null) {
            return null;
        }
        List<MetaTable> tables = modelBook.getMeta().getTables();
        if (CollectionUtils.isEmpty(tables)) {
            return null;
        }
        List<SourceTable> list = new ArrayList<>(tables.size());
        for (MetaTable metaTable : tables) {
            SourceTable table = buildTableForm(metaTable);
            list.add(table);
        }
        WorkbenchDataSource ds = new WorkbenchDataSource();
        ds.setTables(list);
        return ds;
    }

    /**
     * Uses the meta display name as the table alias and the pure names of the fields. A table with
     * no meta fields is returned without setFields being called.
     */
    private static SourceTable buildTableForm(MetaTable metaTable) {
        SourceTable table = new SourceTable();
        table.setName(metaTable.getName());
        table.setAlias(metaTable.getDisplayName());

        List<MetaField> fields = metaTable.getFields();
        if (CollectionUtils.isEmpty(fields)) {
            return table;
        }
        List<Field> list = new ArrayList<>(fields.size());
        for (MetaField metaField : fields) {
            Field field = new Field();
            field.setName(metaField.getPureName());
            field.setAlias(metaField.getPureDisplayName());
            // Meta types other than DATE, NUMBER and STRING map to null here.
            field.setDataType(convertDataType(metaField.getDataType()));
            list.add(field);
        }
        table.setFields(list);
        return table;
    }

    /**
     * Returns null only for a null book; otherwise a card is returned even when no fields match.
     * ds must already hold its tables.
     */
    public static WorkbenchCard buildCardFromModelBook(ModelBook modelBook, WorkbenchDataSource ds) {
        if (modelBook == null) {
            return null;
        }

        List<SourceTable> userCreatedFields = getUserCreatedFields(modelBook, ds);
        List<SourceTable> usedTables = getUsedTables(ds, modelBook);
        WorkbenchCard card = new WorkbenchCard();

        card.setUsedTables(usedTables);
        card.setUserCreated(userCreatedFields);
        card.setChartType(getChartType(modelBook));
        card.setCardType(getCardType(modelBook));

        // Collects the analytical fields from every page, since they carry the role and
        // aggregation used to split dimensions from measures.
        List<AnalyticalField> fields = getFieldsRole(modelBook);
        setCardFieldsRole(ds, fields, card);
        return card;
    }

    /**
     * For each ds table, a field goes into the dimension list when an analytical field named
     * "table.field" has the role dimension. It goes into the measure list, as a MeasureField, when
     * that role is measure. Each match adds one entry, so a field used twice as a measure, say
     * once as a sum and once as a count, yields two MeasureField entries. Tables with no matching
     * fields are left out of both results.
     */
    private static void setCardFieldsRole(WorkbenchDataSource ds, List<AnalyticalField> fields, WorkbenchCard card) {
        List<SourceTable> dimensionTables = new ArrayList<>(8);
        List<SourceTable> measureTables = new ArrayList<>(8);

        // One i18n context serves every aggregation label produced in this call.
        DefaultI18nContext defaultI18nContext = new DefaultI18nContext();

        for (SourceTable table : ds.getTables()) {
            List<Field> dimensions = new ArrayList<>(8);
            List<Field> measures = new ArrayList<>(8);

            for (Field field : table.getFields()) {
                for (AnalyticalField analyticalField : fields) {
                    // Always joins the table and field names with a dot, unlike getFieldName,
                    // which drops the prefix for an empty table name.
                    if (analyticalField.getName().equals(table.getName() + "." + field.getName())) {
                        if ("dimension".equals(analyticalField.getRole())) {
                            dimensions.add(field);
                        }
                        if ("measure".equals(analyticalField.getRole())) {
                            MeasureField measureField = new MeasureField();
                            measureField.setName(field.getName());
                            measureField.setAlias(field.getAlias());
                            measureField.setDataType(field.getDataType());
                            measureField.setAggregationTypeName(analyticalField.getAggregation().getText(defaultI18nContext));
                            // raw list: measure entries are MeasureField objects kept in the field list
                            ((List) measures).add(measureField);
                        }
                    }
                }
            }

            // cloneEmptyTable keeps the table's own details but carries only the matched subset of
            // fields.
            if (!dimensions.isEmpty()) {
                SourceTable t = table.cloneEmptyTable();
                t.setFields(dimensions);
                dimensionTables.add(t);
            }
            if (!measures.isEmpty()) {
                SourceTable t = table.cloneEmptyTable();
                t.setFields(measures);
                measureTables.add(t);
            }
        }
        card.setDimensions(dimensionTables);
        card.setMeasures(measureTables);
    }

    /**
     * For each ds table, keeps the fields whose qualified name is in the book's set of used meta
     * fields. With no used names, the result is an empty immutable list.
     */
    private static List<SourceTable> getUsedTables(WorkbenchDataSource ds, ModelBook modelBook) {
        Set<String> usedFieldNames = modelBook.lookupUsedMetaFields();
        if (CollectionUtils.isEmpty(usedFieldNames)) {
            return Collections.emptyList();
        }
        List<SourceTable> usedTables = new ArrayList<>(2);
        for (SourceTable table : ds.getTables()) {
            List<Field> fields = new ArrayList<>(16);
            for (Field tableField : table.getFields()) {
                // Set entries are distinct, so a field's qualified name matches at most one of
                // them and no field is added twice.
                for (String usedFieldName : usedFieldNames) {
                    if (usedFieldName.equals(getFieldName(table.getName(), tableField.getName()))) {
                        fields.add(tableField);
                    }
                }
            }
            if (!fields.isEmpty()) {
                SourceTable t = table.cloneEmptyTable();
                t.setFields(fields);
                usedTables.add(t);
            }
        }
        return usedTables;
    }

    /**
     * Table "order" with field "amount" gives "order.amount", while an empty table name gives just
     * "amount".
     */
    private static String getFieldName(String tableName, String fieldName) {
        if (StringUtils.isEmpty(tableName)) {
            return fieldName;
        }
        return tableName + "." + fieldName;
    }

    /**
     * For each named meta table, gathers the user-created meta fields that the ds table of the
     * same name does not already hold, as a subset copy of that ds table. Meta tables with an
     * empty name, or with no ds table of that name, contribute nothing.
     */
    private static List<SourceTable> getUserCreatedFields(ModelBook modelBook, WorkbenchDataSource ds) {
        List<SourceTable> userCreated = new ArrayList<>(2);
        Meta meta = modelBook.getMeta();
        for (MetaTable table : meta.getTables()) {
            List<Field> fields = new ArrayList<>(2);
            String tableName = table.getName();
            if (StringUtils.isEmpty(tableName)) {
                continue;
            }
            for (MetaField metaField : table.getFields()) {
                // Fields that are not flagged as user-created are skipped even when ds lacks them.
                if (metaField.isUserCreated()) {
                    Field field = getUserCreatedField(ds, tableName, metaField);
                    if (field != null) {
                        fields.add(field);
                    }
                }
            }
            if (!fields.isEmpty()) {
                SourceTable t = getTable(ds, tableName);
                if (t != null) {
                    SourceTable t2 = t.cloneEmptyTable();
                    t2.setFields(fields);
                    userCreated.add(t2);
                }
            }
        }
        return userCreated;
    }

    /**
     * Returns the first ds table whose name matches exactly, or null for an empty name or when
     * nothing matches.
     */
    private static SourceTable getTable(WorkbenchDataSource ds, String tableName) {
        if (StringUtils.isEmpty(tableName)) {
            return null;
        }
        for (SourceTable table : ds.getTables()) {
            if (tableName.equals(table.getName())) {
                return table;
            }
        }
        return null;
    }

    /**
     * Reads the chart type from the first page that holds a square or an analytical model and
     * ignores later pages. It returns null when no page holds either.
     */
    private static String getChartType(ModelBook modelBook) {
        List<ModelBook.ModelPage> pages = modelBook.getPages();
        for (ModelBook.ModelPage page : pages) {
            IQingModel model = page.getModel();
            if (model instanceof SquareModel) {
                SquareModel sm = (SquareModel) model;
                AbstractChart chart = sm.getChartModel();
                return chart.getChartType().toPersistance();
            }
            if (model instanceof AnalyticalModel) {
                AnalyticalModel am = (AnalyticalModel) model;
                ChartType chartType = am.getChartType();
                return chartType.toPersistance();
            }
        }
        return null;
    }

    /**
     * Scans pages the same way as getChartType: the first square model gives square and the first
     * analytical model gives longer. Empty pages, or pages holding neither model, default to
     * square.
     */
    private static CardType getCardType(ModelBook modelBook) {
        List<ModelBook.ModelPage> pages = modelBook.getPages();
        if (CollectionUtils.isEmpty(pages)) {
            return CardType.square;
        }
        for (ModelBook.ModelPage page : pages) {
            IQingModel model = page.getModel();
            if (model instanceof SquareModel) {
                return CardType.square;
            }
            if (model instanceof AnalyticalModel) {
                return CardType.longer;
            }
        }
        return CardType.square;
    }

    /**
     * Unlike the chart and card types, fields are gathered from every page. Square charts add
     * their dimensions and then their measures; analytical models add their column, row and mark
     * fields.
     */
    private static List<AnalyticalField> getFieldsRole(ModelBook modelBook) {
        List<AnalyticalField> fields = new ArrayList<>(16);
        List<ModelBook.ModelPage> pages = modelBook.getPages();
        for (ModelBook.ModelPage page : pages) {
            IQingModel model = page.getModel();
            if (model instanceof SquareModel) {
                SquareModel sm = (SquareModel) model;
                AbstractChart chart = sm.getChartModel();
                List<AnalyticalField> dimensions = chart.searchAllDimensions();
                List<AnalyticalField> measures = chart.searchAllMeasures();
                fields.addAll(dimensions);
                fields.addAll(measures);
            }
            if (model instanceof AnalyticalModel) {
                AnalyticalModel am = (AnalyticalModel) model;
                List<AnalyticalField> column = am.getColumn().getFields();
                List<AnalyticalField> row = am.getRow().getFields();
                List<AnalyticalField> mark = am.getMarkFieldSet().getFields();
                fields.addAll(column);
                fields.addAll(row);
                fields.addAll(mark);
            }
        }
        return fields;
    }

    /**
     * Returns a new field built from the meta field only when a ds table named tableName exists
     * and none of its fields has the meta field's pure name. Otherwise it returns null.
     */
    private static Field getUserCreatedField(WorkbenchDataSource ds, String tableName, MetaField metaField) {
        if (StringUtils.isEmpty(tableName)) {
            return null;
        }
        for (SourceTable table : ds.getTables()) {
            if (tableName.equals(table.getName())) {
                boolean find = false;
                for (Field f : table.getFields()) {
                    if (f.getName().equals(metaField.getPureName())) {
                        find = true;
                    }
                }
                // With several ds tables of the same name, the first one that lacks the field
                // supplies the result.
                if (!find) {
                    Field field = new Field();
                    field.setName(metaField.getPureName());
                    field.setAlias(metaField.getPureDisplayName());
                    field.setDataType(convertDataType(metaField.getDataType()));
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Maps the meta type enum; any value other than DATE, NUMBER and STRING yields null.
     */
    private static DataType convertDataType(com.dornemex.abi.core.model.meta.DataType dataType) {
        switch (dataType) {
            case DATE:
                return DataType.DATE;
            case NUMBER:
                return DataType.NUMBER;
            case STRING:
                return DataType.STRING;
            default:
                return null;
        }
    }

    /**
     * Unlike the meta overload, this one never yields null for a non-null input.
     */
    private static DataType convertDataType(DesigningDataType designingDataType) {
        DataType dataType = null;
        switch (designingDataType) {
            case NUMBER:
                dataType = DataType.NUMBER;
                break;
            case DATETIME:
                dataType = DataType.DATE;
                break;
            default:
                dataType = DataType.STRING;
                break;
        }
        return dataType;
    }
}
