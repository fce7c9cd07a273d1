package com.dornemex.abi.table.domain.source.file.domain;

import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Callback contract that file models use to filter rows and to resolve column types. The type
 * constants are fully qualified Java class names used as type markers.
 */
public interface IFileSourceDomain {
	
	//Double类型
	String DOUBLE = "java.lang.Double";
	//Long类型
	String LONG = "java.lang.Long";
	//String类型
	String STRING = "java.lang.String";
	//Boolean类型
	String BOOLEAN = "java.lang.Boolean";
	//Time类型
	String TIME = "java.sql.Time";
	//Date类型
	String DATE = "java.util.Date";
	//文件后缀
	String TXT = ".txt";
	
	/**
	 * 过滤单行数据中的自定义计算列
	 * @param rowData 单行数据
	 * @param runtimeEntity 表元数据
	 * @return 处理后的单行数据
	 */
	Map<String, Object> filterCalculateColumn(Map<String, Object> rowData,RuntimeEntity runtimeEntity);
	/**
	 * 行格式过滤器
	 * @param rowIndex 当前行
	 * @param rowData 存放当前行中每列的内容的Map，Key：列 Value ：列内容
	 * @param iRuntimeFilter 运行时过滤器
	 * @param runtimeEntity 表元数据
	 * @param rc 结果内容
	 * @return 过滤后的行数据
	 */
	List<Map<String, Object>> filterRow(int rowIndex, Map<String, String> rowData,IRuntimeFilter iRuntimeFilter, RuntimeEntity runtimeEntity, ResultContent rc);
	/**
	 * 根据传入的类型返回相应的模板常量
	 * @param type 具体类型
	 * @return 标准类型
	 */
	String calculateType2(String type);
	/**
	 * 将前台自定义列中的表达式类型判断出来
	 * @param contents 表达式内容
	 * @return 相应的类型
	 */
	String calculate(Set<String> contents);
	
}
