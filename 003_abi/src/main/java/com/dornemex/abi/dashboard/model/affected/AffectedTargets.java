/*
 * Holds the list of targets that a linkage drives and converts it to and from XML Item child
 * nodes. Each item kind fills in only its own attributes. The base class writes the type
 * attribute, and on reading that attribute picks the kind to build through the static
 * type-to-class registry. Items bound to a widget share the widget attribute through an
 * intermediate base class. Nodes without a type attribute come from the older layout and are
 * rebuilt from their field or param attributes instead.
 */
package com.dornemex.abi.dashboard.model.affected;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联动目标的元数据模型
 */
public class AffectedTargets
{
	/**
	 * Stays null until fromXml finds at least one Item node; toXml writes nothing while it is
	 * null.
	 */
	private List<AbstractTargetItem>	items;

	/**
	 * Maps each type string, such as "tab", to the class that parses it. It is filled once in the
	 * static block below from a throwaway instance of each kind, so the keys always match what
	 * those classes write.
	 */
	private static Map<String, Class<? extends AbstractTargetItem>>	ITEM_CLASS	= new HashMap<String, Class<? extends AbstractTargetItem>>();
	static
	{
		// 目标：组件绑定的字段
		ITEM_CLASS.put(new BindingFieldItem().getType(), BindingFieldItem.class);
		// 目标：组件参数（单个参数）
		ITEM_CLASS.put(new ParamItem().getType(), ParamItem.class);
		// 目标：选项卡
		ITEM_CLASS.put(new TabSwitcherItem().getType(), TabSwitcherItem.class);
		// 目标：热链接
		ITEM_CLASS.put(new HotlinkItem().getType(), HotlinkItem.class);

	}
	/**
	 * Returns null for a type that is not registered.
	 */
	public static Class<? extends AbstractTargetItem> getClass(String type)
	{
		Class<? extends AbstractTargetItem> clazz = ITEM_CLASS.get(type);
		return clazz;
	}
	/**
	 * Unlike getClass, an unknown type raises a parse error here. A class that cannot be
	 * instantiated is only logged and yields null, which fromXml then skips.
	 */
	private static AbstractTargetItem createTargetItem(String type) throws PersistentModelParseException
	{
		Class<? extends AbstractTargetItem> clazz = ITEM_CLASS.get(type);
		if(clazz == null)
		{
			throw PersistentModelParseException.createParseError("Unknow AffectedTargetItem.type: " + type);
		}
		
		AbstractTargetItem inst = null;
		try
		{
			inst = clazz.newInstance();
		}
		catch (InstantiationException ex)
		{
			LogUtil.error("", ex);
		}
		catch (IllegalAccessException ex)
		{
			LogUtil.error("", ex);
		}
		return inst;
	}

	
	/**
	 * 联动目标的基类
	 */
	public abstract static class AbstractTargetItem
	{
		/**
		 * Set once in the constructor from the subclass's createType. Every subclass here returns
		 * a fixed string from it, so it needs no subclass state.
		 */
		private String type;
		
		public AbstractTargetItem()
		{
			this.type = this.createType();
		}

		/**
		 * 联动目标的类型标识
		 */
		public String getType()
		{
			return this.type;
		}
		
		protected abstract String createType();

		
		/**
		 * Writes the type attribute before the subclass attributes. fromXml does not read type
		 * back, since the caller has already chosen the class from it.
		 */
		public void toXml(IXmlElement node)
		{
			XmlUtil.writeAttrNotNull(node, "type", this.type);		// 联动目标类型属性
			this.toXmlImpl(node);
		}
		protected abstract void toXmlImpl(IXmlElement node);
		

		public void fromXml(IXmlElement node)
		{
			this.fromXmlImpl(node);
		}
		protected abstract void fromXmlImpl(IXmlElement node);
		
	}
	
	/**
	 * 联动目标可绑定到组件
	 */
	private abstract static class AbstractInnerTargetItem extends AbstractTargetItem
	{
		/**
		 * Name of the widget the target belongs to; it may be null, in which case no widget
		 * attribute is written.
		 */
		private String			widget;

		public void setWidgetName(String widgetName)
		{
			this.widget = widgetName;
		}
		
		/**
		 * Final so every widget-bound target writes widget first and then delegates to the base
		 * for type and the subclass attributes.
		 */
		public final void toXml(IXmlElement node)
		{
			XmlUtil.writeAttrWhenExist(node, "widget", widget);
			super.toXml(node);
		}

		public final void fromXml(IXmlElement node)
		{
			this.widget = XmlUtil.readAttrWhenExist(node, "widget");
			super.fromXml(node);
		}
	}
	
	/**
	 * 联动目标：组件绑定的字段
	 */
	static class BindingFieldItem extends AbstractInnerTargetItem
	{
		private String	metaField;

		public void setFieldName(String name)
		{
			this.metaField = name;
		}
		
		protected String createType()
		{
			return "binding";
		}
		protected void toXmlImpl(IXmlElement node)
		{
			XmlUtil.writeAttrWhenExist(node, "field", metaField);
		}
		protected void fromXmlImpl(IXmlElement node)
		{
			this.metaField = XmlUtil.readAttrWhenExist(node, "field");
		}
	}
	
	/**
	 * 联动目标：组件参数
	 */
	static class ParamItem extends AbstractInnerTargetItem
	{
		private String	param;

		public void setParamName(String param)
		{
			this.param = param;
		}
		
		protected String createType()
		{
			return "param";
		}
		protected void toXmlImpl(IXmlElement node)
		{
			XmlUtil.writeAttrWhenExist(node, "name", param);
		}
		protected void fromXmlImpl(IXmlElement node)
		{
			this.param = XmlUtil.readAttrWhenExist(node, "name");
		}
	}
	
	/**
	 * 联动目标：选项卡
	 */
	static class TabSwitcherItem extends AbstractInnerTargetItem
	{
		/**
		 * Defaults to 0 both for a new item and when the index attribute is missing on read.
		 */
		private int				tabIndex;

		protected String createType()
		{
			return "tab";
		}
		protected void toXmlImpl(IXmlElement node)
		{
			XmlUtil.writeAttrInt(node, "index", tabIndex);
		}
		protected void fromXmlImpl(IXmlElement node)
		{
			try
			{
				this.tabIndex = XmlUtil.readAttrInt(node, "index");
			}
			catch (XmlUtil.NullException e)
			{
				this.tabIndex = 0;
			}
		}
	}
	
	/**
	 * 联动目标：热链接
	 */
	static class HotlinkItem extends AbstractTargetItem
	{
		private String	mode;
		private String	url;

		protected String createType()
		{
			return "hotlink";
		}
		/**
		 * The URL goes into the Item node's CDATA content rather than an attribute, and
		 * fromXmlImpl reads it back from there.
		 */
		protected void toXmlImpl(IXmlElement node)
		{
			XmlUtil.writeAttrWhenExist(node, "mode", mode);
			XmlUtil.addCdata(node, this.url);
		}
		protected void fromXmlImpl(IXmlElement node)
		{
			this.mode = XmlUtil.readAttrWhenExist(node, "mode");
			this.url = XmlUtil.getCdata(node);
		}

	}
	

	public void toXml(IXmlElement node)
	{
		if(this.items != null)
		{
			for(AbstractTargetItem targetItem : this.items)
			{
				// Each target gets its own Item child; for example, a tab target becomes an Item
				// with type "tab", an optional widget and an index.
				IXmlElement nodeItem = XmlUtil.createNode("Item");
				targetItem.toXml(nodeItem);
				node.addChild(nodeItem);
			}
		}
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException
	{
		// With no Item children, the existing items list is kept as it was.
		List<IXmlElement> itemNodes = XmlUtil.getChildren(node, "Item");
		if(itemNodes != null && itemNodes.size() > 0)
		{
			this.items = new ArrayList<AbstractTargetItem>(itemNodes.size());
			for(IXmlElement nodeItem : itemNodes)
			{
				String type = XmlUtil.readAttrWhenExist(nodeItem, "type");
				AbstractTargetItem targetItem;
				// A missing type marks the older layout, which is converted directly and must not
				// be parsed again by fromXml.
				if(type == null)
				{
					targetItem = this.fromXmlUpgradeBefore2020Dec(nodeItem);
				}
				else
				{
					targetItem = createTargetItem(type);
				}
				// A null item comes from an old node with neither field nor param, or from a
				// failed instantiation, and is dropped.
				if(targetItem != null)
				{
					if(type != null)
					{
						targetItem.fromXml(nodeItem);
					}
					this.items.add(targetItem);
				}
			}
		}
	}
	
	/**
	 * 解析兼容旧格式（无type属性）的联动目标模型
	 */
	private AbstractInnerTargetItem fromXmlUpgradeBefore2020Dec(IXmlElement nodeItem)
	{
		AbstractInnerTargetItem targetItem = null;
		// The old layout names the parameter with a param attribute, whereas ParamItem now writes
		// and reads name.
		String widget = XmlUtil.readAttrWhenExist(nodeItem, "widget");
		String field = XmlUtil.readAttrWhenExist(nodeItem, "field");
		String param = XmlUtil.readAttrWhenExist(nodeItem, "param");

		// field wins when both field and param are present; with neither, the method returns null.
		if(field != null)
		{
			targetItem = new BindingFieldItem();
			targetItem.setWidgetName(widget);
			((BindingFieldItem)targetItem).setFieldName(field);
		}
		else if(param != null)
		{
			targetItem = new ParamItem();
			targetItem.setWidgetName(widget);
			((ParamItem)targetItem).setParamName(param);
		}
		return targetItem;
	}
}
