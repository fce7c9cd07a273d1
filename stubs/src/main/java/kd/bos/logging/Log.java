// Stand-in for the host platform's logger (kd.bos.logging): the members the callers use.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    /**
     * {} placeholders take the arguments in turn; a Throwable as the last argument is logged with
     * its stack trace.
     */
    void warn(String format, Object... args);

    void error(String msg, Throwable t);
}
