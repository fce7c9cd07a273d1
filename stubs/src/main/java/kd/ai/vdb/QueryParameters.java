// Stand-in for the vector database's query parameters (kd.ai.vdb): rows of a collection that pass
// a filter, with the fields to return and a row limit.
package kd.ai.vdb;

public class QueryParameters {

    private final String collectionName;
    private final Filter filter;
    private final String[] outputFields;
    private final int limit;

    /**
     * @param filter null for all rows
     * @param limit 0 or less for no limit
     */
    public QueryParameters(String collectionName, Filter filter, String[] outputFields, int limit) {
        this.collectionName = collectionName;
        this.filter = filter;
        this.outputFields = outputFields;
        this.limit = limit;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public Filter getFilter() {
        return filter;
    }

    public String[] getOutputFields() {
        return outputFields;
    }

    public int getLimit() {
        return limit;
    }
}
