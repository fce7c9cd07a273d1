/*
 * Hands out iterators over one direct-model entity. Each iterator receives this visitor, so it can
 * read the visitor's property map and dsMetaEntity. hasData always answers true, and emptiness
 * only shows when an iterator runs.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.spec.IDataIterator;

import java.util.Set;

public class SingleEntityDirectModelDataSourceVisitor extends AbstractEntityDirectModelDataSourceVisitor
{
	protected String tag;
	
	public SingleEntityDirectModelDataSourceVisitor(UserContext userContext, AbstractSource source, Entity entity,
            DSMetaEntity dsMetaEntity, Set<String> whitePropertySet, String ownerId)
            throws AbstractDataSourceException
    {
        super(userContext, source, entity, dsMetaEntity, whitePropertySet,ownerId);
    }

    protected Entity getDMEntity()
    {
        return (Entity) dmEntity;
    }


    @Override
    public IDataIterator iterator() throws AbstractDataSourceException
    {
        // Each call creates a new iterator. Iterators share only this visitor and the values
        // passed in.
        return new SingleEntityDirectModelDataIterator(this, userContext, source, getDMEntity(), whitePropertySet,ownerId,metaInfo);
    }

    @Override
    public boolean hasData()
    {
        return true;
    }
    
    public void setTag(String tag) {
    	this.tag = tag;
    }
}
