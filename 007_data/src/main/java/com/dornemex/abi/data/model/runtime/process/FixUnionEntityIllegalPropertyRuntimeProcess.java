/*
 * Prunes a union entity's properties at run time. Calculated fields are dropped when their formula
 * is invalid, and other fields are dropped unless some child or conversion supplies their name.
 * Data-modeling and preview scenes leave the list untouched.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.designtime.formula.FormulaHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 运行期-计算字段非法处理
 *
 */
public class FixUnionEntityIllegalPropertyRuntimeProcess {

    private BoxFixScene fixScene;

    public FixUnionEntityIllegalPropertyRuntimeProcess(BoxFixScene fixScene) {
        this.fixScene = fixScene;
    }

    public void process(UnionEntity unionEntity, Set<String> allUnionEntityChildPropertyNameSet) {
        if (fixScene == BoxFixScene.datamodeling || fixScene == BoxFixScene.preview) {
            return;
        }

        List<Property> unionEntityProperties = unionEntity.getProperties();

        FormulaHelper.handleAll(unionEntityProperties);

        // Removal goes through the iterator, which avoids a ConcurrentModificationException while
        // walking the list.
        Iterator<Property> propIt = unionEntityProperties.iterator();
        while (propIt.hasNext()) {
            Property property = propIt.next();

            if (property.isCalculation()) {
                if (property.isFormulaInvalid()) {
                    propIt.remove();
                }
                continue;
            }

            // Example: with child names {"a","b"}, a non-calculated "a" stays and "c" is removed.
            if (!allUnionEntityChildPropertyNameSet.contains(property.getName())) {
                propIt.remove();
            }
        }
    }
}
