// Stand-in for the columnar storage library's snappy codec (q.storage.columnar.codec):
// Parquet's snappy codec (snappy-java) with a default configuration.
package q.storage.columnar.codec;

import org.apache.hadoop.conf.Configuration;

public class SnappyCodec extends org.apache.parquet.hadoop.codec.SnappyCodec {

    public SnappyCodec() {
        setConf(new Configuration(false));
    }
}
