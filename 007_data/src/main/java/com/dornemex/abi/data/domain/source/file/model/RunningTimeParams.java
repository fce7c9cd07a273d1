/*
 * Mutable parameter holder passed to the file models' row counting and preview calls. It carries
 * the output writer, filter, runtime entities, source, row limit, title line and preview flag. Of
 * these, only titleLine is read by the code shown here, and Excel03Model treats any value above 1
 * as a header row further down the sheet.
 */
package com.dornemex.abi.data.domain.source.file.model;

import com.dornemex.abi.data.domain.source.file.domain.IFileSourceDomain;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;

/**
 * @ClassName RunningTimeParams
 * @Description 文件数据源下的一些runningTimeParams
 *
 */
public class RunningTimeParams {
    
    private IDataSourceWriter dataSourceWriter;
    
    private IRuntimeFilter runtimeFilter;
    
    private RuntimeEntity runtimeEntity;
    
    private IFileSourceDomain fileSourceDomain;
    
    private AbstractSource source;
    
    /**
     * Defaults to 0 until set. It is separate from the model's own topN, which the models use for
     * column type detection.
     */
    private int topN;
    
    private RuntimeEntity sourceRuntimeEntity;
    
    /**
     * @return the sourceRuntimeEntity
     */
    public RuntimeEntity getSourceRuntimeEntity() {
        return sourceRuntimeEntity;
    }
    
    /**
     * @param sourceRuntimeEntity the sourceRuntimeEntity to set
     */
    public void setSourceRuntimeEntity(RuntimeEntity sourceRuntimeEntity) {
        this.sourceRuntimeEntity = sourceRuntimeEntity;
    }

    /**
     * @return the topN
     */
    public int getTopN() {
        return topN;
    }

    /**
     * @param topN the topN to set
     */
    public void setTopN(int topN) {
        this.topN = topN;
    }

    private int titleLine = 1;
    
    /**
     * Defaults to true, so a params object used without calling setPreview is in preview mode.
     */
    private boolean isPreview = true;
    
    public boolean isPreview() {
        return isPreview;
    }

    public void setPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }
    
    public void setDataSourceWriter(IDataSourceWriter dataSourceWriter) {
        this.dataSourceWriter = dataSourceWriter;
    }
    
    public void setRuntimeFilter(IRuntimeFilter runtimeFilter) {
        this.runtimeFilter = runtimeFilter;
    }
    
    public void setRuntimeEntity(RuntimeEntity runtimeEntity) {
        this.runtimeEntity = runtimeEntity;
    }
    
    public void setFileSourceDomain(IFileSourceDomain fileSourceDomain) {
        this.fileSourceDomain = fileSourceDomain;
    }
    
    public void setSource(AbstractSource source) {
        this.source = source;
    }
    
    public AbstractSource getSource() {
        return source;
    }
    
    public IFileSourceDomain getFileSourceDomain() {
        return fileSourceDomain;
    }
    
    public IDataSourceWriter getDataSourceWriter() {
        return dataSourceWriter;
    }
    
    public IRuntimeFilter getRuntimeFilter() {
        return runtimeFilter;
    }
    
    public RuntimeEntity getRuntimeEntity() {
        return runtimeEntity;
    }

	public int getTitleLine() {
		return titleLine;
	}

	public void setTitleLine(int titleLine) {
		this.titleLine = titleLine;
	}
    
}
