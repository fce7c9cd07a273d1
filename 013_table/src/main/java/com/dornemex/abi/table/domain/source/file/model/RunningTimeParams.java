/*
 * Mutable bag of inputs that callers fill with setters and pass to topNRow and getTotalRowCount.
 * It carries the writer, the runtime filter, two runtime entities, the file source domain, the
 * source, a row limit, the title line and a preview flag. Nothing is validated. Object fields
 * default to null, topN to 0, titleLine to 1 and isPreview to true.
 */
package com.dornemex.abi.table.domain.source.file.model;

import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.table.domain.source.file.domain.IFileSourceDomain;

/**
 * 运行期输入参数
 */
public class RunningTimeParams {

	private IDataSourceWriter dataSourceWriter;

	private IRuntimeFilter runtimeFilter;

	private RuntimeEntity runtimeEntity;

	private IFileSourceDomain fileSourceDomain;

	private AbstractSource source;
	
	private int topN;
	
	private RuntimeEntity sourceRuntimeEntity;
	
	public RuntimeEntity getSourceRuntimeEntity() {
		return sourceRuntimeEntity;
	}

	public void setSourceRuntimeEntity(RuntimeEntity sourceRuntimeEntity) {
		this.sourceRuntimeEntity = sourceRuntimeEntity;
	}

	public int getTopN() {
		return topN;
	}

	/**
	 * This limit is separate from AbstractFileModel.topN, which the models use when sampling
	 * column types.
	 */
	public void setTopN(int topN) {
		this.topN = topN;
	}

	/**
	 * excel标题行
	 */
	private int titleLine = 1;

	/**
	 * 是否只取预览
	 */
	private boolean isPreview = true;

	
	public boolean isPreview() {
		return isPreview;
	}

	/**
	 * Defaults to true until set.
	 */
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
		// In both models, 1 or less means the default header row. Values above 1 make Excel03Model
		// parse again with that row as the header, and Excel07Model passes the whole params object
		// to its parser.
		this.titleLine = titleLine;
	}
}
