/*
 * Base for card border styles: the CardBorderType enum ties each persisted type name to its
 * implementing class. createFromXml reads the type attribute, instantiates that class and lets it
 * read its own data. Writing goes the other way, with the base writing type and the subclass
 * writing its attributes through toXmlImpl.
 */
package com.dornemex.abi.dashboard.model.cardborder;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

/**
 * 所有的卡片样式类的基类。
 */
public abstract class AbstractCardBorder
{
	/**
	 * 所有的卡片样式类型，枚举
	 */
	public static enum CardBorderType
	{
		/** 无边框 */
		Simple(CardBorderOfSimple.class),

		/** 根据另一个模型里的某个卡片定义生成样式 */
		Model(CardBorderByModel.class),
		
		/** 根据图片生成 */
		Image(CardBorderByImage.class)
		
		;
		

		/** 枚举对应的实体类 */
		private Class<? extends AbstractCardBorder> _class;

		CardBorderType(Class<? extends AbstractCardBorder> clazz)
		{
			this._class = clazz;
		}

		public Class<? extends AbstractCardBorder> getCardLookClass()
		{
			return this._class;
		}
		
		public String toPersistance()
		{
			return this.name();
		}
		/**
		 * Any unknown or null name falls back to Simple instead of failing, because the exception
		 * from valueOf is caught.
		 */
		public static CardBorderType fromPersistance(String name)
		{
			try
			{
				return valueOf(name);
			}
			catch (Exception ex)
			{
				return Simple;
			}
		}
		
		public String toJsonTypeName()
		{
			return this.name();
		}
		/**
		 * Unlike fromPersistance, an unknown name throws IllegalArgumentException from valueOf.
		 */
		public static CardBorderType fromJsonTypeName(String name)
		{
			return valueOf(name);
		}
	}
	
	/**
	 * Initialized while the base constructor runs, by calling the subclass's getType. Each
	 * subclass here returns a constant, so no subclass field is needed yet.
	 */
	private String type = this.getType().toJsonTypeName();

	/** 取得样式类型 */
	public abstract CardBorderType getType();


	public final void toXml(IXmlElement node)
	{
		XmlUtil.writeAttrNotNull(node, "type", this.getType().toPersistance());
		this.toXmlImpl(node);
	}
	protected abstract void toXmlImpl(IXmlElement node);
	
	
	public final void fromXml(IXmlElement node) throws PersistentModelParseException
	{
		this.fromXmlImpl(node);
	}
	protected abstract void fromXmlImpl(IXmlElement node) throws PersistentModelParseException;

	
	/**
	 * 根据Xml节点载入到合适的卡片样式实体类
	 */
	public static AbstractCardBorder createFromXml(IXmlElement node) throws PersistentModelParseException
	{
		String type;
		try {
			// For example, type="Image" yields CardBorderByImage, while an absent attribute falls
			// back to Simple.
			type = XmlUtil.readAttrNotNull(node, "type");
		} catch (XmlUtil.NullException ex) {
			// 兼容老格式
			type = CardBorderType.Simple.toPersistance();
		}
		CardBorderType cardLookType = CardBorderType.fromPersistance(type);

		// 根据枚举类型取得对应的类
		Class<? extends AbstractCardBorder> clazz = cardLookType.getCardLookClass();
		
		AbstractCardBorder cardLook;
		try
		{
			// Needs a public no-argument constructor, which each border class declares; reflection
			// failures are wrapped as parse errors.
			cardLook = clazz.newInstance();
		}
		catch (InstantiationException ex)
		{
			throw PersistentModelParseException.createParseError(ex);
		}
		catch (IllegalAccessException ex)
		{
			throw PersistentModelParseException.createParseError(ex);
		}

		// 填充数据实体
		cardLook.fromXml(node);
		
		return cardLook;
	}

}
