package com.dornemex.abi.ai.harness.opencode.sdk.http;

import com.dornemex.abi.ai.harness.opencode.sdk.exception.OpenCodeException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Server-Sent Events stream over an open streaming response.
 */
public class SseEventStream implements Closeable {

    private final HttpResponse response;
    private final BufferedReader reader;

    public SseEventStream(HttpResponse response) {
        this.response = response;
        this.reader = new BufferedReader(new InputStreamReader(response.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Blocks until the next event and returns its data (the "data:" lines joined by newlines),
     * or null when the stream has ended.
     */
    public String next() {
        StringBuilder data = null;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    if (data != null) {
                        return data.toString();
                    }
                } else if (line.startsWith("data:")) {
                    String value = line.substring(5);
                    value = value.startsWith(" ") ? value.substring(1) : value;
                    data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                }
            }
        } catch (IOException e) {
            throw new OpenCodeException("SSE read failed: " + e.getMessage(), e);
        }
        return data != null ? data.toString() : null;
    }

    @Override
    public void close() throws IOException {
        response.close();
    }
}
