/*
 * Static helpers for the join code: a nulls-last value comparison, copying row maps into arrays
 * ordered by MetaInfo fields, an interrupt check, a log prefix, and sending progress to the client
 * of the current request.
 */
package com.dornemex.abi.datasource.join.util;

import com.dornemex.abi.common.framework.api.RemoteFrameworkHelper;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.util.ConvertUtil;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;

import java.util.Map;

public class JoinUtil {

    /**
     * 比较两个字段值, 空值排在最后
     */
    public static int compareTwoFieldValue(Comparable left, Comparable right, boolean changeLeftToString, boolean changeRightToString) {
        if (left == null && right == null) {
            return 0;
        }

        // left为空, 排在right之后
        if (left == null) {
            return 1;
        }

        // left有值但是right为null, 返回小于0(即left排在right之前)
        if (right == null) {
            return -1;
        }

        if (changeLeftToString) {
            left = ConvertUtil.convertToString(left);
        }

        if (changeRightToString) {
            right = ConvertUtil.convertToString(right);
        }

        // 有非空值的比较, 直接按照业务需求进行排序
        return left.compareTo(right);
    }

    public static Object[] mapToObject(MetaInfo metaInfo, Map<String, Object> memoryData) {
        int size = metaInfo.getSize();
        Object[] data = new Object[size];
        // Fields missing from the map become null at their position.
        for (int index = 0; index < size; index++) {
            data[index] = memoryData.get(metaInfo.getFieldName(index));
        }
        return data;
    }

    public static void fillInArrayFromMap(MetaInfo metaInfo, Map<String, Object> memoryData, Object[] target) {

        // Unlike mapToObject, only non-null map values are copied, so target keeps its existing
        // entries where the map has no value.
        if (target == null || target.length != metaInfo.getSize()) {
            throw new RuntimeException("column size not consistent row array size");
        }

        for (int index = 0; index < metaInfo.getSize(); index++) {
            Object data = memoryData.get(metaInfo.getFieldName(index));
            if (null != data) {
                target[index] = data;
            }
        }
    }

    public static void checkInterrupted() throws InterruptedException {
        // Thread.interrupted clears the interrupt flag, so the thrown exception replaces the flag.
        if (Thread.interrupted()) {
            throw new InterruptedException("InterruptedException case by checkInterrupted");
        }
    }

    public static String joinLogPrefix() {
        return "TASK_INFO:";
    }

    public static void updateProgress(JoinTaskRuntime taskRuntime, DynamicJoinProgress dynamicJoinProgress) {
        ServerRequestInvokeContext serverRequestInvokeContext = taskRuntime.getTaskRequest().getRequestInvokeContext();
        // Without an invoke context there is no client to notify, so progress is skipped without
        // error.
        if (serverRequestInvokeContext == null) {
            return;
        }

        dynamicJoinProgress.getJoin("", "");

        String clientID = serverRequestInvokeContext.getClientID();
        String callID = serverRequestInvokeContext.getCallID();
        RemoteFrameworkHelper.sendProgress(clientID, callID, dynamicJoinProgress);
    }

}
