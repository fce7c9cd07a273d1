// Stand-in for the vector database's collection description (kd.ai.vdb.objects): the name and the
// ordered fields of a collection or of a search result; a result also names its score field.
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionMeta {

    private String name;
    private final List<FieldMeta> fields = new ArrayList<FieldMeta>();
    private FieldMeta scoreField;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addField(FieldMeta field) {
        fields.add(field);
    }

    public List<FieldMeta> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public IdFieldMeta getIdField() {
        for (FieldMeta field : fields) {
            if (field instanceof IdFieldMeta) {
                return (IdFieldMeta) field;
            }
        }
        return null;
    }

    public FieldMeta getScoreField() {
        return scoreField;
    }

    /**
     * Adds the field that holds each row's similarity score.
     */
    public void setScoreField(FieldMeta scoreField) {
        addField(scoreField);
        this.scoreField = scoreField;
    }

    public boolean contains(String fieldName) {
        return indexOf(fieldName) >= 0;
    }

    /**
     * Position of the field in a row, -1 if the collection has no such field.
     */
    public int indexOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }
}
