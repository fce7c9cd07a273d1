/*
 * Message detail payload for one-click hand-over. It adds a list of hand-over record operation
 * entries to the common message detail fields.
 */
package com.dornemex.abi.handover.model;

import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;

import java.util.List;

/**
 * 一键交接message detail VO
 *
 * @title HandOverMessageDetailVO
 * @packge com.dornemex.abi.handover.model
 */
public class HandOverMessageDetailVO extends AbstractMessageDetailVO {

	/**
	 * The list starts null and is stored and returned as given, with no copy.
	 */
	List<HandOverRecordOperationVO> handOverRecordOperationVOS;

	public List<HandOverRecordOperationVO> getHandOverRecordOperationVOS() {
		return handOverRecordOperationVOS;
	}

	public void setHandOverRecordOperationVOS(List<HandOverRecordOperationVO> handOverRecordOperationVOS) {
		this.handOverRecordOperationVOS = handOverRecordOperationVOS;
	}
}
