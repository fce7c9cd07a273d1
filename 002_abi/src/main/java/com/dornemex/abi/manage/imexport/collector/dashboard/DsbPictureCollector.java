/*
 * Copies each dashboard picture entry into a new temporary upload file. It then records that
 * file's name under the picture reference type of the dashboard import model. The stored key is
 * the temporary file's name, not the entry name.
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
 * 仪表盘的图片收集器
 */
public class DsbPictureCollector implements ICollectable {

    @Override
    public void collect(ZipInputStream zis, String[] zipEntryPath,
            AbstractThemeImportModel exportThemeCollectModel)
            throws ImportThemeException {
        DashboardImportModel dashboardImportModel = (DashboardImportModel)exportThemeCollectModel;
        // The key list is created and attached on first use, so later pictures in the same import
        // append to it in entry order.
        List<String> pictureFileKeys = dashboardImportModel.getFileKeys(RefTypeEnum.picture);
        if (pictureFileKeys == null) {
            pictureFileKeys = new ArrayList<String>();
            dashboardImportModel.setFileKeys(RefTypeEnum.picture, pictureFileKeys);
        }
        try {
            // The whole entry is read into memory before the file is created, so a read failure
            // leaves no temporary file behind.
            byte[] imageContent = ImportUtil.getBytesFromZipInputStream(zis);
            IFile file = FileFactory.newTempFile(TempFileType.UPLOAD);
            String imageFileName = file.getName();
            file.write(new CopyWriteCall(new ByteArrayInputStream(imageContent), false), true);
            // The name is added only after the write returns, so a failed write adds no key.
            pictureFileKeys.add(imageFileName);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }

}
