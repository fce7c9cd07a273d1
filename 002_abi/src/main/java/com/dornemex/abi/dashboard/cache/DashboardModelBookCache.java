/*
 * Caches a dashboard's raw bytes in a temp file of the dashboard cache type, keyed by the string
 * given to the constructor. getValue returns the in-memory copy and loads it from the file only
 * when none is held and the file exists. read and write are the hooks the base class uses, with a
 * 4-byte length prefix followed by that many bytes. toModelBook and toByteArrayInputStream reload
 * the file on every call, then parse the bytes as XML into a ModelBook or wrap them in a stream.
 */
package com.dornemex.abi.dashboard.cache;

import com.dornemex.abi.common.cache.AbstractFileCache;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 专门为dashboard设计的模型缓存
 */
public class DashboardModelBookCache extends AbstractFileCache {

    /**
     * Null until setValue or a load fills it; read replaces it wholesale.
     */
    private byte[] value;

    public DashboardModelBookCache(String key) {
        super(key, TempFileType.DSB_CACHE);
    }

    public byte[] getValue() throws IOException {
        // A held value is never refreshed from the file here; if neither a value nor a file
        // exists, null is returned.
        if(null == this.value && exists()){
            load();
        }
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    @Override
    protected void read(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(inputStream);
            // The int prefix fixes the array size, e.g. prefix 3 then reads exactly 3 bytes; a
            // negative prefix fails with NegativeArraySizeException, and a short stream makes
            // readFully throw EOFException.
            this.value = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(value);
        } finally {
            // In finally so the wrapper is handed to CloseUtil even when the read fails.
            CloseUtil.close(new Closeable[]{dataInputStream});
        }
    }

    @Override
    protected void write(OutputStream outputStream) throws IOException {
        outputStream = new DataOutputStream(outputStream);

        DataOutputStream dataOutputStream = ((DataOutputStream) outputStream);
        // Same layout that read expects; a null value fails here with NullPointerException. The
        // stream is flushed but left open for the caller.
        dataOutputStream.writeInt(value.length);
        dataOutputStream.write(value);
        dataOutputStream.flush();
    }
    
    public ModelBook toModelBook() throws PersistentModelParseException, PersistentModelTooModernException  {
        ModelBook modelBook = new ModelBook();
        IXmlElement xmlNode = null;
        try {
            //--读入filesystem--//
            load();
            //--加载xml对象转化IXmlElement--//
            ByteArrayInputStream bais = new ByteArrayInputStream(this.value);
            // Failures in load or XML parsing both become PersistentModelParseException; fromXml
            // sits outside the try, so its own exceptions pass through unwrapped.
            xmlNode = XmlUtil.loadRootElement(bais);
        } catch (Exception e) {
           throw new PersistentModelParseException(e);
        }
        modelBook.fromXml(xmlNode);
        return modelBook;
    }
    
    public ByteArrayInputStream toByteArrayInputStream(){
        ByteArrayInputStream bais = null;
        try {
            load();
            bais = new ByteArrayInputStream(this.value);
        } catch (IOException e) {
           // On a load failure the error is logged and null is returned instead of a stream.
           LogUtil.error(e.getMessage(), e);
        }
        return  bais;
    }

}
