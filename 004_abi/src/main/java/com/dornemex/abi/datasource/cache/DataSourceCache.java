/*
 * Keeps one cached data set per key as a temporary TEMP_QS file, with the key mapped to that
 * file's name in the global session store. The constructor reads the stored name. createWriter
 * makes a fresh file and stores its name for an hour. exists, createVisitor and remove act on
 * whichever name this object currently holds, so a visitor sees the file from this object's last
 * createWriter, or else the one the session held at construction.
 */
package com.dornemex.abi.datasource.cache;

import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;

import java.util.concurrent.TimeUnit;

public class DataSourceCache {

    private String _key;
    private String _fileName;

    /**
     * Lifetime of the session entry in seconds: 60 * 60 = 3600, one hour.
     */
    private static final int EXPIRE_TIME = 60 * 60;

    public DataSourceCache(String key) {
        _key = key;

        // Read only once here, so a later createWriter on another object for the same key does not
        // change this object's copy.
        _fileName = SessionUtil.getGlobalSessionImpl().get(key);
    }

    /**
     * 获得缓存key
     *
     * @return 缓存key
     */

    public String getKey() {
        return _key;
    }

    /**
     * 判断缓存文件是否存在
     *
     * @return <code>true</code>存在
     */
    public boolean exists() {
        //直接判断文件是否存在
        return FileFactory.newFileVisitor(TempFileType.TEMP_QS, _fileName).exists();
    }

    /**
     * 删除本地缓存
     *
     * @return <code> true</code>删除成功
     */
    public boolean remove() {
        //删除缓存数据
        SessionUtil.getGlobalSessionImpl().remove(_key);

        //删除本地文件
        return FileFactory.newFileUpdater(null, TempFileType.TEMP_QS, _fileName).delete();
    }

    /**
     * 创建autumn文件写
     *
     * @return <code>IDataSourceWriter</code>
     *
     */
    public IDataSourceWriter createWriter() {
        //1. 创建autumn文件
        IFile qingFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
        _fileName = qingFile.getName();

        //2. 设置缓存值，过期时间为1个小时
        SessionUtil.getGlobalSessionImpl().set(_key, qingFile.getName(), EXPIRE_TIME, TimeUnit.SECONDS);

        return new QSDataSourceWriter(qingFile);
    }


    /**
     * 创建本地文件访问器
     *
     * @return <code>IDataSourceVisitor</code>
     *
     */
    public IDataSourceVisitor createVisitor() throws AbstractDataSourceException {
        IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.TEMP_QS, _fileName);
        return new QSDataSourceVisitor(qingFileVisitor);
    }
}
