/*
 * Data source whose data is cached in one file, identified by a file name and a store file type.
 * isMetaChanged decides whether the cached layout changed by opening both files as QS data and
 * comparing their field metadata index by index.
 */
package com.dornemex.abi.common.cache;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;

/**
 * 单个文件缓存的数据源
 */
public class SingleFileDataSource extends AbstractDataSource {

    private String fileName;

    private AbstractFileType storeFileType;

    public SingleFileDataSource() {

    }

    /**
     * Either argument may be null here, but isMetaChanged opens the file from both values.
     */
    public SingleFileDataSource(String fileName, AbstractFileType storeFileType) {
        this.fileName = fileName;
        this.storeFileType = storeFileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public AbstractFileType getStoreFileType() {
        return storeFileType;
    }

    public void setStoreFileType(AbstractFileType storeFileType) {
        this.storeFileType = storeFileType;
    }

    /**
     * The other source's file must exist; this source's file is opened without a check. The result
     * is true when the source types differ, the other file is missing or the field counts differ.
     * Otherwise the first differing field by name, display name, data type or hide flag gives
     * true. For example, 3 fields against 4 gives true without checking any field.
     */
    @Override
    public boolean isMetaChanged(AbstractDataSource dataSource) throws AbstractDataSourceException {
        if (!(dataSource instanceof SingleFileDataSource)) {
            return true;
        }
        SingleFileDataSource singleFileDataSource = (SingleFileDataSource) dataSource;
        IFileVisitor otherFile = FileFactory.newFileVisitor(singleFileDataSource.getStoreFileType(), singleFileDataSource.getFileName());
        IFileVisitor thisFile = FileFactory.newFileVisitor(this.getStoreFileType(), this.getFileName());
        if (otherFile.exists()) {
            QSDataSourceVisitor otherQsFile = new QSDataSourceVisitor(otherFile);
            QSDataSourceVisitor thisQsFile = new QSDataSourceVisitor(thisFile);
            MetaInfo otherMetaInfo = otherQsFile.getMetaInfo();
            MetaInfo thisMetaInfo = thisQsFile.getMetaInfo();
            if (otherMetaInfo.getSize() == thisMetaInfo.getSize()) {
                int size = otherMetaInfo.getSize();
                // Fields are compared by position, so the same fields in a different order count
                // as changed.
                for (int index = 0; index < size; index++) {
                    //字段名
                    String oldFieldName = otherMetaInfo.getFieldName(index);
                    String fieldName = thisMetaInfo.getFieldName(index);
                    if (!oldFieldName.equals(fieldName)) {
                        return true;
                    }
                    //字段展示名
                    String oldFieldDisplayName = otherMetaInfo.getFieldDisplayName(index);
                    String fieldDisplayName = thisMetaInfo.getFieldDisplayName(index);
                    if (!oldFieldDisplayName.equals(fieldDisplayName)) {
                        return true;
                    }
                    //字段类型
                    DataType oldFieldDataType = otherMetaInfo.getFieldDataType(index);
                    DataType fieldDataType = thisMetaInfo.getFieldDataType(index);
                    if(!oldFieldDataType.equals(fieldDataType)){
                        return true;
                    }
                    //字段是否隐藏
                    Boolean oldFieldHideType = otherMetaInfo.getFieldIsHides(index);
                    Boolean newFieldHidType = thisMetaInfo.getFieldIsHides(index);
                    if(!oldFieldHideType.equals(newFieldHidType)){
                        return true;
                    }
                }
            } else {
                return true;
            }

        } else {
            return true;
        }
        // Reached only when the other file exists, the counts match and every field agreed on all
        // four properties.
        return false;

    }
}
