/*
 * Keeps the local configuration file in the directory of the file named by bos.config (e.g.
 * /opt/conf/bos.xml gives /opt/conf), otherwise in the JVM temp directory.
 */
package com.dornemex.abi.config;

import java.io.File;

public class ConfigSettingLocalFileImpl extends ConfigManager.AbstractLocalFileConfigSetting {

	@Override
	protected String getLocalFileDirectory() {
		String path = System.getProperty("bos.config");
		if (path == null) {
			path = System.getProperty("java.io.tmpdir");
		} else {
			File configFile = new File(path);
			path = configFile.getParent();
		}
		return path;
	}
}
