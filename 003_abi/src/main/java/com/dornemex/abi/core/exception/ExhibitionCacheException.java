/*
 * Reports exhibition cache failures through static factories only, since both constructors are
 * private. A write failure may come with or without an underlying throwable, while a read failure
 * takes one; writes use code 607101 and reads 607201.
 */
package com.dornemex.abi.core.exception;

/**
 * 缓存IO出错 缓存状态错误.
 */
public class ExhibitionCacheException extends AnalysisException {
    private ExhibitionCacheException(Throwable cause, String message,
            int errorCode) {
        super(message, cause, errorCode);
    }

    /**
     * 写输出缓存是出错并且没有抛出异常的情况。
     */
    private ExhibitionCacheException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * 写输出缓存出错并且没有抛出异常
     */
    public static ExhibitionCacheException forWrite(String message) {
        return new ExhibitionCacheException(message,
                ErrorCode.EXHIBITION_CACHE_WRITE);
    }

    /**
     * 写输出缓存出错并且抛出了异常
     */
    public static ExhibitionCacheException forWrite(Throwable cause) {
        // The cause's own message becomes this message, so cause must not be null or getMessage
        // throws a NullPointerException.
        return new ExhibitionCacheException(cause, cause.getMessage(),
                ErrorCode.EXHIBITION_CACHE_WRITE);
    }

    public static ExhibitionCacheException forRead(Throwable cause) {
        return new ExhibitionCacheException(cause, cause.getMessage(),
                ErrorCode.EXHIBITION_CACHE_READ);
    }
}
