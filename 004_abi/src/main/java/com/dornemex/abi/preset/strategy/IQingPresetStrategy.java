/*
 * Declares a strategy for locating preset resources. It offers path getters for each resource
 * kind, directory listings under a given path, stream access to files, a product-name check for
 * imports, jar URL lookup and extraction of the last directory name.
 */
package com.dornemex.abi.preset.strategy;

import com.dornemex.abi.common.strategy.ICustomStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Set;

public interface IQingPresetStrategy extends ICustomStrategy {

    String getPath();

    String getRptPath();

    String getQMPath();

    String getPicturePath();
    
    String getFontPath();

    String getEmbeddedPath();

    String getMapPath();

    String getCodePath();

    /**
     * The directory listing methods take a path argument and may fail with IOException. The stream
     * and separator getters declare no checked exception.
     */
    Set<String> getPkgDirectorys(String path) throws IOException;

    Set<String> getBizPkgDirectorys(String path) throws IOException;

    Set<String> getRptDirectorys(String path) throws IOException;

    Set<String> getQMDirectorys(String path) throws IOException;

    InputStream getFileInputStream(String path);

    String getFileSeparator();

    /**
     * 用产品名称检查数据是否能通过导入
     */
    boolean verifyProductName(String productName);


    /**
     * 获取路径对应的jar的url列表
     */
    List<URL> getJarUrls(String path) throws IOException;


    @Deprecated
    boolean ignoreExecuteInProduct(String productName);

    /**
     * 获取纯文件夹名称，比如file:/d:/ces/test/abi/axis2-adb/xml, 返回xml
     */
    String getPureDirectoryName(String directoryName);
}
