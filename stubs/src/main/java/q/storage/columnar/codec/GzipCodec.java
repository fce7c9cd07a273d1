// Stand-in for the columnar storage library's gzip codec (q.storage.columnar.codec):
// Hadoop's gzip codec with a default configuration.
package q.storage.columnar.codec;

import org.apache.hadoop.conf.Configuration;

public class GzipCodec extends org.apache.hadoop.io.compress.GzipCodec {

    public GzipCodec() {
        setConf(new Configuration(false));
    }
}
