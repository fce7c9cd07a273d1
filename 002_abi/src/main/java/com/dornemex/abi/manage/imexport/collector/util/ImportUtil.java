/*
 * Supports import and export with four independent helpers. The first is a per-thread cache map.
 * The second reads the current zip entry into memory. The third converts outside references to and
 * from string maps keyed "uid", "refType", "refToId" and "fullPath". The fourth normalizes
 * namespace paths. createRefMap and createOutSideRef mirror each other over those four keys,
 * except that createOutSideRef can skip refToId.
 */
package com.dornemex.abi.manage.imexport.collector.util;

import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class ImportUtil {
	/**
	 * Each thread gets its own map, created on first use in getImportCache. Entries stay on that
	 * thread across calls until clearImportCache removes the whole map.
	 */
	private static ThreadLocal<Map<String, Object>> IMPORT_CACHEMAP_THREADLOCAL = new ThreadLocal<Map<String, Object>>();

	/**
	 * The first value stored under a key wins, because containsKey is checked rather than get. For
	 * example, getImportCache("k", 1) stores and returns 1, and a later getImportCache("k", 2)
	 * still returns 1. A stored null is also returned as is.
	 */
	public static Object getImportCache(String cacheKey, Object defaultVaule) {

		Map<String, Object> cacheMap = IMPORT_CACHEMAP_THREADLOCAL.get();
		if (cacheMap == null) {
			cacheMap = new HashMap<String, Object>();
			IMPORT_CACHEMAP_THREADLOCAL.set(cacheMap);
		}

		if (cacheMap.containsKey(cacheKey)) {
			return cacheMap.get(cacheKey);
		}

		cacheMap.put(cacheKey, defaultVaule);
		return defaultVaule;
	}

	public static void clearImportCache() {
		IMPORT_CACHEMAP_THREADLOCAL.remove();
	}

	public static ByteArrayInputStream getInputStreamFromZipInputStream(ZipInputStream zipInputStream) throws IOException {

		return new ByteArrayInputStream(getBytesFromZipInputStream(zipInputStream));

	}

	/**
	 * ZipInputStream.read returns -1 at the end of the current entry, not of the archive. So only
	 * the current entry's bytes are collected, in 1024-byte chunks, and the caller can move on
	 * with getNextEntry.
	 */
	public static byte[] getBytesFromZipInputStream(ZipInputStream zipInputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = zipInputStream.read(buffer)) > -1) {
			baos.write(buffer, 0, len);
		}
		baos.flush();
		return baos.toByteArray();
	}

	public static List<Map<String, String>> createRefMap(List<OutsideReference> outSideRef) {
		List<Map<String, String>> refInfo = new ArrayList<Map<String, String>>(outSideRef.size());

		for (int i = 0, c = outSideRef.size(); i < c; i++) {
			OutsideReference refItem = outSideRef.get(i);
			Map<String, String> item = new HashMap<String, String>();
			item.put("uid", refItem.getUid());
			item.put("refType", refItem.getRefType());
			item.put("refToId", refItem.getRefToId());
			item.put("fullPath", refItem.getRefToFullPath());

			refInfo.add(item);
		}
		return refInfo;
	}

	/**
	 * With addRefToId false, refToId is left unset. Any key missing from a map leaves that field
	 * null.
	 */
	public static List<OutsideReference> createOutSideRef(List<Map<String, String>> refInfo, boolean addRefToId) {

		List<OutsideReference> outSideRefList = new ArrayList<OutsideReference>(refInfo.size());
		for (int i = 0, c = refInfo.size(); i < c; i++) {
			Map<String, String> refItem = refInfo.get(i);
			OutsideReference outSideRef = new OutsideReference();
			outSideRef.setUid(refItem.get("uid"));
			outSideRef.setRefType(refItem.get("refType"));

			if (addRefToId) {
				outSideRef.setRefToId(refItem.get("refToId"));
			}
			outSideRef.setRefToFullPath(refItem.get("fullPath"));

			outSideRefList.add(outSideRef);
		}
		return outSideRefList;
	}

	/**
	 * The checks use contains, not a prefix match, so a namespace string anywhere in the path
	 * counts. A path that matches none of the five namespaces is put under the user namespace with
	 * a "/" separator.
	 */
	public static String getFullPathWithNameSpace(String fullPath) {
		if (fullPath.contains(NameSpace.user.toPersistance())) {
			return fullPath;
		} else if (fullPath.contains(NameSpace.system.toPersistance())) {
			return fullPath;
		} else if (fullPath.contains(com.dornemex.abi.imagelibrary.imexport.model.NameSpace.common.toPersistance()) || fullPath.contains(com.dornemex.abi.imagelibrary.imexport.model.NameSpace.gallery_user.toPersistance())
				|| fullPath.contains(com.dornemex.abi.imagelibrary.imexport.model.NameSpace.gallery_common.toPersistance())) {
			return fullPath;
		}

		// 没有命名空间的路径，全部放在当前用户下
		return NameSpace.user.toPersistance() + "/" + fullPath;
	}

	/**
	 * The first and last characters are dropped before the enum lookup. The input therefore needs
	 * at least two characters, and the inner text must name a NameSpace constant exactly, or
	 * valueOf throws IllegalArgumentException.
	 */
	public static String getNameSpaceCode(String nameSpace) {
		return NameSpace.valueOf(nameSpace.substring(1, nameSpace.length() - 1)).getCode();
	}
}
