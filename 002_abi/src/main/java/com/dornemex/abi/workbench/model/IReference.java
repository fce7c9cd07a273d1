/*
 * Implemented by widgets that carry a ReferenceMap, which WorkbenchModel reads and replaces by
 * uid.
 */
package com.dornemex.abi.workbench.model;

public interface IReference
{
    void setRef(ReferenceMap ref);

    ReferenceMap getRef();
}
