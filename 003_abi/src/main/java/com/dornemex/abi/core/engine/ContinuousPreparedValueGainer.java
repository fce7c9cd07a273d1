/*
 * Scans values to find the smallest and the largest, then turns that range into a prepared value
 * for a continuous filter. The date flag decides which values count, Calendar or BigDecimal. It
 * also decides whether the result is a date model with millisecond bounds or a numeric model whose
 * selection spans the whole range. When no matching value was seen, the fruit reports the gainer
 * as invalid.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.ContinuousChoosableModel;
import com.dornemex.abi.core.model.exhibition.common.filter.ContinuousDateChoosableModel;
import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.math.BigDecimal;
import java.util.Calendar;

class ContinuousPreparedValueGainer extends FilterPreparedValueGainer.AbstractPreparedValueGainer {

    /**
     * Fixed estimate: an aligned header with one boolean and three references, plus two BigDecimal
     * sizes outside the alignment. estimateHeapSize returns this value whatever reserved is.
     */
    private static final int HEAPSIZE_OVERHEAD
            = OccupyByte.align(
                OccupyByte.OBJECT + OccupyByte.REFERENCE + OccupyByte.BOOLEAN + OccupyByte.REFERENCE * 2)
            + OccupyByte.BIGDECIMAL * 2;
    
    private boolean _isForDate = false;
    private BigDecimal _max;
    private BigDecimal _min;
    
    public ContinuousPreparedValueGainer(AnalyticalField field) {
        super(field);
    }

    /**
     * Set this before values are gained, since doGain checks the flag for each value and getFruit
     * checks it again.
     */
    public void setForDate(boolean isForDate) {
        _isForDate = isForDate;
    }

    /**
     * Values of the other type, and nulls, are skipped. Dates are folded in as epoch milliseconds,
     * so gaining 5, 2 and 9 leaves min 2 and max 9 in either mode.
     */
    protected void doGain(Object value) {
        if (_isForDate) {
            if (value instanceof Calendar) {
                Calendar c = (Calendar)value;
                long ms = c.getTime().getTime();
                BigDecimal v = new BigDecimal(ms);
                _max = _max == null ? v : _max.max(v);
                _min = _min == null ? v : _min.min(v);
            }
        }
        else {
            if (value instanceof BigDecimal) {
                BigDecimal v = (BigDecimal)value;
                _max = _max == null ? v : _max.max(v);
                _min = _min == null ? v : _min.min(v);
            }
        }
    }

    public FilterPreparedValueGainer.IPreparedValueFruit getFruit() {
        if (_isForDate) {
            // Date bounds travel as BigDecimal and are narrowed back to long inside the fruit.
            return new MyContinousDateFruit(_min, _max);
        }
        else{
            return new MyContinuousFruit(_min, _max);
        }
    }
    
    public long estimateHeapSize(int reserved) {
        return HEAPSIZE_OVERHEAD;
    }
    
    private static class MyContinuousFruit implements FilterPreparedValueGainer.IPreparedValueFruit {
        
        private BigDecimal _min;
        private BigDecimal _max;

        public MyContinuousFruit(BigDecimal min, BigDecimal max) {
            _min = min;
            _max = max;
        }

        public boolean isGainerInvalid() {
            return _min == null || _max == null;
        }

        public AbstractPreparedValue getPreparedValue() {
            ContinuousChoosableModel ccm = new ContinuousChoosableModel();
            ccm.setMin(_min);
            ccm.setMax(_max);
            // The selected range starts as the full observed range.
            ccm.setSelectedMin(_min);
            ccm.setSelectedMax(_max);
            return ccm;
        }
    }
    
    
    private static class MyContinousDateFruit implements FilterPreparedValueGainer.IPreparedValueFruit {
        
        private Long _from;
        private Long _to;
        
        public MyContinousDateFruit(BigDecimal fromDate, BigDecimal toDate) {
            _from = fromDate == null ? null : Long.valueOf(fromDate.longValue());
            _to = toDate == null ? null : Long.valueOf(toDate.longValue());
        }
        
        public boolean isGainerInvalid() {
            return _from == null || _to == null;
        }

        public AbstractPreparedValue getPreparedValue() {
            ContinuousDateChoosableModel cdcm = new ContinuousDateChoosableModel();
            cdcm.setFromDate(_from);
            cdcm.setToDate(_to);
            return cdcm;
        }
    }
    
}
