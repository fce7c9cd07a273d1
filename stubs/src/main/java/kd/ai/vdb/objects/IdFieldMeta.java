// Stand-in for the vector database's primary key field (kd.ai.vdb.objects): a string field "id".
package kd.ai.vdb.objects;

public class IdFieldMeta extends FieldMeta {

    public IdFieldMeta() {
        super("id", DataType.STRING);
    }
}
