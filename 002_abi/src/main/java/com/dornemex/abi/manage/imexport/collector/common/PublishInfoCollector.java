/*
 * Records one publish entry of an import. It files a publish import model under the publish name
 * taken from the entry path, then parses the entry's XML into the publish model this collector was
 * built with. Both models come from the constructor, so each collector carries one fixed pair of
 * models.
 */
package com.dornemex.abi.manage.imexport.collector.common;

import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.model.po.AbstractPublishModel;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class PublishInfoCollector implements ICollectable{
    
    private AbstractPublishModel publishModel;
    
    private AbstractPublishImportModel publishImportModel;
    
    public PublishInfoCollector(AbstractPublishModel publishModel, AbstractPublishImportModel publishImportModel) {
        this.publishModel = publishModel;
        this.publishImportModel = publishImportModel;
    }
    
    @Override
    public void collect(ZipInputStream zis, String[] zipEntryPath, AbstractThemeImportModel themeImportModel) 
            throws ImportThemeException {
        Map<String, AbstractPublishImportModel> publishImportModels = themeImportModel.getPublishImportModels();
        if (publishImportModels == null) {
            publishImportModels = new HashMap<String, AbstractPublishImportModel>();
            themeImportModel.setPublishImportModels(publishImportModels);
        }
        // The fourth path segment is the publish name. A path with fewer than four segments throws
        // ArrayIndexOutOfBoundsException.
        String publishName = zipEntryPath[3];
        // This local variable hides the field. When the name is already mapped, the earlier model
        // receives the parsed publish model, and the constructor's model is not added.
        AbstractPublishImportModel publishImportModel = publishImportModels.get(publishName);
        if (publishImportModel == null) {
            publishImportModel = this.publishImportModel;
            publishImportModels.put(publishName, publishImportModel);
        }
        try {
            // The same publishModel instance is filled and attached on every call.
            publishModel.fromXml(XmlUtil.loadRootElement(ImportUtil.getInputStreamFromZipInputStream(zis)));
            publishImportModel.setPublishModel(publishModel);
        } catch (XmlParsingException e) {
            throw new ImportThemeException(e);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
        
    }
}
