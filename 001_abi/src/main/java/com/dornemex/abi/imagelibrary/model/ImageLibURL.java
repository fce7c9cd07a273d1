/*
 * Splits a library path into a namespace prefix and the rest, then rewrites the prefixes public,
 * gallery/public and gallery/user, in any case, to NameSpace names while leaving other prefixes as
 * written.
 */
package com.dornemex.abi.imagelibrary.model;

import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;

import java.util.Locale;

public class ImageLibURL {
	private String protocol;
	private String path;

	/**
	 * A gallery prefix takes two segments, so gallery/public/a/b.png gives gallery/public and
	 * a/b.png; a path with no slash throws.
	 */
	public ImageLibURL(String urlStr) {
		String[] splitPath = urlStr.split("/");
		if ("gallery".equalsIgnoreCase(splitPath[0])) {
			protocol = splitPath[0] + "/" + splitPath[1];
		} else {
			protocol = splitPath[0];
		}
		path = urlStr.substring(protocol.length() + 1);
	}

	public String fixFullPathNamespace() {
		String upProtocol = protocol.toUpperCase(Locale.ENGLISH);
		String fixProtocol = protocol;
		if(upProtocol.equals("PUBLIC")){
			fixProtocol = NameSpace.common.name();
		}else if(upProtocol.equals("GALLERY/PUBLIC")){
			fixProtocol = NameSpace.gallery_common.name();
		}else if(upProtocol.equals("GALLERY/USER")){
			fixProtocol = NameSpace.gallery_user.name();
		}
		return fixProtocol + "/" + path;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
