/*
 * Empty marker interface, so implementing it adds no methods to write.
 */
package com.dornemex.abi.workbench.model;

public interface IListItem {
}
