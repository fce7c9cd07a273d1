/*
 * Marker type for objects that ResponseUtil serializes into a response.
 */
package com.dornemex.abi.response;

public interface IResponseWrap {
}
