/*
 * Pluggable step, set on SpaceAccessStrategy, that pulls the ids to check out of a call's
 * arguments.
 */
package com.dornemex.abi.collaboration.access;

import com.dornemex.abi.access.AccessContext;

import java.util.List;

/**
 * 交付物ID抽取器，根据参数抽取出交付物ID
 */
public interface IResourceIdExtractor {

    List<String> extract(CheckSpacePermit annotation, AccessContext context);
}
