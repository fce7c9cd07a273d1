package com.dornemex.abi.data.domain.source.plugin;

import com.dornemex.abi.data.model.runtime.plugin.FileContext;

/**
 * 文件扩展插件：由宿主通过 FileExtensionPluginManager.registerGetter 提供
 */
public interface IFileExtensionPlugin {

    /**
     * 下载数据建模的源文件前调用；插件可替换 fileContext 中的输入流（如解密），置为 null 则沿用原流
     */
    void beforeDownloadFile(FileContext fileContext) throws Exception;
}
