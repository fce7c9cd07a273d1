/*
 * Turns a package's Integrations element into a map from integration kind to that kind's parsed
 * sub node, which is always empty here because no kind exists to read one.
 */
package com.dornemex.abi.imexport.model.integration;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.imexport.model.Integration;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the Integrations element of a package's meta file.
 */
public class IntegratedXmlHelper {

    /**
     * Only the static reader is used, so instances are never created.
     */
    private IntegratedXmlHelper() {
    }

    /**
     * Each IntegratedType reads its own sub node. IntegratedType defines no kind in this server, so
     * the sub nodes of a host's integrations are skipped and the package still loads.
     */
    public static Map<IntegratedType, Integration.AbstractIntegratedSubNode> getIntegrationFromXml(
            IXmlElement integrationElement, String type, String version) {
        // None of the arguments are read, and each call returns a new mutable map that the caller
        // may fill.
        return new HashMap<>();
    }
}
