/*
 * Wraps failures while traversing data or pushing queries down to the data source. Every
 * construction path picks its message through getErrorMessage, so a DataSourceAccessBizException
 * keeps its own text and any other cause gets a fixed fallback.
 */
package com.dornemex.abi.core.exception;

import com.dornemex.abi.datasource.exception.DataSourceAccessBizException;

public class DataTraversalException extends AnalysisException {
    private static final long serialVersionUID = 6322234012860491630L;

    public DataTraversalException(Exception cause) {
        this(getErrorMessage(cause, "Traveral data error."), cause,
                ErrorCode.DATA_TRAVERSAL);
    }

    public DataTraversalException(String errorMessage, Exception cause,
            int errorCode) {
        super(errorMessage, cause, errorCode);
    }

    /**
     * Code 402203 instead of 402201 lets a failed distinct push-down be told apart from a general
     * traversal error, and 402204 does the same for the date scope factory below.
     */
    public static DataTraversalException createGetDistinctError(Exception cause) {
        return new DataTraversalException(getErrorMessage(cause,
                "Push down to get distinct error."), cause,
                ErrorCode.DATA_PULLDOWN_DISTINCT);
    }

    public static DataTraversalException createGetDateScopeError(Exception cause) {
        return new DataTraversalException(getErrorMessage(cause,
                "Push down to get date scope error."), cause,
                ErrorCode.DATA_PULLDOWN_DATESCOPE);
    }

    /**
     * Example: a DataSourceAccessBizException with message "x" gives "x", an IOException gives
     * defaultString, and a null cause fails instanceof, so it also gives defaultString.
     */
    private static String getErrorMessage(Exception cause, String defaultString) {
        if (cause instanceof DataSourceAccessBizException) {
            return cause.getMessage();
        } else {
            return defaultString;
        }
    }
}
