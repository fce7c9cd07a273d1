/*
 * Caches one subclass-defined payload in a temporary file and keeps that file's name in the
 * session under a caller-given key, so a later instance built with the same key finds it again.
 * Subclasses supply write and read. save streams write into a new temp file and records its name;
 * load opens that file and passes the stream to read; delete removes both the file and the session
 * entry. The public operations go through exists, which needs both a stored name and an existing
 * file.
 */
package com.dornemex.abi.common.cache;

import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.util.CloseUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractFileCache {

  // 会话中保存临时文件名的键
  protected String _key;
  // 临时文件名
  private String _fileName;
  // 临时文件类型
  private TempFileType _fileType;
  
  public AbstractFileCache(String key, TempFileType fileType) {
    _key = key;
    _fileType= fileType;
    
    // The name is read only here; a null result means nothing was saved under this key, and exists
    // then reports false.
    _fileName = SessionUtil.get(_key);
  }
  
  //首先从sessionUtil中获取对应的临时目录文件对象,然后删除这个临时目录文件对象,最后清楚sessionUtil中存储的信息的
  public final void delete() {
    if (exists())
      // 删除文件,先获取文件的更新器对象,然后根据文件名和文件类型删除对应的文件对象
      FileFactory.newFileUpdater(null, _fileType, _fileName).delete();
    
    // The session entry is removed even when no file was found, so the key does not keep a stale
    // name.
    SessionUtil.remove(_key);
  }
  
  //根据文件类型和文件名判断文件是否存在(也就是判断临时目录中是否存在该文件对象)
  public final boolean exists() {
    if (_fileName == null)
      return false;
      // 根据文件类型和文件名获取文件访问器,然后判断文件是否存在
    return FileFactory.newFileVisitor(_fileType, _fileName).exists();
  }
  //读取临时文件的内容
  public final void load() throws IOException {
    ABIInputStream in = null;
    if (!exists())
      throw new FileNotFoundException("FileCache key:" + _key);
      
    try {
      in = this.getInputStream();
      this.read(in);
    } finally {
      // Closing runs whether read returns or throws, so a failing subclass does not leave the
      // stream open.
      CloseUtil.close(in);
    }
  }

  
  /**
   * Each save writes a new temp file instead of overwriting the old one; the name is recorded only
   * after write returns, so a failed write keeps the previous name.
   */
  public final void save() throws IOException {
    //获取临时目录下的TempFile文件对象
    IFile tempFile = FileFactory.newTempFile(_fileType);
    // 将内容写入到临时文件对象中
    tempFile.write(new IWriteCall() {
      public void call(OutputStream out) throws IOException {
        AbstractFileCache.this.write(out);
      }
    } , true);
    
    _fileName = tempFile.getName();
    SessionUtil.set(_key, tempFile.getName());
  }
  
  protected abstract void read(InputStream in) throws IOException;

  protected abstract void write(OutputStream out) throws IOException;
  
  protected final ABIInputStream getInputStream() throws IOException {
    if (!exists())
      throw new FileNotFoundException("FileCache key:" + _key);
      
    //获取临时目录下对应的文件的输入流
    return FileFactory.newFileVisitor(_fileType, _fileName).getInputStream();
  }
  
  /**
   * Reports 0 instead of throwing when there is no file, unlike getInputStream.
   */
  protected final long getInputStreamLength() throws IOException {
    if (!exists())
      return 0;
    //获取临时目录下对应的文件的长度
    return FileFactory.newFileVisitor(_fileType, _fileName).getLength();
  }
}
