/*
 * Expands flex-field tree properties in place. For each tree node property of type
 * TREE_TYPE_FLEXFIELD whose name matches a property in the entity's list, that property is
 * deselected rather than removed. The tree node's children are then inserted directly after it.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.TreeProperty;

import java.util.List;

public class ExpandFlexPropertyRuntimeProcess {
  public void process(Entity dmEntity) {

    // 没有树节点属性，无需展开
    if (dmEntity.getTreeNodeProperties().size() == 0) {
      return;
    }

    List<Property> selectedPropertyList = dmEntity.getProperties();

    for (TreeProperty treeProperty : dmEntity.getTreeNodeProperties()) {
      // 只展开treeType为0的属性
      if (treeProperty.getTreeType() != TreeProperty.TREE_TYPE_FLEXFIELD) {
        continue;
      }

      int index = propertyIndexOf(treeProperty.getName(), selectedPropertyList);
      if (-1 == index) {
        continue;
      }

      Property flexFieldProperty = selectedPropertyList.get(index);

      // 不做直接删除，只取消选中
      flexFieldProperty.setSelected(false);

      List<Property> subFlexRefProps = treeProperty.getChildren();
      if (!subFlexRefProps.isEmpty()) {
        // The insertion shifts later positions, so propertyIndexOf searches again for each tree
        // property instead of reusing earlier indexes.
        selectedPropertyList.addAll(index + 1, subFlexRefProps);
      }
    }
  }

  /**
   * Returns the first position whose name matches, or -1 when there is none.
   */
  private int propertyIndexOf(String propName, List<Property> selectedPropertyList) {
    for (int i = 0; i < selectedPropertyList.size(); i++) {
      if (selectedPropertyList.get(i).getName().equals(propName)) {
        return i;
      }
    }

    return -1;
  }
}
