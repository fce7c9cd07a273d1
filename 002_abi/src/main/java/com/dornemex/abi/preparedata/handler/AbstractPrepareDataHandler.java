/*
 * Base for prepare-data handlers: it keeps the prepare context passed at construction, and each
 * subclass builds its data source from that context by implementing createDataSource, which may
 * fail with PrepareDataException.
 */
package com.dornemex.abi.preparedata.handler;

import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;

public  abstract class AbstractPrepareDataHandler {
    protected IPrepareDataContext prepareContext ;

    public AbstractPrepareDataHandler(IPrepareDataContext prepareContext){
        this.prepareContext = prepareContext;
    }

    protected IPrepareDataContext getPrepareContext() {
        return this.prepareContext;
    }

    public abstract void createDataSource() throws PrepareDataException;
}
