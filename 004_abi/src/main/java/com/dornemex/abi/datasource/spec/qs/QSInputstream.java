/*
 * Adapts an ABIInputStream to the columnar library's AbstractInputStream. length and seek go
 * straight to the wrapped stream, and a() returns that stream itself.
 */
package com.dornemex.abi.datasource.spec.qs;

import com.dornemex.abi.filesystem.stream.ABIInputStream;

import java.io.IOException;
import java.io.InputStream;

import q.datasource.io.AbstractInputStream;

class QSInputstream extends AbstractInputStream {

    private ABIInputStream abiInputStream;

    QSInputstream(ABIInputStream abiInputStream) {
        this.abiInputStream = abiInputStream;
    }

    public long length() {
        return abiInputStream.length();
    }

    public void seek(long paramLong) throws IOException {
        abiInputStream.seek(paramLong);
    }

    @Override
    protected InputStream a() {
        return abiInputStream;
    }
}
