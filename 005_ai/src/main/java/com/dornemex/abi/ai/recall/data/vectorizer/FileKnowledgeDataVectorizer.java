/*
 * Keeps a knowledge's entries in a CSV file instead of database rows and embeds only the new ones.
 * extract reads the previous file and merges the provider data into it by content text, keeping
 * standard words when any provider row has one. It then rewrites the file with the merged list,
 * which already leaves out vanished and duplicate entries, whose IDs go into deletedIds. vectorize
 * removes those vectors, embeds NEW entries (putting the standard word on synonym chunks), sets
 * them to VECTORIZED in memory and rewrites the whole file. Each write also stores the returned
 * file name on the knowledge when it differs.
 */
package com.dornemex.abi.ai.recall.data.vectorizer;

import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProviderFactory;
import com.dornemex.abi.ai.recall.enums.KnowledgeDataStatus;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.ExtractData;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.util.CsvUtil;
import com.dornemex.abi.ai.vector.entity.Chunk;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.stream.ABIOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基于文件的知识向量化器：增量处理知识数据，抽取、向量化并持久化到文件。
 * <p>
 * 适用于数据存储在 CSV 文件中的知识源，CSV 读写借助 {@link CsvUtil}。
 * </p>
 */
public class FileKnowledgeDataVectorizer extends AbstractKnowledgeDataVectorizer {

    /**
     * Every read and write uses this one persistent file type, so readEntries finds what
     * writeEntries stored.
     */
    private static final PersistentFileType FILE_TYPE = PersistentFileType.KNOWLEDGE;

    public FileKnowledgeDataVectorizer(IDBExecutor dbExecutor) {
        super(dbExecutor);
    }

    @Override
    public ExtractData extract(Knowledge knowledge) throws Exception {
        KnowledgeDataProvider provider = KnowledgeDataProviderFactory.getProvider(knowledge.getSourceType(), dbExecutor);
        List<KnowledgeData> providerData = provider.getData(knowledge);
        List<KnowledgeData> existing = readEntries(knowledge);

        // A single non-null standardWord among the provider rows switches to the merge that keeps
        // standard words. Otherwise only the content text is used, and new entries get a null
        // standard word.
        boolean hasMappings = providerData.stream().anyMatch(d -> d.getStandardWord() != null);
        ExtractData extractData;
        if (hasMappings) {
            extractData = mergeEntriesWithProviderData(existing, providerData, knowledge.getId());
        } else {
            List<String> contents = new ArrayList<>();
            for (KnowledgeData data : providerData) {
                contents.add(data.getContent());
            }
            extractData = mergeEntries(existing, contents, knowledge.getId());
        }

        // The file is rewritten on every extract, even when nothing changed, and this may update
        // the knowledge's file name.
        writeEntries(knowledge, extractData.getEntries());
        return extractData;
    }

    @Override
    public void vectorize(Knowledge knowledge, ExtractData extractData) throws Exception {
        deleteExpiredVectors(extractData);

        boolean isSynonym = knowledge.getSourceType() == KnowledgeSourceType.DIM_MEMBER_SYNONYM;
        List<KnowledgeData> newEntries = new ArrayList<>();
        List<Chunk> newChunks = new ArrayList<>();
        List<String> newTexts = new ArrayList<>();
        for (KnowledgeData entry : extractData.getEntries()) {
            if (entry.getStatus() != KnowledgeDataStatus.NEW) {
                continue;
            }
            // 文件类型需要先为新条目生成ID
            if (entry.getId() == null || entry.getId().isEmpty()) {
                entry.setId(knowledgeDao.genUUID());
            }
            Chunk chunk = buildChunk(knowledge, entry.getId(), entry.getContent());
            // 同义词场景：将 standard_word（维度成员值）存入 extend 字段
            if (isSynonym && entry.getStandardWord() != null) {
                chunk.setExtend(entry.getStandardWord());
            }
            newEntries.add(entry);
            newChunks.add(chunk);
            newTexts.add(entry.getContent());
        }

        // With nothing new, the method returns without rewriting the file. Expired vectors were
        // already deleted above.
        if (newTexts.isEmpty()) {
            return;
        }

        embedAndStore(newChunks, newTexts);

        // Statuses are flipped only after embedAndStore returns, and the flip exists only in
        // memory until the rewrite below.
        for (KnowledgeData entry : newEntries) {
            entry.setStatus(KnowledgeDataStatus.VECTORIZED);
        }
        // The whole list is written, not just the new entries, because the file holds every entry
        // of the knowledge.
        writeEntries(knowledge, extractData.getEntries());
    }

    /**
     * 合并条目：纯内容集合（无同义词映射）。
     */
    public ExtractData mergeEntries(List<KnowledgeData> existing, List<String> latestContents, String knowledgeId) {
        // Unlike the database merge, stale entries are removed from the result. Example: existing
        // [a#1, b#2, b#3] and latest ["b", "c"] gives deletedIds [3, 1] and entries [b#2, c(NEW)].
        List<String> deletedIds = new ArrayList<>();
        Map<String, KnowledgeData> entryMap = buildEntryMap(existing, deletedIds);
        Set<String> latestSet = new LinkedHashSet<>(latestContents);

        // Keys are gathered first and removed after the loop, because removing from the map while
        // iterating its entrySet would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, KnowledgeData> e : entryMap.entrySet()) {
            if (!latestSet.contains(e.getKey())) {
                KnowledgeData entry = e.getValue();
                if (entry.getId() != null && !entry.getId().isEmpty()) {
                    deletedIds.add(entry.getId());
                }
                toRemove.add(e.getKey());
            }
        }
        for (String key : toRemove) {
            entryMap.remove(key);
        }

        for (String content : latestSet) {
            // computeIfAbsent keeps an existing entry with its ID and status for unchanged
            // content, and builds a NEW entry only for unseen text.
            entryMap.computeIfAbsent(content, c -> buildNewEntry(knowledgeId, c, null));
        }
        return new ExtractData(new ArrayList<>(entryMap.values()), deletedIds);
    }

    /**
     * 合并条目：同义词映射列表（有 standard_word）。
     */
    public ExtractData mergeEntriesWithMappings(List<KnowledgeData> existing, List<KnowledgeSourceDao.SynonymMapping> latestMappings,
                                                  String knowledgeId) {
        // Entries are matched on the synonym word, and only the first mapping for each synonym is
        // used.
        List<String> deletedIds = new ArrayList<>();
        Map<String, KnowledgeData> entryMap = buildEntryMap(existing, deletedIds);
        Map<String, KnowledgeSourceDao.SynonymMapping> latestMap = new LinkedHashMap<>();
        for (KnowledgeSourceDao.SynonymMapping mapping : latestMappings) {
            latestMap.putIfAbsent(mapping.getSynonymWord(), mapping);
        }

        List<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, KnowledgeData> e : entryMap.entrySet()) {
            if (!latestMap.containsKey(e.getKey())) {
                KnowledgeData entry = e.getValue();
                if (entry.getId() != null && !entry.getId().isEmpty()) {
                    deletedIds.add(entry.getId());
                }
                toRemove.add(e.getKey());
            }
        }
        for (String key : toRemove) {
            entryMap.remove(key);
        }

        for (Map.Entry<String, KnowledgeSourceDao.SynonymMapping> e : latestMap.entrySet()) {
            KnowledgeSourceDao.SynonymMapping mapping = e.getValue();
            // A synonym that already has an entry keeps that entry's stored standard word. The
            // mapping's standard word is used only when a new entry is built.
            entryMap.computeIfAbsent(e.getKey(),
                    c -> buildNewEntry(knowledgeId, mapping.getSynonymWord(), mapping.getStandardWord()));
        }
        return new ExtractData(new ArrayList<>(entryMap.values()), deletedIds);
    }

    /**
     * 合并条目：从 provider 返回的完整 KnowledgeData 列表合并，保留 standardWord。
     */
    public ExtractData mergeEntriesWithProviderData(List<KnowledgeData> existing, List<KnowledgeData> providerData,
                                                     String knowledgeId) {
        // For content that appears more than once in the provider data, only the first row is
        // used, including its standard word.
        List<String> deletedIds = new ArrayList<>();
        Map<String, KnowledgeData> entryMap = buildEntryMap(existing, deletedIds);
        Map<String, KnowledgeData> latestMap = new LinkedHashMap<>();
        for (KnowledgeData data : providerData) {
            latestMap.putIfAbsent(data.getContent(), data);
        }

        List<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, KnowledgeData> e : entryMap.entrySet()) {
            if (!latestMap.containsKey(e.getKey())) {
                KnowledgeData entry = e.getValue();
                if (entry.getId() != null && !entry.getId().isEmpty()) {
                    deletedIds.add(entry.getId());
                }
                toRemove.add(e.getKey());
            }
        }
        for (String key : toRemove) {
            entryMap.remove(key);
        }

        for (Map.Entry<String, KnowledgeData> e : latestMap.entrySet()) {
            KnowledgeData data = e.getValue();
            entryMap.computeIfAbsent(e.getKey(),
                    c -> buildNewEntry(knowledgeId, data.getContent(), data.getStandardWord()));
        }
        return new ExtractData(new ArrayList<>(entryMap.values()), deletedIds);
    }

    // ==================== 文件读写（复用 CsvUtil） ====================

    public List<KnowledgeData> readEntries(Knowledge knowledge) throws IOException {
        // With no file name, nothing has been stored yet. The empty list makes every provider row
        // a NEW entry.
        if (knowledge.getFileName() == null || knowledge.getFileName().isEmpty()) {
            return Collections.emptyList();
        }
        IFileVisitor visitor = FileFactory.newFileVisitor(FILE_TYPE, knowledge.getFileName());
        if (!visitor.exists()) {
            return Collections.emptyList();
        }

        List<KnowledgeData> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(visitor.getInputStream(), StandardCharsets.UTF_8))) {
            String record;
            // A record that decodeEntry cannot parse is skipped rather than failing the whole
            // read.
            while ((record = CsvUtil.readRecord(reader)) != null) {
                KnowledgeData entry = decodeEntry(record);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    public void writeEntries(Knowledge knowledge, List<KnowledgeData> entries) throws Exception {
        FileResourceInfo resourceInfo = new FileResourceInfo();
        resourceInfo.setFromId(knowledge.getId());
        resourceInfo.setFileType(FILE_TYPE);

        // The returned file name may differ from the stored one. It is saved to the database and
        // set on the knowledge before writing, so later reads open this file.
        IFile file = FileFactory.newPersistentFile(null, resourceInfo, FILE_TYPE);

        String returnedName = file.getName();
        if (knowledge.getFileName() == null || !returnedName.equals(knowledge.getFileName())) {
            knowledgeDao.updateFileName(knowledge.getId(), returnedName);
            knowledge.setFileName(returnedName);
        }

        IFileWriter writer = file.createWriter();
        try (ABIOutputStream os = writer.getOutputStream();
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            for (KnowledgeData entry : entries) {
                bw.write(encodeEntry(entry));
                bw.newLine();
            }
        } catch (Exception e) {
            writer.close(e);
            throw e;
        }
    }

    // ==================== 内部方法 ====================

    String encodeEntry(KnowledgeData entry) {
        // Column order is id, knowledgeId, content, status code, standard word. A null id or
        // standard word is written as an empty field, which decodeEntry turns back into null.
        return CsvUtil.encodeLine(
                entry.getId() != null ? entry.getId() : "",
                entry.getKnowledgeId(),
                entry.getContent(),
                entry.getStatus().getCodeStr(),
                entry.getStandardWord() != null ? entry.getStandardWord() : ""
        );
    }

    KnowledgeData decodeEntry(String line) {
        String[] fields = CsvUtil.decodeLine(line);
        // A row with fewer than four fields gives null and is dropped by readEntries. A four-field
        // row decodes with no standard word.
        if (fields.length < 4) {
            return null;
        }
        KnowledgeData entry = new KnowledgeData();
        entry.setId(fields[0].isEmpty() ? null : fields[0]);
        entry.setKnowledgeId(fields[1]);
        entry.setContent(fields[2]);
        entry.setStatus(KnowledgeDataStatus.fromCode(fields[3]));
        if (fields.length >= 5 && !fields[4].isEmpty()) {
            entry.setStandardWord(fields[4]);
        }
        return entry;
    }

    private KnowledgeData buildNewEntry(String knowledgeId, String content, String standardWord) {
        KnowledgeData entry = new KnowledgeData();
        entry.setId(knowledgeDao.genUUID());
        entry.setContent(content);
        entry.setStatus(KnowledgeDataStatus.NEW);
        entry.setKnowledgeId(knowledgeId);
        entry.setStandardWord(standardWord);
        return entry;
    }

    /**
     * 构建内容到条目的映射表，处理重复内容（保留首条，收集重复条目 ID 到 deletedIds）。
     */
    private Map<String, KnowledgeData> buildEntryMap(List<KnowledgeData> entries, List<String> deletedIds) {
        // Only the first entry for each content is kept. The IDs of later duplicates go into
        // deletedIds so their vectors are removed, while duplicates without an ID are simply
        // dropped.
        Map<String, KnowledgeData> map = new LinkedHashMap<>();
        for (KnowledgeData entry : entries) {
            if (!map.containsKey(entry.getContent())) {
                map.put(entry.getContent(), entry);
            } else {
                // 重复内容：保留首条，其余标记为待删除
                if (entry.getId() != null && !entry.getId().isEmpty()) {
                    deletedIds.add(entry.getId());
                }
            }
        }
        return map;
    }

}
