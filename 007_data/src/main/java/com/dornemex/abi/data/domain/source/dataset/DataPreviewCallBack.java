/*
 * Collects calculated rows as output arrays into a caller-supplied list. Once that list reaches
 * the row limit, it tells the reading loop to stop. Null rows are skipped and do not count. On the
 * first row that has a value for a property with children, it logs one diagnostic dump: the output
 * property names, the non-null row values and the resulting array.
 */
package com.dornemex.abi.data.domain.source.dataset;

import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.util.LogUtil;

import java.util.List;
import java.util.Map;

public class DataPreviewCallBack implements IRowDataHandleCallBack {

    private RuntimeEntity runtimeEntity;
    private int maxRowsLimit;
    /**
     * The caller owns this list. The limit check uses the list's size, so rows already in it count
     * toward the limit.
     */
    private List<Object[]> previewResults;
    /**
     * Set only when a row with a child-property value is found. Until then the search repeats on
     * every row, and the dump happens at most once per instance.
     */
    private boolean firstRowLogged = false;

    public DataPreviewCallBack(RuntimeEntity runtimeEntity, int rows, List<Object[]> result) {
        this.runtimeEntity = runtimeEntity;
        this.maxRowsLimit = rows;
        this.previewResults = result;
    }

    @Override
    public boolean doCallBack(Map<String, Object> calculatedRowData) throws Exception {
        if (null != calculatedRowData) {
            // Converts the row to an array with the flag set to true; the writing callback makes
            // the same call with false.
            Object[] data = AbstractDataSourceDomain.getOutputData(calculatedRowData, runtimeEntity, true);
            // [Debug] 记录预览时对弹性域字段的处理结果
            if (!firstRowLogged) {
                boolean hasFlexValue = false;
                for (RuntimeProperty prop : runtimeEntity.getAllProperties()) {
                    if (prop.hasChild()) {
                        Object val = calculatedRowData.get(prop.getName());
                        if (val != null) { hasFlexValue = true; break; }
                    }
                }
                if (hasFlexValue) {
                    firstRowLogged = true;
                    List<RuntimeProperty> outputProps = runtimeEntity.getOutputProperties();
                    StringBuilder sb = new StringBuilder();
                    sb.append("[FlexField Preview Debug] outputProperties names: [");
                    for (int i = 0; i < outputProps.size(); i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(outputProps.get(i).getName());
                    }
                    sb.append("]\n");
                    sb.append("calculatedRowData (non-null only):\n");
                    for (Map.Entry<String, Object> entry : calculatedRowData.entrySet()) {
                        if (entry.getValue() != null) {
                            sb.append("  ").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
                        }
                    }
                    sb.append("outputData (Object[]):\n");
                    for (int i = 0; i < outputProps.size(); i++) {
                        RuntimeProperty prop = outputProps.get(i);
                        // If the array is shorter than the output property list, the missing
                        // entries show as OUT_OF_BOUNDS instead of throwing.
                        Object val = (i < data.length) ? data[i] : "OUT_OF_BOUNDS";
                        sb.append("  [").append(i).append("] ").append(prop.getName())
                          .append(" (").append(prop.getAssociateName()).append(")")
                          .append(" = ").append(val).append("\n");
                    }
                    LogUtil.info(sb.toString());
                }
            }
            // The row is added before the limit check. With a limit of 100, the 100th row makes
            // the size 100 and returns false; a limit of zero or less still keeps the first row
            // before stopping.
            previewResults.add(data);

            // 限制预览行数
            if (previewResults.size() >= maxRowsLimit) {
                return false;
            }
        }
        // Null rows, and rows while the list is still under the limit, let reading continue.
        return true;
    }

}
