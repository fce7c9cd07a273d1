/*
 * Resolves the domain object that handles a data source, chosen by its SourceType. DB, File and
 * OpenAPI sources go to their abstract domain's newInstance. BizMeta sources are looked up by
 * biz-meta type in a static registry filled through setBizMetaSourceDomainImp. getSourceDomain
 * throws UnSupportDataSourceException in the cases where getSourceDomainSilence returns null.
 */
package com.dornemex.abi.data.domain.source;

import com.dornemex.abi.data.domain.source.api.AbstractOpenAPISourceDomain;
import com.dornemex.abi.data.domain.source.bizmeta.AbstractBizMetaSourceDomain;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.abi.data.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;

import java.util.HashMap;
import java.util.Map;

public class SourceDomainFactory {

	/**
	 * Shared by all callers. Lookups return the registered instance itself, so every caller asking
	 * for a type gets the same domain object.
	 */
	private static Map<String, AbstractBizMetaSourceDomain> bizMetaSourceDomainImplMap = new HashMap<String, AbstractBizMetaSourceDomain>(
			16);

	public static <T extends AbstractBizMetaSourceDomain> void setBizMetaSourceDomainImp(String bizMetaType,
			T bizMetaSourceDomain) {
		// Registering the same type again replaces the earlier domain.
		bizMetaSourceDomainImplMap.put(bizMetaType, bizMetaSourceDomain);
	}

	private static AbstractBizMetaSourceDomain newBizMetaSourceDomainInstance(AbstractSource source)
			throws UnSupportDataSourceException {
		// A source that is not an AbstractBizMetaSource throws ClassCastException here, which
		// getSourceDomainSilence does not catch.
		AbstractBizMetaSource bizMetaSource = (AbstractBizMetaSource) (Object) source;
		String bizMetaType = bizMetaSource.getBizMetaType();
		AbstractBizMetaSourceDomain bizMetaSourceDomain = bizMetaSourceDomainImplMap.get(bizMetaType);
		if (bizMetaSourceDomain == null) {
			throw new UnSupportDataSourceException("unsupport BizMetaType:" + bizMetaType);
		}
		return bizMetaSourceDomain;
	}

	public static AbstractBizMetaSourceDomain newBizMetaSourceDomainInstance(String bizMetaType)
			throws UnSupportDataSourceException {
		AbstractBizMetaSourceDomain bizMetaSourceDomain = bizMetaSourceDomainImplMap.get(bizMetaType);
		if (bizMetaSourceDomain == null) {
			throw new UnSupportDataSourceException("unsupport BizMetaType:" + bizMetaType);
		}
		return bizMetaSourceDomain;
	}

	public static AbstractDataSourceDomain getSourceDomain(AbstractSource source) throws UnSupportDataSourceException {
		if (source == null) {
			throw new UnSupportDataSourceException("sourceType null");
		}
		AbstractDataSourceDomain domain = getSourceDomainSilence(source);
		if (null == domain) {
			throw new UnSupportDataSourceException("unsupport sourceType:" + source.getType());
		}
		return domain;
	}

	/**
	 * Only UnSupportDataSourceException becomes null; a null source or a null type still throws,
	 * from getType or from the switch.
	 */
	public static AbstractDataSourceDomain getSourceDomainSilence(AbstractSource source) {
		try {
			SourceType sourceType = source.getType();
			AbstractDataSourceDomain sourceDomain = null;
			switch (sourceType) {
			case DB:
				sourceDomain = AbstractDBSourceDomain.newInstance(source);
				break;

			case File:
				sourceDomain = AbstractFileSourceDomain.newInstance(source);
				break;

			case BizMeta:
				sourceDomain = newBizMetaSourceDomainInstance(source);
				break;

			case OPENAPI:
				sourceDomain = AbstractOpenAPISourceDomain.newInstance(source);
				break;
			default:
				// nothing
			}
			if (null == sourceDomain) {
				// Unknown types and factories that return null are folded into the same exception,
				// so both end as a null result.
				throw new UnSupportDataSourceException("");
			}
			return sourceDomain;
		} catch (UnSupportDataSourceException e) {
			return null;
		}
	}

}
