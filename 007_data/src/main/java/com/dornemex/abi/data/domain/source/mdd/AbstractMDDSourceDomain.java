/*
 * Base for multidimensional data source domains. It extends AbstractDataSourceDomain and leaves
 * both listing operations abstract: each takes an AbstractSource and returns NameVO lists.
 * getCatlog is redeclared so that its throws clause names AbstractMDDSourceException.
 */
package com.dornemex.abi.data.domain.source.mdd;

import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.IGetCatlogable;
import com.dornemex.abi.data.exception.AbstractMDDSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.vo.NameVO;

import java.util.List;

public abstract class AbstractMDDSourceDomain extends AbstractDataSourceDomain implements IGetCatlogable {


    @Override
    public abstract List<NameVO> getCatlog(AbstractSource source) throws AbstractMDDSourceException;

    /**
     * MDD的Cube合集
     * 在创建MDD源的时候通过该接口获得cubes的结构作为数据源结构
     */
    public abstract List<NameVO> getSchema(AbstractSource source) throws AbstractMDDSourceException;


}
