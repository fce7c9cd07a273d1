package com.dornemex.abi.data.domain.source.file.domain;

import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IFileSourceDomain {
	
    /**
     * 对应 ABI的 Double 类型
     */
    public static final String DOUBLE = "java.lang.Double";

    /**
     * 对应 ABI的 Long 类型
     */
    public static final String LONG = "java.lang.Long";

    /**
     * 对应 ABI的 String 类型
     */
    public static final String STRING = "java.lang.String";

    /**
     * 对应 ABI的 Boolean 类型
     */
    public static final String BOOLEAN = "java.lang.Boolean";

    /**
     * 对应 ABI的 Time类型
     */
    public static final String TIME = "java.sql.Time";

    /**
     * 对应 ABI的 Date类型
     */
    public static final String DATE = "java.util.Date";
    
    /**
     * 文本文件的后缀
     */
    public static final String TXT = ".txt";
    
    

    /**
     * 过滤计算列
     *
     * @param data 原始的数据
     * @param runtimeEntity 实体实现类
     * @return 结果
     */
    Map<String, Object> filterCalculateColumn(Map<String, Object> data, RuntimeEntity runtimeEntity);

    /**
     * 过滤位于startingRow后的若干行
     *
     * @param startingRow   开始行
     * @param values        值
     * @param irf           穿透的一些条件等
     * @param runtimeEntity 使用实体的实现类
     * @param result        结果内容
     * @return 过滤后的行
     */
    List<Map<String, Object>> filterRow(int startingRow, Map<String, String> values, IRuntimeFilter irf, RuntimeEntity runtimeEntity, ResultContent result);

    /**
     * @param type 数据类型
     * @return  数据类型转换
     */
    String calculateType2(String type);
    
    String calculate(Set<String> cols);

}
