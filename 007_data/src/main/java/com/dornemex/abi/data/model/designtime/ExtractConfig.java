/*
 * Stores the extraction settings: a list of users, as id/name pairs, and an optional default
 * policy number. Only user ids go to XML. On read, names are looked up again through
 * IntegratedHelper, and users the lookup does not return are dropped. getValidExtractUsers filters
 * the stored users through a second lookup.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.publish.model.ValueTextPair;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExtractConfig {
    /**
     * Users as pairs whose value is the user id as a string and whose text is the display name.
     */
    private List<ValueTextPair> extractUsers;
    /**
     * Default extraction policy as a plain integer; null means no DefaultPolicy element is
     * written.
     */
    private Integer defaultPolicy;

    public List<ValueTextPair> getExtractUsers() {
        return extractUsers;
    }

    public void setExtractUsers(List<ValueTextPair> extractUsers) {
        this.extractUsers = extractUsers;
    }

    public Integer getDefaultPolicy() {
        return defaultPolicy;
    }

    public void setDefaultPolicy(Integer defaultPolicy) {
        this.defaultPolicy = defaultPolicy;
    }

    /**
     * Writes only each user's id, not the name. An empty list still yields an empty ExtractUsers
     * element, while a null list writes none.
     */
    public IXmlElement toXml() {
        IXmlElement xml = XmlUtil.createNode("ExtractConfig");

        if (extractUsers != null) {
            IXmlElement nodeExtractUsers = XmlUtil.createNode("ExtractUsers");
            for (ValueTextPair user : extractUsers) {
                IXmlElement nodeUser = XmlUtil.createNode("User");
                nodeUser.setAttribute("id", user.getValue());
                nodeExtractUsers.addChild(nodeUser);
            }

            xml.addChild(nodeExtractUsers);
        }

        if (defaultPolicy != null) {
            IXmlElement nodeDefaultPolicy = XmlUtil.createNode("DefaultPolicy");
            nodeDefaultPolicy.setAttribute("value", String.valueOf(defaultPolicy));
            xml.addChild(nodeDefaultPolicy);
        }

        return xml;
    }

    /**
     * Each id is parsed with Long.parseLong, so a missing or non-numeric id throws
     * NumberFormatException. A non-numeric policy value likewise fails in Integer.valueOf.
     */
    public void fromXml(IXmlElement xml) throws ModelParseException {
        IXmlElement nodeExtractUsers = xml.getChild("ExtractUsers");
        if (nodeExtractUsers != null) {
            List<Long> userIds = new ArrayList<>(8);
            for (IXmlElement node : nodeExtractUsers.getChildren()) {
                String id = node.getAttribute("id");
                userIds.add(Long.parseLong(id));
            }

            // Names are fetched again rather than read from XML; ids the lookup does not know are
            // left out.
            this.extractUsers = getUserPairList(userIds);
        }

        IXmlElement nodeDefaultPolicy = xml.getChild("DefaultPolicy");
        if (nodeDefaultPolicy != null) {
            this.defaultPolicy = Integer.valueOf(nodeDefaultPolicy.getAttribute("value"));
        }
    }

    /**
     * Linear search by string id, returning the first match or null; a null userId throws
     * NullPointerException once the list is non-empty.
     */
    public ValueTextPair findExtractUser(String userId) {
        if (CollectionUtils.isNotEmpty(extractUsers)) {
            for (ValueTextPair extractUser : extractUsers) {
                if (userId.equals(extractUser.getValue())) {
                    return extractUser;
                }
            }
        }

        return null;
    }
    
    /**
     * Returns the ids in list order, or an empty immutable list when there are no users.
     */
    public List<String> getExtractUserIds(){
    	if (CollectionUtils.isNotEmpty(extractUsers)) {
            List<String> userIds = new ArrayList<>(extractUsers.size());
            for (ValueTextPair extractUser : extractUsers) {
            	userIds.add(extractUser.getValue());
            }
                
            return userIds;
        }
    	
    	return Collections.emptyList();
    }
    
    /**
     * Keeps the stored users whose ids the helper reports as valid, in stored order. For example,
     * if users 5 and 7 are stored and only "7" comes back, the result holds user 7. If the lookup
     * throws IntegratedRuntimeException, the error is logged and an empty list is returned.
     */
    public List<ValueTextPair> getValidExtractUsers(){
    	List<String> userIds = getExtractUserIds();
    	if(CollectionUtils.isNotEmpty(userIds)) {
    		try {
				List<String> validUserIds = IntegratedHelper.getValidUserIds(userIds);
				List<ValueTextPair> validUsers = new ArrayList<ValueTextPair>(validUserIds.size());
				for(ValueTextPair user : extractUsers) {
					if(validUserIds.contains(user.getValue())) {
						validUsers.add(user);
					}
				}
				return validUsers;
			} catch (IntegratedRuntimeException e) {
				LogUtil.error("get valid user error", e);
			}
    	}
    	
    	return Collections.emptyList();
    }
    
    /**
     * Pairs each id with its "name" entry from one batch lookup; ids with no entry are skipped.
     * For example, with ids [5, 7] and a result holding only "5", one pair "5"/name is returned.
     * If the lookup throws, the error is logged and the list built so far is returned.
     */
    private List<ValueTextPair> getUserPairList(List<Long> userIds){
    	List<ValueTextPair> users = new ArrayList<ValueTextPair>(userIds.size());
    	try {
    		Map<String,Map<String,Object>> userAndName = IntegratedHelper.getUserAndName(userIds);
    		for(Long userId : userIds) {
    			Map<String, Object> nameMap = userAndName.get(String.valueOf(userId));
    			if(nameMap != null) {
    				ValueTextPair userPair = new ValueTextPair();
    				userPair.setValue(String.valueOf(userId));
    				userPair.setText(String.valueOf(nameMap.get("name")));
    				users.add(userPair);
    			}
    		}
		} catch (IntegratedRuntimeException e) {
			LogUtil.error("get user and name error", e);
		}
    	
    	return users;
    }
}
