/*
 * A one-method predicate that decides whether a design-time Property passes.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.data.model.designtime.Property;

public interface IPropertyFilter{
     boolean doFilter(Property property);
}
