/*
 * Filter choices given as a fixed list of value and text pairs, each saved as an Item child with
 * "value" and "text" attributes.
 */
package com.dornemex.abi.dashboard.model.filter.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义项
 * 
 */
public class FilterSourceFromCustomList extends AbstractFilterSource {

    private List<Item> items;

    @Override
    protected FilterSourceType getType() {
        return FilterSourceType.CustomList;
    }

    /**
     * One choice; value and text are set only together, through setValueText.
     */
    public static class Item {

        private String value;

        private String text;

        public void setValueText(String value, String text) {
            this.value = value;
            this.text = text;
        }

        public String getValue() {
            return value;
        }

        public String getText() {
            return text;
        }
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        // Iterates items directly, so the list must already be filled, as fromXmlMore does; items
        // are written in list order.
        for (Item item : items) {
            IXmlElement nodeItem = XmlUtil.createNode("Item");
            nodeItem.setAttribute("value", item.getValue());
            nodeItem.setAttribute("text", item.getText());
            node.addChild(nodeItem);
        }
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        List<IXmlElement> itemNodes = XmlUtil.getChildren(node, "Item");

        // Rebuilt from scratch on each read; a node with no Item children gives an empty list, not
        // null.
        items = new ArrayList<Item>(itemNodes.size());
        for (IXmlElement nodeItem : itemNodes) {
            Item item = new Item();
            item.setValueText(nodeItem.getAttribute("value"), nodeItem.getAttribute("text"));
            items.add(item);
        }

    }

}
