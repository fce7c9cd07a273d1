/*
 * Resolves the domain that handles a source from the source's type. File and database sources get
 * their domain from those classes' own factory methods. Business-metadata sources are looked up in
 * a static registry keyed by their biz-meta type string. Registered domains are shared, so
 * newBizMetaSourceDomainInstance returns the same registered object on every call rather than
 * creating one. getSourceDomain reports failure by throwing, while getSourceDomainSilence returns
 * null.
 */
package com.dornemex.abi.table.domain.source;

import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;
import com.dornemex.abi.table.domain.source.bizmeta.AbstractBizMetaSourceDomain;
import com.dornemex.abi.table.domain.source.db.DBSourceDomain;
import com.dornemex.abi.table.domain.source.file.domain.AbstractFileSourceDomain;

import java.util.HashMap;
import java.util.Map;

public class SourceDomainFactory {

	/**
	 * Shared by all callers, and a second registration under the same type replaces the first.
	 */
	private static Map<String, AbstractBizMetaSourceDomain> bizMetaSourceDomainImplMap = new HashMap<String, AbstractBizMetaSourceDomain>(
			16);

	public static <T extends AbstractBizMetaSourceDomain> void setBizMetaSourceDomainImp(
			String bizMetaType, T bizMetaSourceDomain) {
		bizMetaSourceDomainImplMap.put(bizMetaType, bizMetaSourceDomain);
	}

	private static AbstractBizMetaSourceDomain newBizMetaSourceDomainInstance(
			AbstractSource source) throws UnSupportDataSourceException {
		// Only reached for BizMeta sources, so the cast relies on the switch in
		// getSourceDomainSilence.
		AbstractBizMetaSource bizMetaSource = (AbstractBizMetaSource) source;
		String bizMetaType = bizMetaSource.getBizMetaType();
		AbstractBizMetaSourceDomain bizMetaSourceDomain = bizMetaSourceDomainImplMap
				.get(bizMetaType);
		if (bizMetaSourceDomain == null) {
			throw new UnSupportDataSourceException("unsupport BizMetaType:"
					+ bizMetaType);
		}
		return bizMetaSourceDomain;
	}

	public static AbstractBizMetaSourceDomain newBizMetaSourceDomainInstance(
			String bizMetaType) throws UnSupportDataSourceException {
		AbstractBizMetaSourceDomain bizMetaSourceDomain = bizMetaSourceDomainImplMap
				.get(bizMetaType);
		if (bizMetaSourceDomain == null) {
			throw new UnSupportDataSourceException("unsupport BizMetaType:"
					+ bizMetaType);
		}
		return bizMetaSourceDomain;
	}

	public static AbstractDataSourceDomain getSourceDomain(AbstractSource source)
			throws UnSupportDataSourceException {
		// Checked here because the silent variant reads the source type without a null check.
		if (source == null) {
			throw new UnSupportDataSourceException("sourceType null");
		}
		AbstractDataSourceDomain domain = getSourceDomainSilence(source);
		if (null == domain) {
			throw new UnSupportDataSourceException("unsupported sourceType:"
					+ source.getType());
		}
		return domain;
	}

	public static AbstractDataSourceDomain getSourceDomainSilence(
			AbstractSource source) {
		try {
			SourceType sourceType = source.getType();
			AbstractDataSourceDomain sourceDomain = null;
			switch (sourceType) {
			case File:
				sourceDomain = AbstractFileSourceDomain.newInstance(source);
				break;
			case DB:
				sourceDomain = DBSourceDomain.newInstance(source);
				break;
			case BizMeta:
				sourceDomain = newBizMetaSourceDomainInstance(source);
				break;
			default:
				break;
			}
			// Types with no branch, or factories that return null, end here. The empty-message
			// exception only routes them to the same null return as the other unsupported-type
			// failures.
			if (null == sourceDomain) {
				throw new UnSupportDataSourceException("");
			}
			return sourceDomain;
		} catch (UnSupportDataSourceException e) {
			return null;
		}
	}

}
