/*
 * Pairs one design-time entity with its data-source metadata entity and offers both as property
 * lookup tables keyed by name. It also offers a single-entity DSMeta and a MetaInfo derived once
 * from the metadata entity. The two name maps are built on first request and then reused, so later
 * changes to either property list do not reach them.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractEntityDataSourceVisitor extends AbstractSingleDataSourceVisitor {
	
	protected AbstractEntity dmEntity;
	
	protected DSMetaEntity dsMetaEntity;
	
	protected MetaInfo metaInfo;
	
	private Map<String, DSMetaProperty> dsMetaEntityPropertyNameMap;
	
	private Map<String, Property> dmEntityPropertyNameMap;

	/**
	 * The MetaInfo is computed here once, so dsMetaEntity must be non-null at construction, and
	 * getMetaInfo returns this same object each time.
	 */
	public AbstractEntityDataSourceVisitor(AbstractEntity dmEntity, DSMetaEntity dsMetaEntity){
		this.dmEntity = dmEntity;
		this.dsMetaEntity = dsMetaEntity;
		this.metaInfo = dsMetaEntity.toMetaInfo();
	}

	public Map<String, DSMetaProperty> getDSMetaEntityPropertyNameMap() {
		if (dsMetaEntityPropertyNameMap == null) {
			List<DSMetaProperty> dsMetaProperties = dsMetaEntity.getProperties();
			// Built on the first call only; if two properties share a name, the later one in the
			// list replaces the earlier.
			dsMetaEntityPropertyNameMap = new HashMap<>(dsMetaProperties.size());
			for (DSMetaProperty dsMetaProperty : dsMetaProperties) {
				dsMetaEntityPropertyNameMap.put(dsMetaProperty.getName(), dsMetaProperty);
			}
		}
		return dsMetaEntityPropertyNameMap;
	}

	public Map<String, Property> getDMEntityPropertyNameMap() {
		if (dmEntityPropertyNameMap == null) {
			List<Property> properties = dmEntity.getProperties();
			// Same lazy build as the data-source map: the first call fills it, and later calls
			// reuse it.
			dmEntityPropertyNameMap = new HashMap<>(properties.size());
			for (Property property : properties) {
				dmEntityPropertyNameMap.put(property.getName(), property);
			}
		}
		return dmEntityPropertyNameMap;
	}

	/**
	 * Builds a new DSMeta on every call, holding exactly one entity: this visitor's dsMetaEntity.
	 */
	public DSMeta getMeta() {
		DSMeta dsMeta = new DSMeta();
		dsMeta.setEntities(new ArrayList<DSMetaEntity>());
		dsMeta.getEntities().add(dsMetaEntity);
		return dsMeta;
	}
	
	@Override
	public MetaInfo getMetaInfo() {
		return metaInfo;
	}
}
