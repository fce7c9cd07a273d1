/*
 * Key selector for MapUtils that keys each Property by the value getName returns.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.MapUtils;

public class PropertyNameKeySelector implements MapUtils.IMapKeySelector<Property>
{
    @Override
    public String getKey(Property property)
    {
        return property.getName();
    }
}
