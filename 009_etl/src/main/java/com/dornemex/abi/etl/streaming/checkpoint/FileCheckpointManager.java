/*
 * Persists checkpoints as Java-serialized files, one per save, in a directory created on
 * construction, and keeps the newest position per operator in memory. On startup every matching
 * file is read, and for each operator id the highest timestamp wins. Later saves overwrite that
 * entry, and every lookup answers from the map without reading disk.
 */
package com.dornemex.abi.etl.streaming.checkpoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FileCheckpointManager implements CheckpointManager {
    
    private final String storagePath;
    /**
     * Keyed by operator id; holds only the newest checkpoint seen, not the file history.
     */
    private final Map<String, CheckpointPosition> latestCheckpoints;
    
    public FileCheckpointManager(String storagePath) {
        this.storagePath = storagePath;
        this.latestCheckpoints = new HashMap<>();
        
        try {
            Files.createDirectories(Paths.get(storagePath));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create checkpoint directory: " + storagePath, e);
        }
        loadCheckpoints();
    }
    
    private void loadCheckpoints() {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(storagePath), "checkpoint_*.chk")) {
            for (Path file : files) {
                try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(file))) {
                    CheckpointPosition checkpoint = (CheckpointPosition) ois.readObject();
                    CheckpointPosition current = latestCheckpoints.get(checkpoint.getOperatorId());
                    // On a tie the entry keeps the file the directory stream returned first, since
                    // only a strictly larger timestamp replaces it.
                    if (current == null || checkpoint.getTimestamp() > current.getTimestamp()) {
                        latestCheckpoints.put(checkpoint.getOperatorId(), checkpoint);
                    }
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    // An unreadable file leaves the previous checkpoint as the latest.
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read checkpoint directory: " + storagePath, e);
        }
    }
    
    @Override
    public void checkpoint(String operatorId, long position) {
        CheckpointPosition checkpoint = new CheckpointPosition();
        checkpoint.setOperatorId(operatorId);
        checkpoint.setRecordOffset(position);
        // The wall-clock milliseconds become both the ordering key and part of the file name.
        checkpoint.setTimestamp(System.currentTimeMillis());
        
        saveCheckpoint(checkpoint);
    }
    
    @Override
    public void saveCheckpoint(CheckpointPosition checkpoint) {
        // Operator "op1" saved at timestamp 1700 gives checkpoint_op1_1700.chk, which matches the
        // checkpoint_*.chk pattern read back at startup; two saves for one operator in the same
        // millisecond write the same file.
        String fileName = String.format("checkpoint_%s_%d.chk", 
            checkpoint.getOperatorId(), 
            checkpoint.getTimestamp());
        Path filePath = Paths.get(storagePath, fileName);
        
        try (ObjectOutputStream oos = new ObjectOutputStream(
                new FileOutputStream(filePath.toFile()))) {
            oos.writeObject(checkpoint);
            // The map is updated only after writeObject returns, so a failure during serialization
            // leaves the previous latest entry in place.
            latestCheckpoints.put(checkpoint.getOperatorId(), checkpoint);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save checkpoint", e);
        }
    }
    
    @Override
    public CheckpointPosition getLatestCheckpoint(String executionId) {
        // Picks the newest checkpoint across all operators, regardless of executionId; returns
        // null when nothing was loaded or saved.
        return latestCheckpoints.values().stream()
            .max(Comparator.comparingLong(CheckpointPosition::getTimestamp))
            .orElse(null);
    }
    
    @Override
    public CheckpointPosition getCheckpointForOperator(String operatorId) {
        return latestCheckpoints.get(operatorId);
    }
}
