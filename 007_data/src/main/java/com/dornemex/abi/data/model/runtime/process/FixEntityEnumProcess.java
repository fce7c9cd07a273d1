/*
 * Goes through every property of every given entity and flags it as a void enum when its
 * isMulBasedataField extension value is true.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;

import java.util.List;

/**
 * 将多选基础资料字段标记为无效枚举字段
 */
public class FixEntityEnumProcess
{

    public static void process(List<AbstractEntity> abstractEntities)
    {
        for (AbstractEntity dmEntity : abstractEntities)
        {
            List<Property> properties = dmEntity.getProperties();
            for (Property property : properties)
            {
                Boolean isMulBasedataProp = property.getExtensionValue("isMulBasedataField", Boolean.class);
                // A missing or false extension value leaves the flag as it was rather than
                // clearing it.
                if (null != isMulBasedataProp && isMulBasedataProp)
                {
                    property.setIsVoidEnumProp(true);
                }
            }

        }
    }

}
