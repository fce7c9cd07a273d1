/*
 * Copies each dataset entry of a dashboard import into a new temporary upload file. It then
 * appends that file's name to the dashboard import model's file keys for the subject reference
 * type.
 */
package com.dornemex.abi.manage.imexport.collector.dashboard;

import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * 仪表盘关联数据集
 */
public class DsbWidgetSchemaCollecor implements ICollectable {
    /**
     * This has the same value as the constant in DsbWidgetSchemaPropertyCollector, so dataset
     * files and dataset properties are both filed under the subject type.
     */
    public static final RefTypeEnum refType = RefTypeEnum.subject;
    @Override
    public void collect(ZipInputStream zis, String[] zipEntryPath,
            AbstractThemeImportModel exportThemeCollectModel)
            throws ImportThemeException {
        DashboardImportModel dashboardImportModel = (DashboardImportModel)exportThemeCollectModel;
        // The list is created and attached when missing, so every dataset entry of one import adds
        // to a single list.
        List<String> schemaFileKeys = dashboardImportModel.getFileKeys(refType);
        if (schemaFileKeys == null) {
            schemaFileKeys = new ArrayList<String>();
            dashboardImportModel.setFileKeys(refType, schemaFileKeys);
        }
        try {
            // The whole entry is read first, so no temporary file is made when the read fails. The
            // key is added only after the write returns.
            byte[] dsbSchemaContent = ImportUtil.getBytesFromZipInputStream(zis);
            IFile qingFile = FileFactory.newTempFile(TempFileType.UPLOAD);
            String fileKey = qingFile.getName();
            qingFile.write(new CopyWriteCall(new ByteArrayInputStream(dsbSchemaContent), false), true);
            schemaFileKeys.add(fileKey);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }

}
