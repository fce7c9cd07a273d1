// Stand-in for the vector database's field data types (kd.ai.vdb.objects).
package kd.ai.vdb.objects;

public enum DataType {
    STRING,
    DOUBLE
}
