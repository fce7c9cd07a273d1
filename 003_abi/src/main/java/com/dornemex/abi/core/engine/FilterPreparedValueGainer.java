/*
 * Builds the candidate values offered for a filter field. create rejects invalid calculated meta
 * fields and then picks a gainer by data type and role. Continuous numbers, continuous dates and
 * measures get a ContinuousPreparedValueGainer, with dates flagged. Other dimensions get a sorted
 * DiscretePreparedValueGainer. Callers push raw values through gain, which unwraps one level of
 * Collection, and read the result from getFruit. Each gainer builds its data getter once, on first
 * request. GainerPeers wraps a discrete gainer whose tree decision can be forced and returns its
 * values as strings. DatePartUnifiedReader formats a Calendar according to the field's date part.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.InvalidMetaFieldException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.SortBy;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.IDiscretePreparedValue;
import com.dornemex.abi.core.model.meta.DataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * 生成筛选字段的准备值的Helper类。
 * 
 */
public class FilterPreparedValueGainer {

    /**
     * 根据字段定义创建出一个合适的{@link AbstractPreparedValueGainer}实例。
     * @param field 字段。
     * @param i18nCtx 国际化上下文。
     * @return 一个合适的{@link AbstractPreparedValueGainer}实例
     */
    public static AbstractPreparedValueGainer create(AnalyticalField field, II18nContext i18nCtx) throws AnalysisException {
        // Validation runs before any type check, so an invalid calculation fails whatever its data
        // type or role.
        if (field.getMetaField().isCalculation() && !field.getMetaField().isValidCalculation()) {
            throw InvalidMetaFieldException.createForFilterField();
        }
        DataType dataType = field.getDataType();
        // Type checks come before role checks, so a continuous number or date field gets a
        // continuous gainer even if it is a dimension.
        if (dataType == DataType.NUMBER && field.isContinuous()) {
            return new ContinuousPreparedValueGainer(field);
        }
        else if (dataType == DataType.DATE && field.isContinuous()) {
            ContinuousPreparedValueGainer gainer = new ContinuousPreparedValueGainer(field);
            gainer.setForDate(true);
            return gainer;
        }
        else if (field.isDimension()) {
            //筛选准备值需要排序；字段未指定排序时，仅在按值排序的配置下沿用其排序方向
            DiscretePreparedValueGainer gainer = new DiscretePreparedValueGainer(field, i18nCtx);
            gainer.setToSort(true);
            
            // Direction rules: an explicit sort wins. Otherwise a sort config that sorts by value,
            // or names no sort-by, gives its direction or the default ascending. Example: sort
            // null, config by VALUE with DESC gives descending; a config sorting by anything else
            // leaves null, which means ascending.
            Order orderForPreparedList = field.getSort();
            if (orderForPreparedList == null) {
                SortConfig sc = field.getSortConfig();
                if (sc != null && !sc.isNoneSort()) {
                    SortBy by = sc.getSortBy();
                    if (by == null || by == SortBy.VALUE) {
                        orderForPreparedList = sc.getDirectionOrDefaultAsc();
                    }
                }
            }
            // Only an explicit DESC gives descending; null or any other order gives ascending.
            gainer.setAsc(orderForPreparedList != Order.DESC);
            gainer.setEmptyAheadAlways(false);
            return gainer;
        }
        else if (field.isMeasure()) {
            return new ContinuousPreparedValueGainer(field);
        }
        else {
            // Reached when a field is neither a dimension nor a measure and is not a continuous
            // number or date.
            throw new RuntimeException("Unknown role.");
        }
    }
    
    /**
     * 统一处理准备值生成功能的抽象类。
     *
     */
    public static abstract class AbstractPreparedValueGainer {
        private AnalyticalField _field;
        /**
         * Created lazily by getDataGetter and reused for the gainer's lifetime.
         */
        private AbstractDataGetter _dataGetter;
        
        protected AbstractPreparedValueGainer(AnalyticalField field) {
            _field = field;
        }
        
        public final AnalyticalField getField() { return _field; }
        
        /**
         * 是否是聚合字段。
         * @return 当且仅当是聚合字段时返回true。
         */
        public final boolean isAggregation() { return _field.isMeasure(); }
        
        /**
         * 本字段是否可以上溯。
         * @return 如果本字段不能上溯则返回false，能上溯则返回true。 
         */
        public final boolean isCanPullDown() { return _field.isCanPullDown(); }
        
        /**
         * Only the first call's ctx is used; later calls return the cached getter whatever context
         * they pass.
         */
        public final AbstractDataGetter getDataGetter(IExecuteContext ctx) {
            if (_dataGetter == null) {
                _dataGetter = AbstractDataGetter.create(_field, ctx, null);
            }
            return _dataGetter;
        }
        
        public final void gain(Object value) {
            // Each element of a collection is gained separately. A nested collection reaches
            // doGain unchanged, an empty one adds nothing, and null goes to doGain as a single
            // value.
            if (value instanceof Collection<?>) {
                Collection<?> collectionValue = (Collection<?>) value;
                for (Object item : collectionValue) {
                    doGain(item);
                }
            }
            else {
                doGain(value);
            }
        }
        
        protected abstract void doGain(Object value);
        
        public abstract IPreparedValueFruit getFruit();
        
        public abstract long estimateHeapSize(int effectedAggregationFieldCount);
    }
    
    /**
     * 准备值生成的结果。
     * 
     *
     */
    public static interface IPreparedValueFruit {
        /**
         * 生成结果是否失败。
         * @return 当且仅当生成结果失败时才返回true。
         */
        boolean isGainerInvalid();
        /**
         * 筛选字段的准备值。
         * @return 筛选字段的准备值。
         */
        AbstractPreparedValue getPreparedValue();
    }
    
    /**
     * Only forwards its three fields and i18n context to MultiValueGainer and adds no behaviour.
     */
    public static class SharedMultiValueGainer extends MultiValueGainer {
        
        public SharedMultiValueGainer(AnalyticalField fieldForValue, AnalyticalField fieldForDisplay, AnalyticalField fieldForOrderBy, II18nContext i18nCtx) {
            super(fieldForValue, fieldForDisplay, fieldForOrderBy, i18nCtx);
        }
        
        
    }
    
    public static class GainerPeers {
        private DiscretePreparedValueGainer _real;
        /**
         * Null means no tree choice was made, so MyRealGainer falls back to the superclass
         * decision.
         */
        private Boolean _appointedAsTree = null;
        
        public GainerPeers(AnalyticalField field, II18nContext i18nCtx) {
            _real = new MyRealGainer(field, i18nCtx);
        }
        
        public void setAppointedAsTree(boolean isAppointedAsTree) {
            _appointedAsTree = isAppointedAsTree;
        }
        
        public void gain(Object value) {
            _real.gain(value);
        }
        
        public List<String> getAllPreparedValue() {
            List<String> result = new ArrayList<String>();
            // A prepared value that is not discrete gives an empty list; getFruit is asked afresh
            // on each call.
            AbstractPreparedValue pv = _real.getFruit().getPreparedValue();
            if (pv instanceof IDiscretePreparedValue) {
                IDiscretePreparedValue dpvs = (IDiscretePreparedValue) pv;
                List<? extends IDiscretePreparedValue.IDiscreteItem> items = dpvs.getValues();
                for (IDiscretePreparedValue.IDiscreteItem item : items) {
                    result.add(item.getValue());
                }
                
            }
            return result;
        }
        
        private class MyRealGainer extends DiscretePreparedValueGainer {

            public MyRealGainer(AnalyticalField field, II18nContext i18nCtx) {
                super(field, i18nCtx);
            }

            @Override
            protected boolean isTreeStructure() {
                // An explicit setAppointedAsTree choice overrides the gainer's own tree detection.
                if (_appointedAsTree == null) {
                    return super.isTreeStructure();
                }
                else {
                    return _appointedAsTree;
                }
            }
            
        }
    }
    
    
// >>> Helper class >>>

    //将日期转换成Y、Q、M、D、YQ、YM、YMD等格式的值
    static class DatePartUnifiedReader implements IDateReprocessing {

        private AnalyticalField _field;
        
        public DatePartUnifiedReader(AnalyticalField field) {
            _field = field;
        }
        
        @Override
        public String toPromissoryValue(Calendar calendar) {
            switch (_field.getPartValue()) {
                case DATE_YEAR:  return formatPromissoryY(calendar);
                case DATE_QUARTER: return formatPromissoryQ(calendar);
                case DATE_MONTH: return formatPromissoryM(calendar);
                case DATE_DAY: return formatPromissoryD(calendar);
                case DATE_YQ: return formatPromissoryYQ(calendar);
                case DATE_YM: return formatPromissoryYM(calendar);
                case DATE_YMD: return formatPromissoryYMD(calendar);
                // Parts not listed fall back to epoch milliseconds as a decimal string.
                default: return Long.toString(calendar.getTimeInMillis()); 
            }
        }
        
        private String formatPromissoryY(Calendar calendar) {
            int y = calendar.get(Calendar.YEAR);
            return Integer.toString(y);
        }
        private String formatPromissoryQ(Calendar calendar) {
            int m = calendar.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based, so February (1) gives 1/3+1 = 1 and November (10)
            // gives 10/3+1 = 4.
            int q = m / 3 + 1;
            return Integer.toString(q);
        }
        private String formatPromissoryM(Calendar calendar) {
            int m = calendar.get(Calendar.MONTH);
            return Integer.toString(m + 1);
        }
        private String formatPromissoryD(Calendar calendar) {
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            return Integer.toString(d);
        }
        private String formatPromissoryYQ(Calendar calendar) {
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH);
            int q = m / 3 + 1;
            // The quarter is padded to two digits, so year 2021 quarter 3 gives "202103".
            return Integer.toString(y) + formatTwoChar(q);
        }
        private String formatPromissoryYM(Calendar calendar) {
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH);
            return Integer.toString(y) + formatTwoChar(m + 1);
        }
        private String formatPromissoryYMD(Calendar calendar) {
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH);
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            // Month and day are padded to two digits, so 7 March 2021 gives "20210307".
            return Integer.toString(y) + formatTwoChar(m + 1) + formatTwoChar(d); 
        }
        
        private String formatTwoChar(int value) {
            // Values 0 to 9 get a leading zero; 10 and above are printed as they are.
            if (value < 10) {
                return "0" + value;
            }
            else {
                return Integer.toString(value);
            }
        }
    }

    interface IDateReprocessing {
        String toPromissoryValue(Calendar calendar);
    }
    
}
