// Stand-in for the vector database's field description (kd.ai.vdb.objects).
package kd.ai.vdb.objects;

public class FieldMeta {

    private final String name;
    private final DataType dataType;

    public FieldMeta(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
