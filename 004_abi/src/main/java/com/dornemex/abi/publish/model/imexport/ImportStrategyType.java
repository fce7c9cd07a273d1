/*
 * Names the import strategies; valueOf accepts only these exact lower-case spellings.
 */
package com.dornemex.abi.publish.model.imexport;

public enum ImportStrategyType {
    ignore,
    overwrite,
    rename;
}
