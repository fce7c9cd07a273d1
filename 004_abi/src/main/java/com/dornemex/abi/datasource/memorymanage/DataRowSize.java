/*
 * Estimates the heap bytes of one data row held as a map from field name to value. The constructor
 * sums a fixed per-type cost from the meta info and records which field positions hold strings.
 * sizeOf and sizeOfObjectData add the byte length of each non-null string value to that fixed
 * cost, and sizeOf also adds map and per-entry overhead.
 */
package com.dornemex.abi.datasource.memorymanage;

import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataRowSize {

    //metainfo
    private MetaInfo metaInfo;

    private int minRetainSize = 0;

    private List<DataType> types;

    private List<Integer> stringTypeIndexs = new ArrayList<Integer>();

    public DataRowSize(MetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        types = metaInfo.getFieldDataTypes();
        estimateRetainSize();
        initStringTypeIndex();
    }

    //通过FieldType推断数据行的Size不是很精确，还是只处理最常用的类型
    private void estimateRetainSize() {
        for (int i = 0; i < types.size(); i++) {
            DataType type = types.get(i);
            // Only date, datetime, int, number, boolean and string types add cost; any other type
            // counts as 0.
            switch (type) {
                case DATETIME:
                case DATE:
                    minRetainSize += MemSizeConst.CALENDAR_RETAIN_SIZE;
                    break;
                case INT:
                    minRetainSize += MemSizeConst.LONG_BIGDECINAL_RETAIN_SIZE;
                    break;
                case NUMBER:
                    minRetainSize += MemSizeConst.DOUBLE_BIGDECINAL_RETAIN_SIZE;
                    break;
                case BOOLEAN:
                    minRetainSize += 29;
                    break;
                case STRING:
                    // The fixed string cost is header plus shallow string, 12 + 24 = 36; the
                    // characters themselves are added per row.
                    minRetainSize += MemSizeConst.OBJECT_HEADER_SIZE + MemSizeConst.STRING_SHALLOW_SZIE;
                    break;
                default:
                    break;
            }
        }
    }

    private void initStringTypeIndex() {
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i) == DataType.STRING) {
                stringTypeIndexs.add(i);
            }
        }
    }

    public long sizeOf(Map<String, Object> rowDatas) {
        int strSize = calculateStringSize(rowDatas);
        // E.g. INT, STRING and DATE fields give 40 + 36 + 500 = 576; a row with 3 entries and the
        // string "abc" gives 48 + 3 + 576 + 3*32 = 723, and sizeOfObjectData gives 579.
        return MemSizeConst.MAP_SHALLOW_SIZE + strSize + minRetainSize + (rowDatas.size() * MemSizeConst.MAP_HASHENTRY_SHALLOW_SIZE);
    }

    public long sizeOfObjectData(Map<String, Object> rowDatas) {
        int strSize = calculateStringSize(rowDatas);
        return strSize + minRetainSize;
    }

    public long getMinRetainSize() {
        return minRetainSize;
    }

    private int calculateStringSize(Map<String, Object> rowDatas) {
        //计算字符串类型字段值的字节长度
        int stringSize = 0;
        List<String> columnNames = metaInfo.getFieldNames();
        for (Integer index : stringTypeIndexs) {
            // String positions come from the type list and index the name list, so both lists must
            // follow the same field order; getBytes uses the platform default charset.
            String colName = columnNames.get(index);
            Object value = rowDatas.get(colName);
            if (null != value) {
                String strValue = String.valueOf(value);
                stringSize += strValue.getBytes().length;
            }
        }
        return stringSize;
    }

}
