// Stand-in for the columnar storage library's codec names (q.storage.columnar.metadata).
// Each name is the Parquet codec of the same name.
package q.storage.columnar.metadata;

public enum CompressionCodecName {
    SNAPPY,
    GZIP;

    public org.apache.parquet.hadoop.metadata.CompressionCodecName toParquetCodecName() {
        return org.apache.parquet.hadoop.metadata.CompressionCodecName.valueOf(name());
    }
}
