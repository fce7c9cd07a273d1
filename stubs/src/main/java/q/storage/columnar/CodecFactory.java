// Stand-in for the columnar storage library's codec factory (q.storage.columnar): only its page
// compressor, which compresses Parquet pages with the given Hadoop codec.
package q.storage.columnar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.parquet.bytes.BytesInput;

import q.storage.columnar.metadata.CompressionCodecName;

public class CodecFactory {

    public static class BytesCompressor extends org.apache.parquet.hadoop.CodecFactory.BytesCompressor {

        private final CompressionCodecName codecName;
        private final CompressionCodec codec;
        private final Compressor compressor;
        private final ByteArrayOutputStream compressedOutBuffer;

        public BytesCompressor(CompressionCodecName codecName, CompressionCodec codec, int pageSize) {
            this.codecName = codecName;
            this.codec = codec;
            // Codecs without a pooled compressor (gzip without native zlib) compress through their
            // own stream.
            this.compressor = codec.createCompressor();
            this.compressedOutBuffer = new ByteArrayOutputStream(pageSize);
        }

        @Override
        public BytesInput compress(BytesInput bytes) throws IOException {
            compressedOutBuffer.reset();
            if (compressor != null) {
                compressor.reset();
            }
            try (CompressionOutputStream cos = compressor != null
                    ? codec.createOutputStream(compressedOutBuffer, compressor)
                    : codec.createOutputStream(compressedOutBuffer)) {
                bytes.writeAllTo(cos);
                cos.finish();
            }
            return BytesInput.from(compressedOutBuffer);
        }

        @Override
        public org.apache.parquet.hadoop.metadata.CompressionCodecName getCodecName() {
            return codecName.toParquetCodecName();
        }

        @Override
        public void release() {
            if (compressor != null) {
                compressor.end();
            }
        }
    }
}
