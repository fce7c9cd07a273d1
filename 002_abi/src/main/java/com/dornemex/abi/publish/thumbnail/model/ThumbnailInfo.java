/*
 * Extends the default thumbnail info with three extra references: a schedule, a schema id and a
 * model book. Each is a plain field with a getter and setter. None of them is validated, so any
 * may be null until it is set.
 */
package com.dornemex.abi.publish.thumbnail.model;

import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.publish.lapp.model.DefaultThumbnailInfo;
import com.dornemex.abi.schedule.model.Schedule;

public class ThumbnailInfo  extends DefaultThumbnailInfo {

	/**
	 * Setters store the given object as is, without copying or checking it.
	 */
	private Schedule schedule;
	
	/**
	 * 方案ID
	 */
	private String schemaId;
	
	private ModelBook modelBook;
	
	
	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	
	public void setSchemaId(String schemaId) {
		this.schemaId = schemaId;
	}
	
	public String getSchemaId() {
		return schemaId;
	}

	public ModelBook getModelBook() {
		return modelBook;
	}

	public void setModelBook(ModelBook modelBook) {
		this.modelBook = modelBook;
	}

}
