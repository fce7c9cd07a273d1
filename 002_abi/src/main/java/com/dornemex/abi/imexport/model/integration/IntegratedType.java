package com.dornemex.abi.imexport.model.integration;

/**
 * The kinds of host integration whose resources an export package carries (one sub node of the
 * package's Integrations element per kind). The host's integration plug-ins bring the kinds; this
 * server defines none of its own.
 */
public enum IntegratedType {
}
