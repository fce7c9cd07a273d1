/*
 * Callback that produces a file's bytes; the writer that opened the stream owns it and closes it.
 */
package com.dornemex.abi.filesystem.manager.api;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the content of a file into the stream that IFile.write opens.
 */
public interface IWriteCall {

    void call(OutputStream outputStream) throws IOException;
}
