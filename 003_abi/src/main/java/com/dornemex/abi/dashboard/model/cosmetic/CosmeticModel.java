/*
 * Holds a dashboard skin as named groups of key-value items, kept in insertion order, and
 * round-trips them as Group and Item nodes. A preset skin is loaded by name from a class-path
 * resource and parsed through fromXml; upgrade replaces one group with copies of the given items.
 */
package com.dornemex.abi.dashboard.model.cosmetic;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 仪表板的装扮（皮肤）：按组存放的键值项，如chartPalette的系列色、pageTitleBar的页头配色。
 * 预置皮肤存放在类路径的skin_<皮肤名>.xml中
 */
public class CosmeticModel {

	private Map<String, List<Item>> groups = new LinkedHashMap<String, List<Item>>();

	/**
	 * 加载预置皮肤，皮肤不存在或无法解析时抛出解析异常
	 */
	public static CosmeticModel loadPresetCosmetic(String skin) throws PersistentModelParseException {
		// Only letters, digits and underscore pass, so the name cannot add dots or slashes to the
		// resource path: "dark_1" passes, while "../x" throws before any lookup.
		if (skin == null || !skin.matches("[A-Za-z0-9_]+")) {
			throw PersistentModelParseException.createParseError("Invalid preset skin: " + skin);
		}
		String resource = "skin_" + skin + ".xml";
		// A relative name resolves in this class's package. Try-with-resources closes the stream
		// once it has been opened, also when the parse fails.
		try (InputStream in = CosmeticModel.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw PersistentModelParseException.createParseError("Preset skin not found: " + skin);
			}
			CosmeticModel model = new CosmeticModel();
			model.fromXml(XmlUtil.loadRootElement(in));
			return model;
		} catch (XmlParsingException | IOException e) {
			throw PersistentModelParseException.createParseError(e, "Load preset skin error: " + skin);
		}
	}

	public Map<String, List<Item>> getGroups() {
		return groups;
	}

	/**
	 * @return 组内的项，组不存在时返回null
	 */
	public List<Item> getGroup(String key) {
		return groups.get(key);
	}

	/**
	 * 用给定的项替换整个组（组不存在则新增）
	 */
	public void upgrade(String key, List<Item> items) {
		// Items are copied, so later changes to the caller's list or Items do not reach this
		// model; a null list throws NullPointerException here.
		List<Item> copied = new ArrayList<Item>(items.size());
		for (Item item : items) {
			copied.add(new Item(item.getKey(), item.getValue()));
		}
		// Replacing an existing key keeps the group's old position in the LinkedHashMap, while a
		// new key goes to the end.
		groups.put(key, copied);
	}

	public void toXml(IXmlElement node) {
		for (Map.Entry<String, List<Item>> entry : groups.entrySet()) {
			IXmlElement nodeGroup = XmlUtil.createNode("Group");
			nodeGroup.setAttribute("name", entry.getKey());
			for (Item item : entry.getValue()) {
				IXmlElement nodeItem = XmlUtil.createNode("Item");
				XmlUtil.writeAttrWhenExist(nodeItem, "key", item.getKey());
				XmlUtil.writeAttrWhenExist(nodeItem, "value", item.getValue());
				nodeGroup.addChild(nodeItem);
			}
			node.addChild(nodeGroup);
		}
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		// Cleared first, so reading into a model that already has groups replaces them rather than
		// merging.
		groups.clear();
		for (IXmlElement nodeGroup : XmlUtil.getChildren(node, "Group")) {
			String name;
			try {
				// A group without a name fails the whole parse, while items may lack a key or a
				// value.
				name = XmlUtil.readAttrNotNull(nodeGroup, "name");
			} catch (XmlUtil.NullException e) {
				throw PersistentModelParseException.createParseError("<Group> of Cosmetic has no name.");
			}
			List<Item> items = new ArrayList<Item>();
			for (IXmlElement nodeItem : XmlUtil.getChildren(nodeGroup, "Item")) {
				items.add(new Item(XmlUtil.readAttrWhenExist(nodeItem, "key"),
						XmlUtil.readAttrWhenExist(nodeItem, "value")));
			}
			// A repeated group name keeps the later items but the position of the first
			// occurrence.
			groups.put(name, items);
		}
	}

	public static class Item {
		private String key;
		private String value;

		public Item() {
		}

		public Item(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
