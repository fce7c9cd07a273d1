/*
 * Replaces a dm entity's parent-child definitions with those of the live entity at run time.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Parild;

import java.util.ArrayList;
import java.util.List;

public class FixEntityParildRuntimeProcess {

	/**
	 * Brings the dm entity's parent-child definitions in line with the live entity: a parild that
	 * the live entity no longer has is dropped, and the live definition of each remaining or new
	 * parild is taken, since the live source defines the id and parent-id fields.
	 */
	public void process(Entity dmEntity, Entity liveEntity) {
		List<Parild> liveParilds = liveEntity.getParilds();
		// An absent or empty live list sets the dm entity's list to null rather than leaving it
		// empty.
		if (liveParilds == null || liveParilds.isEmpty()) {
			dmEntity.setParilds(null);
			return;
		}
		// Copies into a new list, so later adds or removals on either entity do not affect the
		// other; the Parild objects themselves are shared.
		dmEntity.setParilds(new ArrayList<Parild>(liveParilds));
	}
}
