/*
 * Saves a map's thumbnail from an import zip: it reads the current entry into memory, copies it
 * into a new upload temp file, and sets that file's name as the thumbnail on the model that
 * allMapModel holds, not on mapModel itself.
 */
package com.dornemex.abi.map.imexport.collector.monolayer;

import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.map.imexport.collector.IMapCollectable;
import com.dornemex.abi.map.imexport.model.ImportMapModel;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * 在zip文件中将地图缩略图文件收集起来
 *
 */
public class MapThumbnailCollector implements IMapCollectable
{
    @Override
    public void collect(ZipInputStream zis, ImportMapModel mapModel, Map<String, ImportMapModel> allMapModel)
    {
        try {
            ByteArrayInputStream mapModelContent = ImportUtil.getInputStreamFromZipInputStream(zis);
            IFile qingFile = FileFactory.newTempFile(TempFileType.UPLOAD);
            qingFile.write(new CopyWriteCall(mapModelContent, false), true);
            // The key is namespace/group/map, e.g. ns, g, m give ns/g/m; allMapModel must already
            // hold an entry under it.
            String path = mapModel.getNameSpace() + "/" + mapModel.getMapGroupName() + "/"
                + mapModel.getMapName();
            ImportMapModel copyMapModel = allMapModel.get(path);
            copyMapModel.setThumbnail(qingFile.getName());
        } catch (IOException e) {
            // An IOException is only logged; the method returns normally and the thumbnail is not
            // set by this call.
            LogUtil.error(e.getMessage(), e);
        }
    }
}
