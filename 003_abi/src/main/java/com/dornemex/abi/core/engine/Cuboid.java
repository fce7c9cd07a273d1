/*
 * Stores aggregated cells keyed by combinations of dimension members, and each cell holds one
 * aggregator per measure field. Measure fields, and optionally appointed aggregations, must be set
 * before any cell is created, because aggregator arrays are built from them by index. Cells are
 * created lazily on first access and can be listed through the key iterator.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Cuboid {

    /**
     * Instance estimate without cells: an aligned header and three references, plus the sizes of
     * two ArrayLists and one HashMap.
     */
    public static final int HEAPSIZE_OVERHEAD
        = OccupyByte.align(
            OccupyByte.OBJECT + OccupyByte.REFERENCE * 3)
        + OccupyByte.ARRAYLIST * 2 + OccupyByte.HASHMAP;
    /**
     * Fixed cost of one cell: its key, its map entry and the aggregator array header.
     * getHeapSizePerCell adds the aggregator sizes on top.
     */
    private static final int HEAPSIZE_OVERHEAD_PER_CELL
        = CompositeKey.HEAPSIZE_OVERHEAD + OccupyByte.MAP_ENTRY + OccupyByte.ARRAY;
    
    private List<AnalyticalField> _dimensionFields;
    private List<AnalyticalField> _measureFields;
    /**
     * Lookups use CompositeKey equality, so distinct key objects with the same members reach the
     * same cell.
     */
    protected Map<CompositeKey, Aggregator[]> _cells = new HashMap<CompositeKey, Aggregator[]>();
    private List<Aggregation> _appointedAggregations;

    public Cuboid() {
    }

    public void setDimensionFields(List<AnalyticalField> fields) {
        _dimensionFields = fields;
    }

    public List<AnalyticalField> getDimensionFields() {
        return _dimensionFields;
    }
    
    public AnalyticalField getDimensionField(int indexAtDimension){
        return _dimensionFields.get(indexAtDimension);
    }

    public void setMeasureFields(List<AnalyticalField> fields) {
        _measureFields = fields;
    }
    
    public List<AnalyticalField> getMeasureFields() {
        return _measureFields;
    }
    
    public AnalyticalField getMeasureField(int indexAtMeasure){
        return _measureFields.get(indexAtMeasure);
    }
    
    public void setAppointedAggregations(List<Aggregation> aggregations){
        _appointedAggregations = aggregations;
    }
    
    public List<Aggregation> getAppointedAggregations(){
        return _appointedAggregations;
    }
    
    /**
     * Returns null for an absent cell instead of creating one, so read-only callers do not grow
     * the map.
     */
    public Aggregator[] getNullableCellAggregators(CompositeKey dimKey) {
        Aggregator[] aggregators =  _cells.get(dimKey);
        return aggregators;
    }
    
    public Aggregator[] getCellAggregators(CompositeKey dimKey){
        Aggregator[] aggregators =  _cells.get(dimKey);
        if(aggregators == null){
            aggregators = createAggregators();
            _cells.put(dimKey, aggregators);
        }
        return aggregators;
    }

    private Aggregator[] createAggregators() {
        int measureCount = _measureFields.size();
        Aggregator[] aggregators = new Aggregator[measureCount];
        for(int k=0; k<measureCount; k++){
            Aggregation aggregation;
             // When appointed aggregations are set, they override each measure field's own
             // aggregation. They are matched by position and must hold at least one entry per
             // measure field.
             if(_appointedAggregations == null){
                 AnalyticalField measureField = _measureFields.get(k);
                 aggregation = measureField.getAggregation();
             }
             else{
                 aggregation = _appointedAggregations.get(k);
             }
             aggregators[k] = Aggregator.create(aggregation);
        }
        return aggregators;
    }

    public Iterator<CompositeKey> createDimensionKeyIterator(){
        return _cells.keySet().iterator();
    }

    public int getCellCount(){
        return _cells.size();
    }
    
    public int getHeapSizePerCell(){
        int heapSize = HEAPSIZE_OVERHEAD_PER_CELL;
        // Builds a throwaway aggregator array only to sum its sizes; nothing is stored in the cell
        // map.
        Aggregator[] aggregators = createAggregators();
        for(Aggregator aggregator : aggregators){
            heapSize += aggregator.getHeapSize();
        }
        return heapSize;
    }
    
}
