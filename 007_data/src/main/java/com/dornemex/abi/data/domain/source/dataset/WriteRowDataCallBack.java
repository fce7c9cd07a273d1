/*
 * Turns each calculated row into an output array, hands it to a data source writer, and updates an
 * optional progress tracker for each written row. It returns false, which the reading loop treats
 * as a stop signal, only when the tracker reports its data limit. Null rows are skipped without
 * writing or counting. The first row with a value for a property with children triggers one
 * diagnostic log of output property names, non-null row values and the written array.
 */
package com.dornemex.abi.data.domain.source.dataset;

import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.util.LogUtil;

import java.util.List;
import java.util.Map;

public class WriteRowDataCallBack implements IRowDataHandleCallBack {

    private IDataSourceWriter dataSourceWriter;
    private RuntimeEntity runtimeEntity;
    private ProgressProcessor progressProcessor;
    /**
     * Set only once a row with a child-property value appears, so the dump is written at most once
     * per instance.
     */
    private boolean firstRowLogged = false;

    public WriteRowDataCallBack(IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) {
        this.dataSourceWriter = dataSourceWriter;
        this.runtimeEntity = runtimeEntity;
        this.progressProcessor = progressProcessor;
    }

    @Override
    public boolean doCallBack(Map<String, Object> calculatedRowData) throws Exception {
        if (null != calculatedRowData) {
            // The flag is false here; the preview callback passes true for the same call.
            Object[] data = AbstractDataSourceDomain.getOutputData(calculatedRowData, runtimeEntity, false);
            // [Debug] 记录写入时对弹性域字段的处理结果
            if (!firstRowLogged) {
                // Fetched before the child-value scan, so it is read again on every row until the
                // dump has happened.
                List<RuntimeProperty> outputProps = runtimeEntity.getOutputProperties();
                boolean hasFlexValue = false;
                for (RuntimeProperty prop : runtimeEntity.getAllProperties()) {
                    if (prop.hasChild()) {
                        Object val = calculatedRowData.get(prop.getName());
                        if (val != null) { hasFlexValue = true; break; }
                    }
                }
                if (hasFlexValue) {
                    firstRowLogged = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append("[FlexField Extract Debug] outputProperties names: [");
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
            // The log runs before writing, so the dump shows the exact array the writer receives,
            // even if the write then fails.
            dataSourceWriter.writeData(data);
            // Without a tracker no limit applies, and every non-null row is written.
            if (progressProcessor != null) {
                progressProcessor.dealOneRow();
                progressProcessor.writeOneRow();
                // Checked after the write, so the row that reaches the limit is still written
                // before reading stops.
                if (progressProcessor.isDataLimit()) { return false; }
            }
        }
        // Null rows, and written rows below any limit, let reading continue.
        return true;
    }

}
