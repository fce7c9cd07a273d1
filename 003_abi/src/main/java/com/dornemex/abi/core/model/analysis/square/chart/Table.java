/*
 * Models a table chart: three FieldSet slots for column, row and marks, an optional per-field
 * column width map, and measure-group layout settings. fromXmlImpl and toXmlImpl persist the three
 * slots and the width map. The measure-group lists, placement and position index are neither
 * written nor read there, while copyImpl carries them over. The slots start null, so fromXmlImpl
 * or the setters must fill them before toXmlImpl, copyImpl or visitAllFields run.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;

import java.util.List;

public class Table extends AbstractChart {

	private FieldSet column;

	private FieldSet row;
	private FieldSet marks;
	/**
	 * Maps a field key to a column width. It stays null unless set, or read from a columnWidthMap
	 * element with at least one entry.
	 */
	private java.util.Map<String, Integer> columnWidthMap;
	//度量组所引用的字段配置信息
	private List measureGroups;
	//度量组在二维布局的字段配置信息
	private List measureGroupLayout;
	/**
	 * 度量在自由组合布局时的放置方式
	 */
	private String measurePlacement;
	// 度量数据所在的列位置
	private int measurePositionIndex = -1;

	public Table() {
		super(SquareChartType.Table);
	}

	public FieldSet getColumn() {
		return this.column;
	}

	public void setColumn(FieldSet column) {
		this.column = column;
	}

	public FieldSet getRow() {
		return this.row;
	}

	public void setRow(FieldSet row) {
		this.row = row;
	}

	public FieldSet getMarks() {
		return this.marks;
	}

	public void setMarks(FieldSet marks) {
		this.marks = marks;
	}

	public java.util.Map<String, Integer> getColumnWidthMap() {
		return columnWidthMap;
	}

	public void setColumnWidthMap(java.util.Map<String, Integer> columnWidthMap) {
		this.columnWidthMap = columnWidthMap;
	}

	public List getMeasureGroups() {
		return measureGroups;
	}

	public void setMeasureGroups(List measureGroups) {
		this.measureGroups = measureGroups;
	}

	public List getMeasureGroupLayout() {
		return measureGroupLayout;
	}

	public void setMeasureGroupLayout(List measureGroupLayout) {
		this.measureGroupLayout = measureGroupLayout;
	}

	public String getMeasurePlacement() {
		return measurePlacement;
	}

	public void setMeasurePlacement(String measurePlacement) {
		this.measurePlacement = measurePlacement;
	}

	public int getMeasurePositionIndex() {
		return measurePositionIndex;
	}

	public void setMeasurePositionIndex(int measurePositionIndex) {
		this.measurePositionIndex = measurePositionIndex;
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new TableChartProperty();
	}

	@Override
	protected void toXmlImpl(IXmlElement node) {
		IXmlElement nodeColumn = XmlUtil.createNode("column");
		this.column.toXml(nodeColumn);
		node.addChild(nodeColumn);

		IXmlElement nodeRow = XmlUtil.createNode("row");
		this.row.toXml(nodeRow);
		node.addChild(nodeRow);

		IXmlElement nodeMarks = XmlUtil.createNode("marks");
		this.marks.toXml(nodeMarks);
		node.addChild(nodeMarks);

		// A null or empty map writes no element at all, so reading it back leaves columnWidthMap
		// untouched. For a map holding sales mapped to 120, the output is a columnWidthMap element
		// with one entry child whose field is sales and whose width is 120. Entries follow the
		// map's own iteration order.
		if (this.columnWidthMap != null && !this.columnWidthMap.isEmpty()) {
			IXmlElement nodeWidthMap = XmlUtil.createNode("columnWidthMap");
			for (java.util.Map.Entry<String, Integer> entry : this.columnWidthMap.entrySet()) {
				IXmlElement nodeEntry = XmlUtil.createNode("entry");
				nodeEntry.setAttribute("field", entry.getKey());
				nodeEntry.setAttribute("width", String.valueOf(entry.getValue()));
				nodeWidthMap.addChild(nodeEntry);
			}
			node.addChild(nodeWidthMap);
		}
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
		IXmlElement nodeColumn = node.getChild("column");
		this.column = new FieldSet();
		this.column.fromXml(nodeColumn);

		IXmlElement nodeRow = node.getChild("row");
		this.row = new FieldSet();
		this.row.fromXml(nodeRow);

		IXmlElement nodeMarks = node.getChild("marks");
		this.marks = new FieldSet();
		this.marks.fromXml(nodeMarks);

		// Uses XmlUtil.getChild and tests for null because the width map element is optional,
		// unlike the three slots read above.
		IXmlElement nodeWidthMap = XmlUtil.getChild(node, "columnWidthMap");
		if (nodeWidthMap != null) {
			List<IXmlElement> entries = XmlUtil.getChildren(nodeWidthMap, "entry");

			if (entries != null && !entries.isEmpty()) {
				this.columnWidthMap = new java.util.HashMap<String, Integer>();

				for (IXmlElement entryNode : entries) {
					String field = entryNode.getAttribute("field");
					String width = entryNode.getAttribute("width");
					// An entry lacking either attribute is skipped. A width that is not a decimal
					// integer makes Integer.parseInt throw NumberFormatException, and a repeated
					// field keeps the last width read.
					if (field != null && width != null) {
						// 向columnWidthMap中加数据
						this.columnWidthMap.put(field, Integer.parseInt(width));
					}
				}
			}
		}
	}

	@Override
	protected AbstractChart copyImpl() {
		Table instance = new Table();
		instance.column = this.column.copy();
		instance.row = this.row.copy();
		instance.marks = this.marks.copy();
		// The width map is copied into a new HashMap with the same entries, so adding or removing
		// widths on the copy leaves this table's map as it is.
		if (this.columnWidthMap != null) {
			instance.columnWidthMap = new java.util.HashMap<String, Integer>(this.columnWidthMap);
		}
		// 度量组配置按引用共享
		instance.measureGroups = this.measureGroups;
		instance.measureGroupLayout = this.measureGroupLayout;
		instance.measurePlacement = this.measurePlacement;
		instance.measurePositionIndex = this.measurePositionIndex;
		return instance;
	}

	@Override
	public void visitAllFields(AbstractFieldVisitor visitor) {
		// Row is visited before column and marks, which differs from the column, row, marks order
		// of the XML.
		visitor.visit(this.row);
		visitor.visit(this.column);
		visitor.visit(this.marks);
	}
}
