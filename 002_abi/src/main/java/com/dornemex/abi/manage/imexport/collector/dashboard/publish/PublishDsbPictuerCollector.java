/*
 * Copies an image entry from the zip into a new upload temp file and records that file's name
 * under the picture ref type of the publish model. Each call adds one key, so several images for
 * one publish build up in a single list in entry order. Read and write failures surface as
 * ImportThemeException.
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

public class PublishDsbPictuerCollector extends
        AbstractDashboardPublishModelCollector {

    @Override
    protected void doCollect(ZipInputStream zis,
            DashboardPublishImportModel publishImportModel)
            throws ImportThemeException {
        try {
            byte[] imageContent = ImportUtil
                    .getBytesFromZipInputStream(zis);
            // The whole entry is held in memory first, then written through CopyWriteCall into the
            // temp file.
            IFile file = FileFactory.newTempFile(TempFileType.UPLOAD);
            // The temp file's name is the key kept in the model for this image.
            String imageFileName = file.getName();
            file.write(
                    new CopyWriteCall(new ByteArrayInputStream(imageContent),
                            false), true);
            List<String> pictureFileKeys = publishImportModel
                    .getFileKeys(RefTypeEnum.picture);
            // For the first picture of this publish, the list is created and registered on the
            // model before the add.
            if (pictureFileKeys == null) {
                pictureFileKeys = new ArrayList<String>();
                publishImportModel.setFileKeys(RefTypeEnum.picture,
                        pictureFileKeys);
            }
            pictureFileKeys.add(imageFileName);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }
}
