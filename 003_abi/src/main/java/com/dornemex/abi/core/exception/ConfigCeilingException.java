/*
 * Reports that a configured limit was exceeded; the one key defined is MAX_CUBE_CELLS, so the code
 * is 205300 plus 1, which is 205301.
 */
package com.dornemex.abi.core.exception;

public class ConfigCeilingException extends AnalysisException {
    private static final long serialVersionUID = 4386422977326261897L;

    private static final int MAX_CUBE_CELLS = 1;

    private int _key;
    private long _paramValue;

    private ConfigCeilingException(int key) {
        super(ErrorCode.CONFIG_CELILING_ + key);
        _key = key;
    }

    public static ConfigCeilingException createMaxCubeCells(long max) {
        ConfigCeilingException ex = new ConfigCeilingException(MAX_CUBE_CELLS);
        ex._paramValue = max;
        return ex;
    }

    /**
     * Builds the text on each call from _key and _paramValue, so createMaxCubeCells(5000) reads
     * "Too many cube cells. More than 5000, ..."; a key without a case returns null.
     */
    public String getMessage() {
        String message = null;
        switch (_key) {
        case MAX_CUBE_CELLS:
            message = "Too many cube cells. More than " + _paramValue
                    + ", which is appointed in config file.";
            break;
        default:
            break;
        }
        return message;
    }
}
