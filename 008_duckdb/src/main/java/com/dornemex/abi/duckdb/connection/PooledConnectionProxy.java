/*
 * Wraps a Connection in a dynamic proxy that forwards each Connection method to a delegate. The
 * exceptions are close, which returns the pool handle and runs an optional callback, and isClosed,
 * which reports whether those release steps have succeeded. Once both have succeeded, every other
 * call throws SQLException. closeQuietly is synchronized and keeps a separate flag for each step,
 * so a repeated close retries only a step that failed and never repeats one that succeeded.
 */
package com.dornemex.abi.duckdb.connection;

import com.dornemex.abi.util.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

public final class PooledConnectionProxy {

    private PooledConnectionProxy() {
    }

    public static Connection create(Connection delegate, DuckDBConnectionHandle handle) {
        // Without a callback, the closed state depends only on the handle.
        return create(delegate, handle, null);
    }

    public static Connection create(Connection delegate, DuckDBConnectionHandle handle, Runnable onClose) {
        InvocationHandler invocationHandler = new PooledConnectionHandler(delegate, handle, onClose);
        // The proxy implements only java.sql.Connection, so casting it to a driver class fails,
        // though unwrap is forwarded to the delegate.
        return (Connection) Proxy.newProxyInstance(
                Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class},
                invocationHandler
        );
    }

    private static final class PooledConnectionHandler implements InvocationHandler {

        private final Connection delegate;
        private final DuckDBConnectionHandle handle;
        private final Runnable onClose;
        private volatile boolean handleReturned = false;
        private volatile boolean onCloseDone = false;

        PooledConnectionHandler(Connection delegate, DuckDBConnectionHandle handle, Runnable onClose) {
            this.delegate = delegate;
            this.handle = handle;
            this.onClose = onClose;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            // Matches by name alone; in Connection these names belong only to the no-argument
            // close and isClosed.
            if ("close".equals(methodName)) {
                closeQuietly();
                return null;
            }
            if ("isClosed".equals(methodName)) {
                return isClosed();
            }
            // After both release steps succeed, any forwarded call is rejected.
            if (isClosed()) {
                throw new SQLException("Connection is closed.");
            }
            try {
                // Reflection wraps exceptions thrown by the delegate in InvocationTargetException;
                // unwrapping rethrows the delegate's own SQLException or runtime exception.
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        private boolean isClosed() {
            // A null handle or null callback counts as done; with both null the proxy reports
            // closed from the start, so every forwarded call throws.
            return (handle == null || handleReturned) && (onClose == null || onCloseDone);
        }

        /**
         * 确保 handle 和 onClose 仅成功执行一次释放。
         * <p>
         * handle 返还连接池与 onClose 释放额外资源相互独立，
         * 确保任一释放路径抛错都不会阻断另一路径的执行。
         */
        private synchronized void closeQuietly() {
            Throwable first = null;

            // 1. 返回连接池
            if (handle != null && !handleReturned) {
                try {
                    handle.close();
                    // The flag is set only after close returns normally, so a failed return is
                    // attempted again on the next close.
                    handleReturned = true;
                } catch (Throwable e) {
                    LogUtil.error("PooledConnectionProxy: failed to return handle to pool", e);
                    first = e;
                }
            }

            // 2. 执行调用方提供的额外释放逻辑
            if (onClose != null && !onCloseDone) {
                try {
                    onClose.run();
                    onCloseDone = true;
                } catch (Throwable e) {
                    LogUtil.error("PooledConnectionProxy: onClose callback failed", e);
                    // The first failure becomes the primary exception and a later one is attached
                    // as suppressed.
                    if (first == null) {
                        first = e;
                    } else {
                        first.addSuppressed(e);
                    }
                }
            }

            // Propagate first exception (if any) after both paths are attempted
            if (first instanceof Error) {
                throw (Error) first;
            }
            if (first instanceof RuntimeException) {
                throw (RuntimeException) first;
            }
            if (first != null) {
                throw new RuntimeException("Failed to close pooled connection", first);
            }
        }
    }
}
