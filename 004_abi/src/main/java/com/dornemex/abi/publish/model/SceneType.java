/*
 * Declares three scene kinds without codes or behaviour.
 */
package com.dornemex.abi.publish.model;

public enum SceneType {
	Square, Longer, Dashboard;
}
