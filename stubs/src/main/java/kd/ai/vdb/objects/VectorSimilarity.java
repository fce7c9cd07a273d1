// Stand-in for the vector database's similarity measures (kd.ai.vdb.objects).
package kd.ai.vdb.objects;

public enum VectorSimilarity {
    COSINE
}
