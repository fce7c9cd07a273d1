/*
 * Lets a service receive the data source creator that it queries through.
 */
package com.dornemex.abi.service;

import com.dornemex.abi.domain.AbstractDomain;

public interface IExecutable {
    void setDataSourceCreator(AbstractDomain.IDataSourceCreator dsc);
}
