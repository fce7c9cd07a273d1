/*
 * Adapts an ABIOutputStream to the columnar library's AbstractOutputStream, and a() returns the
 * wrapped stream itself.
 */
package com.dornemex.abi.datasource.spec.qs;

import com.dornemex.abi.filesystem.stream.ABIOutputStream;

import java.io.OutputStream;

import q.datasource.io.AbstractOutputStream;

class QSOutputstream extends AbstractOutputStream {
    
    private ABIOutputStream abiOutputStream;

    public QSOutputstream(ABIOutputStream abiOutputStream) {
        this.abiOutputStream = abiOutputStream;
    }

    @Override
    protected OutputStream a() {
        return abiOutputStream;
    }
}
