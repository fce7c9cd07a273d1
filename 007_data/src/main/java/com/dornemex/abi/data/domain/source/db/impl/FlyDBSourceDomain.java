/*
 * Database source domain that raises the fetch size and resolves design-time entities itself.
 * getDesigntimeDataObject asks the adapter for a table creator, reads the table structure through
 * it and wraps the resulting Entity. When a macro cannot be found, it adds the user SQL's type to
 * the exception before rethrowing. prepareRelation links the first entity of a list to later
 * entities through the fixed key names id and _pid.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.AbstractDBTableCreator;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.macro.MacroNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.Field;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：飞流自创数据库源负载实现类
 */
public class FlyDBSourceDomain extends AbstractDBSourceDomain {

    // 硬编码
    private static final String FROM_ENTITY_PK = "id";
    // 硬编码
    private static final String TO_ENTITY_PK = "_pid";

    public FlyDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }

    /**
     * Replaces the base fetch size with 5000 rows per round trip.
     */
    @Override
    protected int getFetchSize() {
        return 5000;
    }

    @Override
    public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source,
                                                        String associateName) throws AbstractDBSourceException, AbstractMacroException {
        DBSource dataBase = (DBSource) source;
        AbstractDBTableCreator dbTable = jdbcAdapter.createDBTableCreator(dataBase, associateName);
        DesigntimeDataObject desigtimeDataObject = new DesigntimeDataObject();
        // Only macro exceptions are caught. A MacroNotFoundException gets a sqlType entry read
        // from the user SQL registered under the same associate name, while other macro exceptions
        // are rethrown unchanged.
        try {
            Table<Field> table = dbTable.getTablePeer(userContext);
            desigtimeDataObject.setEntity(Entity.fromTable(table));
        } catch (AbstractMacroException e) {
            // 宏未找到时，附加用户SQL的类型
            if ((Object) e instanceof MacroNotFoundException)
                e.putExceptionMassageMap("sqlType", dataBase.getUserSql(associateName).getSqlType());
            throw e;
        }
        return desigtimeDataObject;
    }

    /**
     * Builds one-to-many relations from the first entity's id to each later entity that has a _pid
     * property. Entities without _pid are skipped, and if the first entity lacks id the result is
     * empty. Example: A with id, B with _pid and C without it give the single relation A.id to
     * B._pid. The list must not be empty, since entities.get(0) is read unconditionally.
     */
    private List<Relation> prepareRelation(List<Entity> entities) {
        List<Relation> relations = new ArrayList<Relation>(10);
        Entity fromEntity = entities.get(0);
        if (null == fromEntity.getProperty(FROM_ENTITY_PK))
            return relations;
        Entity toEntity;
        for (int i = 1; i < entities.size(); i++) {
            toEntity = entities.get(i);
            if (null == toEntity.getProperty(TO_ENTITY_PK))
                continue;
            Relation relation = new Relation();
            relation.setFromEntity(fromEntity.getName());
            relation.setFromPointKeepFifthWheel(true);
            relation.setFromProperty(FROM_ENTITY_PK);
            relation.setToEntity(toEntity.getName());
            relation.setToPointKeepFifthWheel(false);
            relation.setToProperty(TO_ENTITY_PK);
            relation.setRelated(Relation.Related.From1ToN);
            relations.add(relation);
        }
        return relations;
    }
}
