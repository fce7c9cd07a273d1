// Stand-in for the vector database's rows (kd.ai.vdb.objects): rows whose values follow the
// field order of their CollectionMeta.
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

public class CollectionData {

    private final CollectionMeta meta;
    private final List<Object[]> rows;

    public CollectionData(CollectionMeta meta, int capacity) {
        this.meta = meta;
        this.rows = new ArrayList<Object[]>(Math.max(capacity, 0));
    }

    public void append(Object[] row) {
        if (row.length != meta.getFields().size()) {
            throw new IllegalArgumentException("row has " + row.length + " values, the collection "
                    + meta.getName() + " has " + meta.getFields().size() + " fields");
        }
        rows.add(row);
    }

    public CollectionMeta getMeta() {
        return meta;
    }

    public int size() {
        return rows.size();
    }

    public Object[][] getData() {
        return rows.toArray(new Object[0][]);
    }

    public Object getId(int rowIndex) {
        IdFieldMeta idField = meta.getIdField();
        if (idField == null) {
            throw new IllegalStateException("collection " + meta.getName() + " has no id field");
        }
        return getValue(rowIndex, idField.getName());
    }

    public Object getValue(int rowIndex, String fieldName) {
        int index = meta.indexOf(fieldName);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + fieldName + " in " + meta.getName());
        }
        return rows.get(rowIndex)[index];
    }
}
