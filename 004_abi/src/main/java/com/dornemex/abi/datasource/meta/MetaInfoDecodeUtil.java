/*
 * Turns a MetaInfo into Base64 text and back with Kryo, so that it can sit in a string-valued
 * metadata entry. encode and decode share one Kryo per thread through a ThreadLocal, because a
 * Kryo instance keeps state between calls. Each call opens its own Output or Input.
 */
package com.dornemex.abi.datasource.meta;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.SerializerFactory;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import java.util.Base64;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * 数据文件中随文件保存的元数据：MetaInfo 经 Kryo 序列化后以 Base64 文本存入文件的键值元数据
 */
public final class MetaInfoDecodeUtil {

    private static final ThreadLocal<Kryo> KRYO_LOCAL = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        // Unregistered classes are allowed, so class names are written into the stream and
        // decoding needs the same classes available. References are tracked, so shared or cyclic
        // objects come back as one instance.
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        // Classes without a no-arg constructor are created without calling one.
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        SerializerFactory.FieldSerializerFactory fsFactory = new SerializerFactory.FieldSerializerFactory();
        // Transient fields are skipped when writing, so they have default values after decode.
        fsFactory.getConfig().setSerializeTransient(false);
        kryo.setDefaultSerializer(fsFactory);
        return kryo;
    });

    private MetaInfoDecodeUtil() {
    }

    public static String encode(MetaInfo metaInfo) {
        // The buffer starts at 1024 bytes, and -1 lets it grow without a limit.
        try (Output output = new Output(1024, -1)) {
            // writeObjectOrNull lets a null MetaInfo round-trip: decoding its text returns null.
            KRYO_LOCAL.get().writeObjectOrNull(output, metaInfo, MetaInfo.class);
            return Base64.getEncoder().encodeToString(output.toBytes());
        }
    }

    /**
     * Returns null for a null or empty text, as in a file written without metadata.
     */
    public static MetaInfo decode(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (Input input = new Input(Base64.getDecoder().decode(text))) {
            return KRYO_LOCAL.get().readObjectOrNull(input, MetaInfo.class);
        }
    }
}
