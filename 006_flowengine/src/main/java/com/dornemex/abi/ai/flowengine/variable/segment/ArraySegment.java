/*
 * Base for list-valued segments; subclasses fix the element type and SegmentType tag, and markdown
 * lists one item per line.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

import java.util.List;

public abstract class ArraySegment<T> extends Segment<List<T>> {
    public ArraySegment(SegmentType valueType, List<T> value) {
        super(valueType, value);
    }

    @Override
    public String getMarkdown() {
        StringBuilder items = new StringBuilder();
        for (var item : getValue()) {
            // The newline goes only between items, so [1, 2] gives "1\n2" and an empty list gives
            // "".
            if (items.length() > 0) {
                items.append("\n");
            }
            items.append(String.valueOf(item));
        }
        return items.toString();
    }
}
