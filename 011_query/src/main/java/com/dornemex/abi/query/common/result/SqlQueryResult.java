/*
 * Turns a JDBC result set into rows for a query plan. The constructor builds one data handler per
 * dimension field and then one per measure field, and maps field ids to those positions.
 * SqlRowData.refresh pairs column i with handler i, so the result set may not have more columns
 * than the plan has fields. After setResultSet, readResult reads rows through one reused
 * SqlRowData and keeps copies of them; the rows later resolve ids through getIndex.
 */
package com.dornemex.abi.query.common.result;

import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.context.AbstractQueryContext;
import com.dornemex.abi.query.api.result.QueryResult;
import com.dornemex.abi.query.api.result.ResultProcessor;
import com.dornemex.abi.query.api.result.RowData;
import com.dornemex.abi.query.common.result.handler.DataHandler;
import com.dornemex.abi.query.common.result.handler.DataHandlerBuilder;
import com.dornemex.abi.query.common.result.handler.DimensionDataHandler;
import com.dornemex.abi.query.common.result.handler.FunctionDataHandler;
import com.dornemex.abi.query.common.result.handler.MeasureDataHandler;
import com.dornemex.abi.query.common.result.handler.PropertiesDataHandler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class SqlQueryResult implements QueryResult {
	// 查询方案
	private final QueryPlan query;

	// 查询上下文
	private final AbstractQueryContext context;

	// 字段id索引映射
	private final Map<String, Integer> fieldIdIndexMap = new HashMap<>();
	// 字段处理列表
    private final List<DataHandler> dataHandlerList = new ArrayList<DataHandler>();
    
    // 数据库读入结果
    private ResultSet rs;
    // 保存处理后的结果
	private List<RowData> result;
	
	/**
	 * Counts every row read, kept or not, whereas getCount counts only the kept rows.
	 */
	private int rowCount = 0;

	/**
	 *
	 * @param query	查询方案
	 * @param context	上下文
	 */
	public SqlQueryResult(QueryPlan query, AbstractQueryContext context) {
		this.query = query;
		this.context = context;

		// 构造数据处理列表
		buildDataHandlers();
	}
	
	public void setResultSet(ResultSet rs) {
		this.rs = rs;
	}
	
	/**
	 * Each call replaces the earlier result. A row is kept only when processor is null or returns
	 * false. An exception while processing or copying is thrown as an SQLException; rows kept so far remain, and
	 * the failing row is not counted.
	 */
	public void readResult(ResultProcessor processor) throws SQLException {
		result = new ArrayList<>();
		ResultSet rs = this.rs;
		
        // setResultSet must be called first. Column types are read once, so refresh can pick each
        // column's conversion without asking the metadata again for every row.
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        int[] columnTypes = new int[columnCount];
        for (int i = 0; i < columnCount; i++)
            columnTypes[i] = metaData.getColumnType(i + 1);

		// 复用同一行对象读取数据，需要保留时再复制
		SqlRowData row = new SqlRowData(columnCount, this);
		while (rs.next()) {
			row.refresh(rs, columnTypes);
			try {
				// 处理row数据
				if (processor == null || !processor.process(row, query)) {
					// The copy is required because the next refresh overwrites the row's array.
					// Storing row itself would make every kept entry show the last row read.
					result.add(row.copy());
				}
	        } catch (Exception e) {
	            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
	        }
			rowCount++;
		}
	}

	/**
	 * 为某一行数据创建处理器列表。<br>
	 * 在处理数据的时候，一列数据经过处理，可能会变为多列数据，因此，需要根据id来索引。但是，查询的字段，但是，有的<br>
	 * 字段对已经被替换为其他字段。所以会丢失。为了做成通用的处理，根据索引进行多次处理。
	 */
    private void buildDataHandlers() {
    	// Only the exact string "true" turns on detail mode, where the handlers turn dates into
    	// epoch milliseconds instead of Calendar copies.
    	boolean showDetailData = "true".equals(query.getProperty("showDetailData"));
        // Dimensions take the first indexes and measures follow, so two dimensions and one measure
        // get 0, 1 and 2.
        int index = 0;
        for (DimensionQueryField dim : query.getDimensionFields()) {
			index = addFieldHandler(dim, new DimensionDataHandler(context, showDetailData, dim), index);
        }
        for (MeasureQueryField mea : query.getMeasureFields()) {
			// 增加数值id索引
         	index = addFieldHandler(mea, new MeasureDataHandler(context, showDetailData), index);
        }
    }

	/**
	 * 增加字段处理器
	 * 
	 * @param field 字段
	 * @param base 基处理类
	 * @param index 索引值
	 * @return 下一个字段索引值
	 */
	private int addFieldHandler(AbstractQueryField field, DataHandler base, int index) {
		Function<Object, Object> transformer = field.getResultValueTransformer();
		// Wrappers apply in the order they are added, so when both are present the properties
		// handler is outermost. It splits a list and sends each element through the transformer,
		// which then runs on the base handler's output.
		DataHandler dataHandler = new DataHandlerBuilder()
				.base(base)
				.applyIf(transformer != null, b -> b.wrap(h -> new FunctionDataHandler(h, transformer)))
				.applyIf(PropertiesDataHandler.isPropertiesField(field), b -> b.wrap(PropertiesDataHandler::new))
				.build();
		dataHandlerList.add(dataHandler);
		addIndexMap(field, index);
		return ++index;
	}

	/**
	 * 增加字段 ID 与索引的映射关系
	 *
	 * @param field 字段
	 * @param index 字段索引
	 */
	private void addIndexMap(AbstractQueryField field, int index) {
		// The context resolves the formula, not the id, to field ids; the field's own id becomes
		// the key only when that gives null. A later field with the same id overwrites the earlier
		// index.
		String id = field.getFormula();
		List<String> fieldIds = context.getFieldIds4Exp(id);
		if (fieldIds != null) {
			for (String fieldId : fieldIds) {
				fieldIdIndexMap.put(fieldId, index);
			}
		} else {
			fieldIdIndexMap.put(field.getId(), index);
		}
	}

	public int getIndex(String fieldId) {
		// -1 marks an unknown id, and SqlRowData turns it into a null value.
		return fieldIdIndexMap.getOrDefault(fieldId, -1);
	}

	public String[] getFieldIds() {
		return fieldIdIndexMap.keySet().toArray(new String[0]);
	}

	public DataHandler getDataHandler(int index) {
		return dataHandlerList.get(index);
	}
	
	public List<RowData> getResult() {
		return result;
	}

	public int getCount() {
		return result.size();
	}

	public int getTotalCount() {
		return rowCount;
	}

	public RowData getRow(int index) {
		return result.get(index);
	}

}
