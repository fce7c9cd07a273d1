/*
 * Reads one zip entry and stores what it holds into the import model.
 */
package com.dornemex.abi.manage.imexport.collector;

import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;

import java.util.zip.ZipInputStream;

/**
 * 加载器,该类用于将不同的流加载成不同的属性最终保存到AbstractThemeImportModel中
 */
public interface ICollectable {
    /**
     * Any failure must be reported as ImportThemeException, the only checked exception this method
     * allows.
     */
    public void collect(ZipInputStream zis, String[] zipEntryPath, AbstractThemeImportModel exportThemeCollectModel)
            throws ImportThemeException;
}
