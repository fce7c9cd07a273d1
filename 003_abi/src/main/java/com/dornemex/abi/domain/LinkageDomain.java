/*
 * Gathers the distinct values of a foreign-key field from a model that has been filtered by the
 * clicked linkage position, and hands them to a registered `ILinkageStrategy` for storage.
 * `cacheForeignKeyMembers` first merges extra filters into the model: those from the data source,
 * when it supports `IDataSourceExtend`, and those given by the caller. It then adds filters for
 * the clicked target, choosing between the square and the analytical path by model type. Next it
 * runs the matching linkage engine with the foreign key as a `PROPERTIES` measure. Finally it
 * merges that measure's aggregators across all cuboid cells, up to `LINGKAGE_MAX_NUM` values. The
 * executing correspondent is always released in a `finally` block, and the returned object carries
 * the store key and, when the cap was hit, the cap.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.linkage.ILinkageStrategy;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerFactory;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerForLinkage;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.AssociatedDataEmptyException;
import com.dornemex.abi.core.exception.InvalidMetaFieldException;
import com.dornemex.abi.core.flattening.common.ExecutableValueCoder;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.ExecutableValue;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.spec.IDataSourceExtend;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.monitor.ICorrespondent;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 联动的领域服务
 *
 */
public class LinkageDomain extends AbstractDomain {
    
    /**
     * Read once, when the class is initialized, from a system property; it caps how many values
     * are collected per call.
     */
    private static int LINGKAGE_MAX_NUM=SystemPropertyUtil.getInt(SystemProperties.LINKAGE_MAX_NUM);

    public LinkageDomain(IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }
    
    public StoredForeignKeyMembers cacheForeignKeyMembers(IQingModel model, AdditionalFilterDomain.AdditionalFilters additionalFilters,
            LinkageContext ctx, String foreignKeyMetaFieldFullName, String bizUiId, String tag) throws AnalysisException {
        
        StoredForeignKeyMembers response = new StoredForeignKeyMembers();
            IDataSourceVisitor dsVisitor = createDataSourceVisitor();
            // Filters from the data source apply only when the visitor also implements
            // `IDataSourceExtend`. Each key is added with its single mapped entity name as a
            // one-item list, and a filters object is created if the caller passed null.
            if (dsVisitor instanceof IDataSourceExtend) {
                IDataSourceExtend dataSourceExtend = (IDataSourceExtend) dsVisitor ;
                Map<String, String> unionTableAdditionFilter = dataSourceExtend.getUnionTableAdditionFilter(foreignKeyMetaFieldFullName, bizUiId);
                if (!unionTableAdditionFilter.isEmpty()) {
                    if(additionalFilters == null){
                        additionalFilters = new AdditionalFilterDomain.AdditionalFilters();
                    }
                    
                    for(String key : unionTableAdditionFilter.keySet()){
                        String entityName = unionTableAdditionFilter.get(key);
                        additionalFilters.addItems(key, Arrays.asList(entityName));
                    }
                }
            }
            
            //添加业务联动的过滤器。
            if(additionalFilters != null){
                AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
                afd.mergeInto(model, additionalFilters);
            }
            
            // Built before the engine runs, so a foreign key missing from the metadata fails with
            // `InvalidMetaFieldException` before any work is done.
            AnalyticalField foreignKeyField = createPropertyField(model.getMeta(), foreignKeyMetaFieldFullName);
            ICorrespondent correspondent = null;
            Set<Object> allMembers;
            try{
                correspondent = createExecutingCorrespondent();
                IEngineOutput engine;
                // Only `SquareModel` and `AnalyticalModel` are handled; each reads its own half of
                // the context, and any other model type throws.
                if (model instanceof SquareModel) {
                    SquareLinkageClickedTarget target = ctx.forSquare();
                    target.mergeInto((SquareModel) model, getI18nContext());
                    EngineRunnerForLinkage engineRunner = EngineRunnerFactory.createEngineRunnerForLinkage(getDataSourceCreator(), (SquareModel)model, getI18nContext());
                    engineRunner.setForeignKeyField(foreignKeyField);
                    engine = engineRunner.run(correspondent);
                }
                else if (model instanceof AnalyticalModel) {
                    LongerLinkageClickedTarget target = ctx.forLonger();
                    target.mergeInto((AnalyticalModel) model, getI18nContext());
                    com.dornemex.abi.core.engine.runner.longer.EngineRunnerForLinkage engineRunner =
                            com.dornemex.abi.core.engine.runner.longer.EngineRunnerFactory.createEngineRunnerForLinkage(getDataSourceCreator(), (AnalyticalModel)model);
                    engineRunner.setI18nContext(getI18nContext());
                    engineRunner.setForeignKeyField(foreignKeyField);
                    engine = engineRunner.run(correspondent);
                }
                else { // 不可能
                    throw new RuntimeException("Modify here.");
                }
                
                Cuboid cuboid = engine.getCuboid();
                // The engine is given this same field object, and the lookup below finds it by
                // identity among the cuboid's measures.
                int aggIdx = searchAggregationIndexOfForeignKey(cuboid, foreignKeyField);
                allMembers = collectForeignKeyAllMembers(cuboid, aggIdx, response);
                // Null members are dropped before the emptiness check, so a result holding only
                // nulls still throws `AssociatedDataEmptyException`.
                allMembers.removeAll(Collections.singleton(null));
                if (allMembers.isEmpty()) {
                    throw new AssociatedDataEmptyException();
                }
                
                cuboid = null;
                engine = null;
            } finally{
                // Runs on both success and exception. The correspondent is still null here if
                // creating it threw.
                destroyExecutingCorrespondent(correspondent);
            }
            
            // The key is null when no `ILinkageStrategy` is registered, and then the response
            // carries a null cache id.
            String storeKey = cacheAllMembers(allMembers, foreignKeyMetaFieldFullName, bizUiId, tag);
            response.setForeignKeyMembersCachedId(storeKey);
        
        return response;
    }

    private AnalyticalField createPropertyField(Meta meta, String foreignKeyMetaFieldFullName) throws InvalidMetaFieldException {
        @SuppressWarnings("unchecked")
        MetaField foreignKeyMetaField = meta.createSearchingMap().get(foreignKeyMetaFieldFullName);
        if (foreignKeyMetaField == null) {
            throw InvalidMetaFieldException.createForLinkageForeignKeyNotExist();
        }
        AnalyticalField field = new AnalyticalField();
        field.setName(foreignKeyMetaFieldFullName);
        field.setRole("measure");
        field.setAggregation(Aggregation.PROPERTIES);
        field.bindMetaField(foreignKeyMetaField);
        return field;
    }

    private int searchAggregationIndexOfForeignKey(Cuboid cuboid, AnalyticalField foreignKeyField) {
        List<AnalyticalField> measureFields = cuboid.getMeasureFields();
        for (int i = 0; i < measureFields.size(); i++) {
            if (foreignKeyField == measureFields.get(i)) {
                return i;
            }
        }
        // Reached only if the cuboid's measure list does not contain the foreign-key field object.
        throw new RuntimeException("Impossible");
    }

    @SuppressWarnings("unchecked")
    private Set<Object> collectForeignKeyAllMembers(Cuboid cuboid, int aggIdx, StoredForeignKeyMembers response) {
        Aggregator agg = null;
        Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            Aggregator[] aggregators = cuboid.getCellAggregators(it.next());
            Aggregator one = aggregators[aggIdx];
            boolean isContinueAdd = limitAdd(agg, one);
            if (agg == null) {
                agg = one;
            }
            else {
                agg.add(one);
            }
            if(!isContinueAdd){
                response.setLinkageMaxNums(LINGKAGE_MAX_NUM);
                break;
            }
        }
        // An empty cuboid yields an empty set, which the caller turns into
        // `AssociatedDataEmptyException`.
        if (agg == null) {
            return Collections.emptySet();
        }
        return ((Aggregator.Properties<Object>) agg).getDistinctValues();
    }
    /**
     * Returns false when the accumulated count plus the incoming count reaches the cap. Before
     * returning, it removes the excess from the incoming aggregator's distinct values.
     */
    private boolean limitAdd(Aggregator parentAgg, Aggregator currentAgg) {
        Aggregator.Properties<Object> parentProperties = null;
        Aggregator.Properties<Object> currentProperties = null;
        
        if(parentAgg != null){
            parentProperties = (Aggregator.Properties<Object>)parentAgg;
        }
        if(currentAgg != null){
            currentProperties = (Aggregator.Properties<Object>)currentAgg;
        }
        
        int totalCount = parentAgg == null ? 0 : parentProperties.getValueCount();
        int currentCount = currentAgg == null ? 0 : currentProperties.getValueCount();
        // Example: with a cap of 100, 90 values already held and 15 incoming, the total is 105, so
        // 5 values are removed from the incoming set. With exactly 100 in total, nothing is
        // removed, but collection still stops.
        if (totalCount+currentCount >= LINGKAGE_MAX_NUM){
            int needRemoveCount = totalCount+currentCount-LINGKAGE_MAX_NUM;
            if(needRemoveCount > 0){
                Iterator<Object> iterator = currentProperties.getDistinctValues().iterator();
                // The counter drops on every pass, even when a null value is skipped or the
                // iterator is exhausted, so at most `needRemoveCount` values are removed.
                while(needRemoveCount > 0){
                    if(iterator.hasNext()){
                        Object next = iterator.next();
                        if(next !=null){
                            iterator.remove();
                        }
                    }
                    needRemoveCount--;
                }
            }
            //停止继续添加
            return false;
        }
        return true;
    }

    private String cacheAllMembers(Set<Object> allMembers, String foreignKeyMetaFieldFullName, String bizUiId, String tag) {
        // Storage is delegated to whatever strategy is registered with `CustomStrategyRegistrar`.
        ILinkageStrategy linkageService = CustomStrategyRegistrar.getStrategy(ILinkageStrategy.class);
        if (null != linkageService) {
            String storeKey = linkageService.storeLinkageForeignKeys(allMembers, foreignKeyMetaFieldFullName, bizUiId, tag);
            return storeKey;
        }
        return null;
    }
    
    public static class StoredForeignKeyMembers {
        private String foreignKeyMembersCachedId;
        /**
         * Stays 0 unless collection stopped at the cap, in which case it holds `LINGKAGE_MAX_NUM`.
         */
        private int linkageMaxNums;

        public void setForeignKeyMembersCachedId(String foreignKeyMembersCachedId) {
            this.foreignKeyMembersCachedId = foreignKeyMembersCachedId;
        }
        
        public void setLinkageMaxNums(int linkageMaxNums) {
            this.linkageMaxNums  = linkageMaxNums;
        }
    }


    // 点击的目标位置
    public static class LinkageContext {

        private LongerLinkageClickedTarget forLonger;
        private SquareLinkageClickedTarget forSquare;
        
        /**
         * Both targets come from the JSON, and `cacheForeignKeyMembers` reads only the one that
         * matches the model type.
         */
        public static LinkageContext decodeFromJson(String jsonString) {
            return JsonUtil.decodeFromString(jsonString, LinkageContext.class);
        }

        public LongerLinkageClickedTarget forLonger() {
            return forLonger;
        }
        public SquareLinkageClickedTarget forSquare() {
            return forSquare;
        }
    }
    
    public static class LongerLinkageClickedTarget extends DataDetailDomain.TableViewCoordinate {
        
        public void mergeInto(AnalyticalModel model, II18nContext i18nCtx) {
            super.addFilterToModel(model, i18nCtx);
        }
    }

    public static class SquareLinkageClickedTarget {

        private List<Item> items;

        public static class Item {
            private String fieldName;
            private String partValue;
            private String value;
            private String getMetaFieldFullName() {
                return fieldName;
            }
            private String getSelectedValue() {
                return value;
            }
            private String getPartValue() {
                return partValue;
            }
        }
        
        /**
         * Each clicked item becomes a dimension field plus a discrete filter on its selected
         * values, appended to the model's existing filters.
         */
        public void mergeInto(SquareModel model, II18nContext i18nCtx) {
            Map<String, MetaField> metaFields = model.getMeta().createSearchingMap();
            for (Item item : items) {
                AnalyticalField field = makeAnalyticalField(item, metaFields);
                AbstractAnalyticalFilter filter = makeFilter(item, field, i18nCtx);
                FilterItem filterItem = new FilterItem();
                filterItem.setField(field);
                filterItem.setFilter(filter);
                model.getFilters().add(filterItem);
            }
        }

        private static AnalyticalField makeAnalyticalField(Item item, Map<String, MetaField> metaFields) {
            AnalyticalField field = new AnalyticalField();
            field.setName(item.getMetaFieldFullName());
            // The part value is optional and, when present, is parsed by enum constant name
            // through `PartValue.valueOf`.
            if(item.getPartValue() != null){
                field.setPartValue(PartValue.valueOf(item.getPartValue()));
            }
            field.setRole("dimension");
            field.fixMetaFieldBinding(metaFields);
            
            // For a parent-child dimension, the field is renamed and rebound to its id field, so
            // the filter is built against that id field.
            if(field.isParentChildDimension()){
                MetaField mf = field.getParentChildDimensionIdField();
                field.setName(mf.getFullName());
                field.bindMetaField(mf);
            }
            return field;
        }
        
        private static AbstractAnalyticalFilter makeFilter(Item item, AnalyticalField field, II18nContext i18nCtx) {
            String selectedComplexValue = item.getSelectedValue();
            // The selected value is an encoded composite that may hold several values. Each
            // value's original form is fed to the gainer, and the prepared values it returns
            // become the filter's selections.
            List<ExecutableValue> list = ExecutableValueCoder.decodeComplexValue(selectedComplexValue);
            FilterPreparedValueGainer.GainerPeers gainerPeer = new FilterPreparedValueGainer.GainerPeers(field, i18nCtx);
            gainerPeer.setAppointedAsTree(false);
            for (ExecutableValue ev : list) {
                gainerPeer.gain(ev.getOriginalValue());
            }
            List<String> selecteds = gainerPeer.getAllPreparedValue();
            DiscreteFilter filter = new DiscreteFilter();
            filter.setSelecteds(selecteds);
            return filter;
        }

    }
}
