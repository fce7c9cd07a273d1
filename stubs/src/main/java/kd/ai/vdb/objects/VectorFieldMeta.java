// Stand-in for the vector database's vector field (kd.ai.vdb.objects): its dimension and the
// similarity that searches on it use.
package kd.ai.vdb.objects;

public class VectorFieldMeta extends FieldMeta {

    private final int dimension;
    private final VectorSimilarity similarity;

    public VectorFieldMeta(String name, DataType dataType, int dimension, VectorSimilarity similarity) {
        super(name, dataType);
        this.dimension = dimension;
        this.similarity = similarity;
    }

    public int getDimension() {
        return dimension;
    }

    public VectorSimilarity getSimilarity() {
        return similarity;
    }
}
