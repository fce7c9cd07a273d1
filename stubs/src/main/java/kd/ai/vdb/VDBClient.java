// Stand-in for the vector database client (kd.ai.vdb): collections kept in this JVM's memory,
// made from a CollectionMeta; rows stored by id, deleted by id or filter, and searched by cosine
// similarity to a vector, top k first, optionally filtered.
package kd.ai.vdb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;

public class VDBClient implements AutoCloseable {

    private static final String SCORE_FIELD_NAME = "_score";

    private final ConcurrentMap<String, StoredCollection> collections;
    private volatile boolean closed = false;

    VDBClient(ConcurrentMap<String, StoredCollection> collections) {
        this.collections = collections;
    }

    public void createCollection(CollectionMeta meta) {
        checkOpen();
        if (meta.getIdField() == null) {
            throw new IllegalArgumentException("collection " + meta.getName() + " has no id field");
        }
        if (collections.putIfAbsent(meta.getName(), new StoredCollection(meta)) != null) {
            throw new IllegalStateException("collection " + meta.getName() + " already exists");
        }
    }

    public void dropCollection(String collectionName) {
        checkOpen();
        collections.remove(collectionName);
    }

    public boolean existsCollection(String collectionName) {
        checkOpen();
        return collections.containsKey(collectionName);
    }

    public CollectionMeta queryMeta(String collectionName) {
        checkOpen();
        StoredCollection collection = collections.get(collectionName);
        return collection == null ? null : collection.meta;
    }

    public long count(String collectionName) {
        StoredCollection collection = get(collectionName);
        synchronized (collection) {
            return collection.rows.size();
        }
    }

    /**
     * Rows with an id already stored replace the stored row; a row without id gets a new one.
     */
    public void insert(CollectionData data) {
        StoredCollection collection = get(data.getMeta().getName());
        CollectionMeta meta = collection.meta;
        List<FieldMeta> fields = meta.getFields();
        int idIndex = meta.indexOf(meta.getIdField().getName());
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object[] dataRow : data.getData()) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                FieldMeta field = fields.get(i);
                int dataIndex = data.getMeta().indexOf(field.getName());
                Object value = dataIndex < 0 ? null : dataRow[dataIndex];
                if (field instanceof VectorFieldMeta) {
                    int dimension = ((VectorFieldMeta) field).getDimension();
                    if (!(value instanceof double[]) || ((double[]) value).length != dimension) {
                        throw new IllegalArgumentException("field " + field.getName() + " needs a vector of "
                                + dimension + " values");
                    }
                }
                row[i] = value;
            }
            if (row[idIndex] == null) {
                row[idIndex] = UUID.randomUUID().toString().replace("-", "");
            }
            rows.add(row);
        }
        synchronized (collection) {
            for (Object[] row : rows) {
                collection.rows.put(row[idIndex], row);
            }
        }
    }

    public long delete(String collectionName, Object[] ids) {
        StoredCollection collection = get(collectionName);
        long deleted = 0;
        synchronized (collection) {
            for (Object id : ids) {
                if (collection.rows.remove(id) != null) {
                    deleted++;
                }
            }
        }
        return deleted;
    }

    public long delete(String collectionName, Filter filter) {
        StoredCollection collection = get(collectionName);
        long deleted = 0;
        synchronized (collection) {
            Iterator<Object[]> rows = collection.rows.values().iterator();
            while (rows.hasNext()) {
                if (collection.matches(rows.next(), filter)) {
                    rows.remove();
                    deleted++;
                }
            }
        }
        return deleted;
    }

    public void deleteAll(String collectionName) {
        StoredCollection collection = get(collectionName);
        synchronized (collection) {
            collection.rows.clear();
        }
    }

    public CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk,
            String[] selectFields) {
        return search(collectionName, destVectorFieldName, destVector, topk, selectFields, null);
    }

    /**
     * The topk rows most similar to destVector, most similar first, with the id, the selected
     * fields and the similarity in the score field "_score".
     */
    public CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk,
            String[] selectFields, Filter filter) {
        StoredCollection collection = get(collectionName);
        int vectorIndex = collection.meta.indexOf(destVectorFieldName);
        if (vectorIndex < 0 || !(collection.meta.getFields().get(vectorIndex) instanceof VectorFieldMeta)) {
            throw new IllegalArgumentException("no vector field " + destVectorFieldName + " in " + collectionName);
        }
        List<Object[]> scored = new ArrayList<Object[]>();
        synchronized (collection) {
            for (Object[] row : collection.rows.values()) {
                if (collection.matches(row, filter)) {
                    scored.add(new Object[]{row, cosine(destVector, (double[]) row[vectorIndex])});
                }
            }
        }
        scored.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        CollectionMeta resultMeta = resultMeta(collection.meta, selectFields);
        resultMeta.setScoreField(new FieldMeta(SCORE_FIELD_NAME, DataType.DOUBLE));
        CollectionData result = new CollectionData(resultMeta, Math.min(topk, scored.size()));
        for (int i = 0; i < scored.size() && i < topk; i++) {
            Object[] row = (Object[]) scored.get(i)[0];
            Object[] values = collection.project(row, resultMeta);
            values[values.length - 1] = scored.get(i)[1];
            result.append(values);
        }
        return result;
    }

    /**
     * Rows that pass the filter, in the order they were first stored.
     */
    public CollectionData query(QueryParameters parameters) {
        StoredCollection collection = get(parameters.getCollectionName());
        CollectionMeta resultMeta = resultMeta(collection.meta, parameters.getOutputFields());
        List<Object[]> rows = new ArrayList<Object[]>();
        synchronized (collection) {
            for (Object[] row : collection.rows.values()) {
                if (parameters.getLimit() > 0 && rows.size() >= parameters.getLimit()) {
                    break;
                }
                if (collection.matches(row, parameters.getFilter())) {
                    rows.add(collection.project(row, resultMeta));
                }
            }
        }
        CollectionData result = new CollectionData(resultMeta, rows.size());
        for (Object[] row : rows) {
            result.append(row);
        }
        return result;
    }

    @Override
    public void close() {
        closed = true;
    }

    /**
     * The id field and the named fields; all fields when none are named.
     */
    private static CollectionMeta resultMeta(CollectionMeta meta, String[] fieldNames) {
        CollectionMeta resultMeta = new CollectionMeta();
        resultMeta.setName(meta.getName());
        IdFieldMeta idField = meta.getIdField();
        resultMeta.addField(idField);
        for (FieldMeta field : meta.getFields()) {
            if (field == idField) {
                continue;
            }
            if (fieldNames == null || fieldNames.length == 0) {
                resultMeta.addField(field);
                continue;
            }
            for (String fieldName : fieldNames) {
                if (field.getName().equals(fieldName)) {
                    resultMeta.addField(field);
                    break;
                }
            }
        }
        return resultMeta;
    }

    private static double cosine(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("vector of " + a.length + " values against " + b.length);
        }
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        if (normA == 0 || normB == 0) {
            return 0;
        }
        return dot / (Math.sqrt(normA) * Math.sqrt(normB));
    }

    private StoredCollection get(String collectionName) {
        checkOpen();
        StoredCollection collection = collections.get(collectionName);
        if (collection == null) {
            throw new IllegalArgumentException("no collection " + collectionName);
        }
        return collection;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("vector database client is closed");
        }
    }

    static final class StoredCollection {
        private final CollectionMeta meta;
        private final Map<Object, Object[]> rows = new LinkedHashMap<Object, Object[]>();

        StoredCollection(CollectionMeta meta) {
            this.meta = meta;
        }

        boolean matches(Object[] row, Filter filter) {
            return filter == null || filter.matches(fieldName -> {
                int index = meta.indexOf(fieldName);
                return index < 0 ? null : row[index];
            });
        }

        /**
         * The row's values in the order of resultMeta's fields; the score field stays empty.
         */
        Object[] project(Object[] row, CollectionMeta resultMeta) {
            List<FieldMeta> fields = resultMeta.getFields();
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                if (fields.get(i) != resultMeta.getScoreField()) {
                    values[i] = row[meta.indexOf(fields.get(i).getName())];
                }
            }
            return values;
        }
    }
}
