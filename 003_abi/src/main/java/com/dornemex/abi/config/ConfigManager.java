/*
 * Hands out named child elements of one configuration XML tree through a single shared instance.
 * The tree comes from a pluggable setting object, which defaults on first use to a local-file
 * setting. Constructing a local-file setting merges the bundled DefaultConfig.xml with the
 * existing local file, writes the result back to that file, and later loads read that file again.
 * The merge keeps the bundled structure. For each bundled element whose same-named path in the
 * local tree ends at a locked element, it copies that element's value and lock.
 */
package com.dornemex.abi.config;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ConfigManager {
	private static ConfigManager instance = new ConfigManager();

	public static ConfigManager getInstance() {
		return instance;
	}

	private ConfigManager() {
	}

	private AbstractConfigSetting _configSetting;

	/**
	 * Replaces the setting for all later loads. If a getter already ran, the default setting has
	 * already been constructed and has already merged and saved its own file.
	 */
	public void hookConfigSetting(AbstractConfigSetting cs) {
		_configSetting = cs;
	}

	private AbstractConfigSetting getConfigSetting() {
		if (_configSetting == null) {
			_configSetting = new DefaultConfigSetting();
		}
		return _configSetting;
	}

	public IXmlElement getExecutorNode() {
		return getSubLevel("Executor");
	}

	public IXmlElement getExtractorNode() {
		return getSubLevel("EmbeddedScene");
	}

	private IXmlElement getSubLevel(String name) {
		// The tree is loaded anew on every call, so local-file settings re-read their file each
		// time. Null comes back when loading fails or the root has no child of that name.
		IXmlElement root = getConfigSetting().loadConfig();
		IXmlElement sub = null;
		if (root != null) {
			sub = root.getChild(name);
		}
		return sub;
	}

	public static abstract class AbstractConfigSetting {

		public abstract IXmlElement loadConfig();

		protected abstract IXmlElement loadFromEnv();

		/**
		 * 合并私有设置和公共设置。
		 */
		protected final IXmlElement merge() {
			IXmlElement basicRoot = loadFromJar();
			IXmlElement comparedRoot = loadFromEnv();
			
			if (comparedRoot != null) {
				merge(basicRoot, comparedRoot);
			}
			return basicRoot;
		}

		private void merge(IXmlElement basicRoot, IXmlElement comparedRoot) {

			Queue<List<IXmlElement>> queue = new LinkedList<List<IXmlElement>>();
			queue.add(makePath(null, basicRoot));

			while (!queue.isEmpty()) {
				List<IXmlElement> path = queue.poll();
				IXmlElement node = path.get(path.size() - 1);
				for (IXmlElement childNode : node.getChildren()) {
					// makePath copies the parent path, so sibling queue entries never share one
					// list.
					queue.add(makePath(path, childNode));
				}
				// Children are queued before this check, so the root's children are still visited;
				// the root element itself is never overwritten.
				if (node == basicRoot)
					continue;

				IXmlElement peer = getPeerNode(path, comparedRoot);
				// Only locked peers override, and the lock test ignores case. Because the merged
				// tree is then saved over the local file, unlocked local values are replaced by
				// bundled ones.
				if (peer != null && "true".equalsIgnoreCase(peer.getAttribute("lock"))) {
					node.setAttribute("value", peer.getAttribute("value"));
					node.setAttribute("lock", "true");
				}
			}
		}

		private List<IXmlElement> makePath(List<IXmlElement> parentPath, IXmlElement node) {
			List<IXmlElement> path = (parentPath == null ? new ArrayList<IXmlElement>() : new ArrayList<IXmlElement>(
					parentPath));
			path.add(node);
			return path;
		}

		private IXmlElement getPeerNode(List<IXmlElement> path, IXmlElement anotherRoot) {
			IXmlElement peerNode = anotherRoot;
			// Index 0 is the bundled root and pairs with anotherRoot itself, so names are followed
			// from index 1. For example, path [root, A, B] resolves to
			// anotherRoot.getChild("A").getChild("B"), or to null at the first missing name.
			for (int i = 1; i < path.size(); i++) {
				String name = path.get(i).getName();
				peerNode = peerNode.getChild(name);
				if (peerNode == null) {
					break;
				}
			}
			return peerNode;
		}

		private IXmlElement loadFromJar() {
			InputStream stm = null;
			try {
				// The resource name is resolved relative to ConfigManager's package. Parse and
				// read errors are logged and yield null, and the stream is closed either way.
				stm = ConfigManager.class.getResourceAsStream("DefaultConfig.xml");
				return XmlUtil.loadRootElement(stm);
			} catch (XmlParsingException e) {
				LogUtil.error("Load DefaultConfig.xml error.", e);
				return null;
			} catch (IOException e) {
				LogUtil.error("Load DefaultConfig.xml error.", e);
				return null;
			} finally {
				CloseUtil.close(stm);
			}
		}
	}

	public static abstract class AbstractLocalFileConfigSetting extends AbstractConfigSetting {

		private static final String LOCAL_FILE_NAME = "qing_analysis_config.xml";

		protected AbstractLocalFileConfigSetting() {
			// Merging and saving run inside this constructor, so getLocalFileDirectory is called
			// before any subclass field initializer or constructor body.
			init();
		}

		private void init() {
			IXmlElement root = merge();
			saveToEnv(root);
		}

		@Override
		public IXmlElement loadConfig() {
			return loadFromEnv();
		}

		@Override
		protected IXmlElement loadFromEnv() {
			// A missing, unreadable or unparsable file gives null, which merge treats as nothing
			// to overlay.
			File file = getLocalFile();
			if (file.exists()) {
				try {
					return XmlUtil.loadRootElementFromFile(file);
				} catch (IOException e) {
					LogUtil.error("Load " + LOCAL_FILE_NAME + " error.", e);
					return null;
				} catch (XmlParsingException e) {
					LogUtil.error("Load " + LOCAL_FILE_NAME + " error.", e);
					return null;
				}
			} else {
				return null;
			}
		}

		private void saveToEnv(IXmlElement rootNode) {
			File file = getLocalFile();
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					// When the file cannot be created, the error is logged and nothing is saved.
					LogUtil.error("Create" + LOCAL_FILE_NAME + " error.", e);
					return;
				}
			}
			try {
				XmlUtil.saveFile(rootNode, file);
			} catch (IOException e) {
				LogUtil.error("Save" + LOCAL_FILE_NAME + " error.", e);
			}
		}

		private File getLocalFile() {
			String path = this.getLocalFileDirectory() + File.separator + LOCAL_FILE_NAME;
			File file = new File(path);
			return file;
		}

		protected abstract String getLocalFileDirectory();
	}

	private static class DefaultConfigSetting extends AbstractLocalFileConfigSetting {

		@Override
		protected String getLocalFileDirectory() {
			return System.getProperty("QingAnalysis.TempDir");
		}
	}
}
