/*
 * Serializes to a node named Temp. Each head value becomes one child, in array order, and the
 * measure index and sort direction are written as attributes. fromXml rebuilds the array from all
 * of the node's children in document order and then reads the attributes.
 */
package com.dornemex.abi.core.model.analysis.longer;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.ExecutableValue;
import com.dornemex.abi.core.model.analysis.common.Order;

import java.util.List;

/**
 * 排序通道：表头值、度量索引和排序方向
 */
public class SortingLane {

	private ExecutableValue[] headValue;
	/**
	 * Nullable: it stays null until setMeasureIndex or fromXml assigns it, and getMeasureIndex
	 * reports 0 in that case.
	 */
	private Integer measure;
	private Order order;

	public ExecutableValue[] getHeadValue() {
		return headValue;
	}

	public void setHeadValue(ExecutableValue[] headValue) {
		this.headValue = headValue;
	}

	public int getHeadValueCount() {
		// Throws NullPointerException until headValue has been set or read.
		return headValue.length;
	}

	public int getMeasureIndex() {
		return measure == null ? 0 : measure.intValue();
	}

	public void setMeasureIndex(int idx) {
		measure = idx;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("Temp");
		for (int i = 0; i < headValue.length; i++) {
			ExecutableValue value = headValue[i];
			IXmlElement item = value.toXml();
			node.addChild(item);
		}

		XmlUtil.writeAttrIntWhenExist(node, "measure", measure);
		XmlUtil.writeAttrWhenExist(node, "order", order == null ? null : order.toPersistance());

		return node;
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		List<IXmlElement> children = XmlUtil.getChildren(node);
		// Every child is treated as a head value: 3 children give a 3-element array, and no
		// children give an empty array.
		headValue = new ExecutableValue[children.size()];
		for (int i = 0; i < headValue.length; i++) {
			IXmlElement item = children.get(i);
			ExecutableValue value = new ExecutableValue();
			value.fromXml(item);
			headValue[i] = value;
		}

		measure = XmlUtil.readAttrIntWhenExist(node, "measure");

		String order = XmlUtil.readAttrWhenExist(node, "order");
		// An absent order attribute leaves the current order unchanged. An unparseable one falls
		// back to ASC instead of failing the whole read.
		if (order != null) {
			try {
				this.order = Order.fromPersistance(order);
			} catch (PersistentModelParseException ex) {
				this.order = Order.ASC;
			}
		}
	}

}
