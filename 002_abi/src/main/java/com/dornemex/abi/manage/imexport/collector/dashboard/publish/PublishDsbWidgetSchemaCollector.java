/*
 * Writes a widget schema entry from the zip to a new upload temp file and records the file name
 * among the publish model's file keys under the subject ref type. The entry bytes are read fully
 * into memory before the temp file is created. Each call appends one key, so multiple schema files
 * for a publish build up in entry order. IO failures are wrapped in ImportThemeException.
 */
package com.dornemex.abi.manage.imexport.collector.dashboard.publish;

import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

public class PublishDsbWidgetSchemaCollector extends
        AbstractDashboardPublishModelCollector {

    /**
     * This is the ref type the file keys are stored under. It holds the same value as
     * PublishDsbWidgetSchemaPropertyCollector.refType.
     */
    public static final RefTypeEnum refType = RefTypeEnum.subject;

    @Override
    protected void doCollect(ZipInputStream zis,
            DashboardPublishImportModel publishImportModel)
            throws ImportThemeException {
        try {
            byte[] dsbPublishSchemaContent = ImportUtil
                    .getBytesFromZipInputStream(zis);
            List<String> schemaFileKeys = publishImportModel
                    .getFileKeys(refType);
            // The list is created and registered before the temp file is written. If the write
            // throws, an empty list can remain on the model.
            if (schemaFileKeys == null) {
                schemaFileKeys = new ArrayList<String>();
                publishImportModel.setFileKeys(refType, schemaFileKeys);
            }
            IFile qingFile = FileFactory.newTempFile(TempFileType.UPLOAD);
            // The temp file's name becomes the key stored for this schema.
            String fileKey = qingFile.getName();
            qingFile.write(new CopyWriteCall(new ByteArrayInputStream(
                    dsbPublishSchemaContent), false), true);
            schemaFileKeys.add(fileKey);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }
}
