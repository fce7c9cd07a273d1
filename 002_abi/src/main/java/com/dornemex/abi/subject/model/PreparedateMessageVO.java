/*
 * Message detail value object that adds one ScheduleExecuteVO to the fields inherited from
 * AbstractMessageDetailVO; it stays null until the setter stores a value.
 */
package com.dornemex.abi.subject.model;

import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;

public class PreparedateMessageVO extends AbstractMessageDetailVO {
	
	private ScheduleExecuteVO scheduleExecuteVO;

	public ScheduleExecuteVO getScheduleExecuteVO() {
		return scheduleExecuteVO;
	}

	public void setScheduleExecuteVO(ScheduleExecuteVO scheduleExecuteVO) {
		this.scheduleExecuteVO = scheduleExecuteVO;
	}
	
}
