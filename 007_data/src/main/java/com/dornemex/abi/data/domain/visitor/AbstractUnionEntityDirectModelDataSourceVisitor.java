/*
 * Narrows the direct-model visitor base to union entities. The constructor accepts only a
 * UnionEntity, and subclasses read it back through a typed getter.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSMetaEntity;

import java.util.Set;

public abstract class AbstractUnionEntityDirectModelDataSourceVisitor extends AbstractEntityDirectModelDataSourceVisitor {

	public AbstractUnionEntityDirectModelDataSourceVisitor(UserContext userContext,
			AbstractSource source, UnionEntity entity, DSMetaEntity dsMetaEntity,
			Set<String> whitePropertySet, String ownerId) throws AbstractDataSourceException {
		super(userContext, source, entity, dsMetaEntity, whitePropertySet, ownerId);
	}

	protected UnionEntity getUnionEntity() {
		// The cast holds as long as dmEntity is the entity given to the constructor, which here is
		// always a UnionEntity.
		return (UnionEntity)super.dmEntity;
	}


}
