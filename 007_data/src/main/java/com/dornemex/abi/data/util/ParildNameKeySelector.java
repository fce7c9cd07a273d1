/*
 * Key selector for MapUtils that keys each Parild by its name.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.data.model.designtime.Parild;
import com.dornemex.abi.util.MapUtils;

public class ParildNameKeySelector implements MapUtils.IMapKeySelector<Parild>
{
    @Override
    public String getKey(Parild parild)
    {
        return parild.getName();
    }
}
