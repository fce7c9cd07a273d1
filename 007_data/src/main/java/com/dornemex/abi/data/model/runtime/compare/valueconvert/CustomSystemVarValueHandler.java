/*
 * Resolves a custom system variable filter value into the set of concrete values it stands for.
 * The value arrives as JSON and is decoded into a CustomSystemVarValue. That value is passed,
 * together with the filter's user context, source, entity and property, to the source domain
 * chosen for the entity's source. Each returned string is then converted by the filter's base
 * value handler. The user context and base handler are captured at construction, while the entity
 * and property are read from the filter on every call.
 */
package com.dornemex.abi.data.model.runtime.compare.valueconvert;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.CustomSystemVarValue;
import com.dornemex.abi.data.model.runtime.CompareFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.abi.data.util.valueconvert.ValueHandlerAdapter;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 自定义系统变量基础类型转换类
 * 
 *
 */
public class CustomSystemVarValueHandler extends ValueHandlerAdapter
{

    // 基础值类型转换实例
    private PrimaryDataValueHandlerDelegate primaryDataValueHandlerDelegate;

    private CompareFilter compareFilter;

    private UserContext userContext;

    public CustomSystemVarValueHandler(CompareFilter compareFilter)
    {
        this.compareFilter = compareFilter;
        this.userContext = compareFilter.getUserContext();
        this.primaryDataValueHandlerDelegate = compareFilter.getPrimaryDataValueHandler();
    }

    /**
     * 向运行时值转换:Set<Object>
     */
    @Override
    public Object toRuntimeValue(Object originalValue)
    {
        RuntimeEntity runtimeEntity = compareFilter.getRuntimeEntity();
        RuntimeProperty runtimeProperty = compareFilter.getRuntimeProperty();
        AbstractSource source = runtimeEntity.getSource();
        AbstractDataSourceDomain sourceDomain = null;
        try {
            sourceDomain = SourceDomainFactory.getSourceDomain(source);
        }
        catch (UnSupportDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
            // An unsupported data source yields null rather than a set, after logging the error.
            return null;
        }

        // originalValue must be non-null JSON text; a null here throws NullPointerException, which
        // this method does not catch.
        CustomSystemVarValue customSystemVarValue = JsonUtil
                .decodeFromString(originalValue.toString(), CustomSystemVarValue.class);
        // 设置集合，如果转换运行时值发生异常，在异常中处理
        Set<Object> newSets = new HashSet<>();
        try {
            Set<String> collection = sourceDomain.getCustomSystemVarValue(
                    this.userContext, source, runtimeEntity, runtimeProperty, customSystemVarValue);
            // A null or empty collection leaves the result as an empty set.
            if (collection != null && !collection.isEmpty()) {
                for (Object value : collection) {
                    try {
                        // A value that fails conversion is logged at info level and skipped, so
                        // the result can be smaller than the collection, or empty.
                        newSets.add(primaryDataValueHandlerDelegate.toRuntimeValue(value));
                    }
                    catch (Exception e) {
                        // 处理底层数组中单条数据类型不匹配情况，入集合的时候将出错数据踢掉
                        LogUtil.info("to runtime value error,type not match,originalValue:" + String.valueOf(value));
                    }
                }
            }
        }
        catch (AbstractSourceException e) {
            // Only a failure from getCustomSystemVarValue reaches here, since per-value failures
            // are caught inside the loop; the empty set is then returned.
            LogUtil.info("to runtime value error,type not match,originalValue:" + String.valueOf(originalValue));
        }
        return newSets;
    }

}
