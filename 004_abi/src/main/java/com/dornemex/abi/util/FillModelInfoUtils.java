/*
 * Fills a display owner name into each model in place and returns the same list. A first pass
 * gathers distinct numeric user ids from non-collaboration models for one batched lookup; a second
 * pass writes either the collaboration prefix plus space name or a personal label built from the
 * lookup.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.Messages;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FillModelInfoUtils {

	public final static <T extends IUserNameFill> List<T> fixModelOwnerName(List<T> modellist) throws IntegratedRuntimeException {
		Set<Long> userIds = new HashSet<Long>(modellist.size());
		for (T recordModel : modellist) {
			String userId;
			if (!String.valueOf(SpaceType.COLLABORATION.getValue()).equals(recordModel.getSpaceType())) {
				userId = recordModel.getUserId();
				// Non-blank ids go through Long.valueOf, so they must be numeric or a
				// NumberFormatException ends the method.
				if (StringUtils.isNotBlank(userId))
					userIds.add(Long.valueOf(userId));
			}
		}
		String presetUserId = IntegratedHelper.getPresetUserId();
		Map<String, Map<String, Object>> nameAndUserName = IntegratedHelper.getUserAndName(new ArrayList<Long>(userIds));
		Map<String, Object> nameAndUserNameMap;
		for (T model : modellist) {
			if (String.valueOf(SpaceType.COLLABORATION.getValue()).equals(model.getSpaceType())) {
				model.setUserName(Messages.getMLS("collaborationPrefix", "协作空间：") + model.getSpaceName());
				continue;
			}
			// Non-collaboration models without a lookup entry are left unnamed. This includes
			// blank ids, which were never looked up.
			nameAndUserNameMap = nameAndUserName.get(model.getUserId());
			if (nameAndUserNameMap == null)
				continue;
			// Each lookup entry must hold both "name" and "username".
			String name = nameAndUserNameMap.get("name").toString();
			String userName = nameAndUserNameMap.get("username").toString();
			String fullName;
			// With name "Ops" and username "ops1" the label is the personal prefix plus
			// "Ops(ops1)"; the username part is dropped when it equals the preset user id, and a
			// model owned by the preset user gets the bare name.
			if (userName.equals(presetUserId)) {
				fullName = name;
			} else {
				fullName = name + "(" + userName + ")";
			}
			if (presetUserId.equals(model.getUserId())) {
				// 预置用户只显示名称
				model.setUserName(name);
			} else {
				model.setUserName(Messages.getMLS("personalPrefix", "个人：") + fullName);
			}
		}
		return modellist;
	}
}
