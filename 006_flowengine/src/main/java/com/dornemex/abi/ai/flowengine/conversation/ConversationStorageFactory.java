/*
 * Picks the ConversationStorage to use from a shared registry, filled from service providers when
 * the class loads. It falls back to one in-memory store when no entry matches.
 */
package com.dornemex.abi.ai.flowengine.conversation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.spi.ServiceLoader;

/**
 * 会话存储工厂，管理会话存储的实例
 */
public class ConversationStorageFactory {
    private static final Map<String, ConversationStorage> STORAGE_MAP = new ConcurrentHashMap<>();
    private static final ConversationStorage DEFAULT_STORAGE = new InMemoryConversationStorage();

    static {
        List<ConversationStorage> loaders = ServiceLoader.load(ConversationStorage.class);
        if (loaders != null && !loaders.isEmpty()) {
            loaders.forEach(loader -> {
                // Providers are keyed by simple class name, so of two providers sharing a simple
                // name in different packages only the later one stays.
                String id = loader.getClass().getSimpleName();
                STORAGE_MAP.put(id, loader);
            });
        }
    }

    public static ConversationStorage getStorage() {
        if (STORAGE_MAP.isEmpty()) {
            return DEFAULT_STORAGE;
        }
        // With several entries this returns whichever one the ConcurrentHashMap iterates first,
        // which is not tied to load or registration order.
        return STORAGE_MAP.values().iterator().next();
    }

    public static ConversationStorage getStorage(String identifier) {
        return STORAGE_MAP.getOrDefault(identifier, DEFAULT_STORAGE);
    }

    public static void registerStorage(String identifier, ConversationStorage storage) {
        STORAGE_MAP.put(identifier, storage);
    }
}
