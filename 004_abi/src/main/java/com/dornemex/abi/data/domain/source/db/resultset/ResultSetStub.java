/*
 * Wraps a JDBC result set in a dynamic proxy so that closing it also releases the statement and
 * connection it came from, and every other call goes through to the real result set. The caller
 * builds the proxy with createStub and then owns only the proxy, so it must close that proxy
 * rather than the inner objects.
 */
package com.dornemex.abi.data.domain.source.db.resultset;

import com.dornemex.abi.util.CloseUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 结果集外壳：关闭结果集时一并关闭其语句和连接
 */
public final class ResultSetStub implements InvocationHandler {

    private final Connection conn;

    private final Statement stmt;

    private final ResultSet rs;

    private ResultSetStub(Connection conn, Statement stmt, ResultSet rs) {
        this.conn = conn;
        this.stmt = stmt;
        this.rs = rs;
    }

    public static ResultSet createStub(Connection conn, Statement stmt, ResultSet rs) {
        return (ResultSet) Proxy.newProxyInstance(ResultSetStub.class.getClassLoader(),
                new Class<?>[] {ResultSet.class}, new ResultSetStub(conn, stmt, rs));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only the no-argument close is intercepted, and all three objects go to CloseUtil
        // together, so one close on the proxy releases the connection as well.
        if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
            CloseUtil.close(conn, stmt, rs);
            return null;
        }
        // Answers with the held statement without asking the inner result set.
        if ("getStatement".equals(method.getName()) && method.getParameterCount() == 0) {
            return stmt;
        }
        try {
            return method.invoke(rs, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
