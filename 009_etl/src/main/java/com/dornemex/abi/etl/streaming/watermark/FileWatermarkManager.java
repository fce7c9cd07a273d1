/*
 * Keeps one Watermark per table as a Java-serialized file in a directory that the constructor
 * creates. Loading returns null for a missing file and for one that fails to read or deserialize.
 * Saving first raises the caller's watermark version, then overwrites that table's file.
 */
package com.dornemex.abi.etl.streaming.watermark;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 基于文件的水位管理器实现。
 * 使用Java序列化将水位状态保存到本地文件。
 */
public class FileWatermarkManager implements WatermarkManager {

    private final String storagePath;

    public FileWatermarkManager(String storagePath) {
        this.storagePath = storagePath;
        // 确保目录存在
        try {
            // This succeeds when the directory already exists, and any failure stops construction.
            Files.createDirectories(Paths.get(storagePath));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create watermark directory: " + storagePath, e);
        }
    }

    @Override
    public Watermark loadWatermark(String tableName) {
        Path filePath = getWatermarkFilePath(tableName);
        if (!Files.exists(filePath)) {
            return null;
        }

        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(filePath.toFile()))) {
            // Any failure is caught below, including a serialVersionUID mismatch or a stored
            // object that is not a Watermark.
            return (Watermark) ois.readObject();
        } catch (Exception e) {
            // 水位文件无法读取时返回null
            return null;
        }
    }

    @Override
    public void saveWatermark(Watermark watermark) {
        Path filePath = getWatermarkFilePath(watermark.getTableName());
        // The version is raised on the caller's object before the write and stays raised if the
        // write fails, so a new watermark at version 1 is stored as 2.
        watermark.incrementVersion();
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filePath.toFile()))) {
            oos.writeObject(watermark);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save watermark", e);
        }
    }

    @Override
    public boolean deleteWatermark(String tableName) {
        Path filePath = getWatermarkFilePath(tableName);
        try {
            return Files.deleteIfExists(filePath);
        } catch (IOException e) {
            return false;
        }
    }

    private Path getWatermarkFilePath(String tableName) {
        // For table orders, the path is storagePath/orders.watermark.
        return Paths.get(storagePath, tableName + ".watermark");
    }
}
