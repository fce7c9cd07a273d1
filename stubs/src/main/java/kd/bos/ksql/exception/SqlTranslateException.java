// Stand-in for the host platform's KSQL translation error (kd.bos.ksql.exception).
package kd.bos.ksql.exception;

public class SqlTranslateException extends Exception {

    private static final long serialVersionUID = 1L;

    public SqlTranslateException(String message) {
        super(message);
    }
}
