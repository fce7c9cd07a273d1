/*
 * Reads the memory ratio and cube cell limit from the executor config node once, in the
 * constructor, and returns them through the interface getters. Without that node, the defaults 0.1
 * and -1 stay.
 */
package com.dornemex.abi.monitor.config;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.config.ConfigManager;

public class PerformanceConfig implements IPerformanceConfig {
    private float _usableMemoryRatio = 0.1f;

    private int _maxCubeCells = -1;

    public PerformanceConfig() {
        IXmlElement node = ConfigManager.getInstance().getExecutorNode();
        if (node != null) {
            String um = node.getChild("UsableMemoryRatio").getAttribute("value");
            _usableMemoryRatio = Float.parseFloat(um);
            // Clamps the ratio into [0, 1]: for example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
            _usableMemoryRatio = Math.max(Math.min(_usableMemoryRatio, 1.0f), 0.0f);

            String cmc = node.getChild("CubeMaxCell").getAttribute("value");
            _maxCubeCells = Integer.parseInt(cmc);
        }
    }

    @Override
    public float getUsableMemoryRatio() {
        return _usableMemoryRatio;
    }

    @Override
    public long getMaxCubeCells() {
        return _maxCubeCells;
    }
}
