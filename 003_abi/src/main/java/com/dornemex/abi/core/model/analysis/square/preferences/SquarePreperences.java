/*
 * Implements IPreferences by nesting an optional PreviewSetup element. toXml adds a PreviewSetup
 * child only when a setup exists, and fromXml builds a new setup only when that child is found.
 */
package com.dornemex.abi.core.model.analysis.square.preferences;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.IPreferences;

/**
 * 图的设置信息
 */
public class SquarePreperences implements IPreferences {
	private PreviewSetup previewSetup;

	public PreviewSetup getPreviewSetup() {
		return this.previewSetup;
	}

	@Override
	public void toXml(final IXmlElement node) {
		if (this.previewSetup != null) {
			final IXmlElement nodePreviewSetup = XmlUtil.createNode("PreviewSetup");
			this.previewSetup.toXml(nodePreviewSetup);
			node.addChild(nodePreviewSetup);
		}
	}

	@Override
	public void fromXml(final IXmlElement node) throws PersistentModelParseException {
		final IXmlElement nodePreviewSetup = XmlUtil.getChild(node, "PreviewSetup");
		// Without the child, the current previewSetup is left untouched, not reset to null.
		if (nodePreviewSetup != null) {
			this.previewSetup = new PreviewSetup();
			this.previewSetup.fromXml(nodePreviewSetup);
		}
	}
}
