/*
 * Binds one DBSource to the domain implementation chosen for it and forwards every operation to
 * that domain together with the bound source. Operations that take a RuntimeEntity first point the
 * entity's source at the bound DBSource, overwriting what it held. The domain and the iterators it
 * creates read connection details from that entity. The constructor selects the domain and gives
 * it the connection factory, so every later call reaches a configured domain. No other state is
 * kept.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.domain.source.IDataSourceIterator;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.abi.data.domain.source.db.IConnectionFactory;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;

import java.util.List;
import java.util.Map;

public class DBSourceDelegateDomain {
    /**
     * Chosen once from the bound source, and every call goes to this same instance.
     */
    private AbstractDBSourceDomain dbSourceDomain;
    /**
     * Handed to the domain on each call, either as an argument or through the runtime entity.
     */
    private DBSource dbSource;

    public DBSourceDelegateDomain(DBSource dbSource, IConnectionFactory connectionFactory) throws UnSupportDataSourceException {
        this.dbSource = dbSource;
        // The implementation is chosen from the source itself, before the connection factory is
        // attached.
        this.dbSourceDomain = AbstractDBSourceDomain.newInstance(dbSource);
        // Set before the constructor returns, so every forwarded call sees the factory.
        this.dbSourceDomain.setConnectionFactory(connectionFactory);
    }

    /**
     * 获得设计时数据对象
     *
     * @param userContext
     * @param associationName
     * @return
     * @throws AbstractDBSourceException 数据库源类异常
     * @throws AbstractMacroException    宏类异常
     */
    public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, String associationName) throws AbstractDBSourceException, AbstractMacroException {
        // The associate name is resolved by the domain against the bound source, not against any
        // entity.
        return this.dbSourceDomain.getDesigntimeDataObject(userContext, dbSource, associationName);
    }

    /**
     * 获得预览数据对象
     *
     * @param userContext
     * @param runtimeEntity
     * @param previewLimit
     * @return
     * @throws AbstractDBSourceException 数据库源类异常
     * @throws AbstractMacroException    宏类异常
     */
    public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int previewLimit) throws AbstractDBSourceException, AbstractMacroException {
        // Mutates the caller's entity, which stays bound to this source after the call returns.
        runtimeEntity.setSource(dbSource);
        return this.dbSourceDomain.getPreviewData(userContext, runtimeEntity, previewLimit);
    }

    /**
     * 数据提取
     *
     * @param userContext
     * @param dataSourceWriter
     * @param runtimeEntity
     * @param progressProcessor
     * @return
     * @throws AbstractSourceException       抽象源类异常
     * @throws DataSourcePersistenceException 数据源持久化异常
     * @throws InterruptedException          中断异常
     */
    public String extractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
                              ProgressProcessor progressProcessor) throws AbstractSourceException, DataSourcePersistenceException, InterruptedException {
        // Same rebinding as for previews. The returned string comes straight from the domain's
        // extraction.
        runtimeEntity.setSource(dbSource);
        return this.dbSourceDomain.extractData(userContext, dataSourceWriter, runtimeEntity, progressProcessor);
    }

    /**
     * 获得数据对象数量
     *
     * @param userContext
     * @param runtimeEntity
     * @return
     * @throws AbstractDBSourceException 数据库源类异常
     * @throws AbstractMacroException    宏类异常
     */
    public long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractDBSourceException, AbstractMacroException {
        // The count runs against the source set here, not against any source the entity held
        // before.
        runtimeEntity.setSource(dbSource);
        return this.dbSourceDomain.getDataCount(userContext, runtimeEntity);
    }

    /**
     * 创建数据源迭代器
     *
     * @param userContext
     * @param runtimeEntity
     * @return
     * @throws AbstractSourceException 抽象源类异常
     */
    public IDataSourceIterator createDataSourceIterator(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
        // The rebinding must come first because iterators such as JDBCDataSourceIterator read and
        // cast the entity's source in their constructor.
        runtimeEntity.setSource(dbSource);
        return this.dbSourceDomain.createDataSourceIterator(userContext, runtimeEntity);
    }

    /**
     * 获得可用数据库Schemas
     *
     * @param userContext
     * @return
     * @throws AbstractSourceException      抽象源类异常
     * @throws AbstractIntegratedException 抽象集成异常类
     */
    public Map<String, String> getUsableSchemas(UserContext userContext) throws AbstractSourceException, AbstractIntegratedException {
        // Listing schemas needs only the source, so no entity is touched.
        return this.dbSourceDomain.getUsableSchemas(userContext, dbSource);
    }

    /**
     * 获得可用数据库实体
     *
     * @param userContext
     * @return
     * @throws AbstractSourceException      抽象源类异常
     * @throws AbstractIntegratedException 抽象集成异常类
     */
    public AbstractNode getUsableEntities(UserContext userContext) throws AbstractSourceException, AbstractIntegratedException {
        // Returns the domain's tree of entities for the bound source unchanged.
        return this.dbSourceDomain.getUsableEntities(userContext, dbSource);
    }

    /**
     * 获得可用存储过程
     *
     * @param userContext
     * @return
     * @throws AbstractSourceException 抽象源类异常
     */
    public AbstractNode getStoredProcedures(UserContext userContext) throws AbstractSourceException {
        // Stored procedures are listed from the bound source without an entity.
        return this.dbSourceDomain.getStoredProcedures(userContext, dbSource);
    }

    /**
     * 获得使用的存储过程参数
     *
     * @param userContext
     * @param storedProcedureName
     * @return
     * @throws AbstractSourceException 抽象源类异常
     */
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, String storedProcedureName) throws AbstractSourceException {
        // The procedure name is looked up in the bound source.
        return this.dbSourceDomain.getStoredProcedureParameters(userContext, dbSource, storedProcedureName);
    }

    /**
     * 检查实体宏值权限
     *
     * @param userContext
     * @param entity
     * @throws AbstractMacroException 宏类异常
     */
    public void checkEntityMacroValPermission(UserContext userContext, Entity entity) throws AbstractMacroException {
        // Forwards to the domain's source-level macro check. The entity is passed as given and is
        // not rebound.
        this.dbSourceDomain.checkDBSourceMacroValPermission(userContext, dbSource, entity);
    }
}
