/*
 * Reports that reserved memory is too small, in three variants: denied at start, aborted while
 * running, or total capacity short. Each factory sets _key, which fixes the code at 205400 plus 1,
 * 2 or 3, and stores the byte counts that getMessage later turns into text; _allByte is set only
 * by createNoCapacity and stays 0 otherwise.
 */
package com.dornemex.abi.core.exception;

public class EnvCeilingException extends AnalysisException {
    private static final long serialVersionUID = -1075108630606309306L;

    private static final int RequestDenied = 1;
    private static final int Abort = 2;
    private static final int NoCapacity = 3;

    private int _key;
    private long _needByte;
    private long _allByte;

    private EnvCeilingException(int key) {
        super(ErrorCode.ENV_CELILING_ + key);
        _key = key;
    }

    public static EnvCeilingException createRequestDenied(long needByte) {
        EnvCeilingException ex = new EnvCeilingException(RequestDenied);
        ex._needByte = needByte;
        return ex;
    }

    public static EnvCeilingException createAbort(long needByte) {
        EnvCeilingException ex = new EnvCeilingException(Abort);
        ex._needByte = needByte;
        return ex;
    }

    public static EnvCeilingException createNoCapacity(long needByte,
            long allByte) {
        EnvCeilingException ex = new EnvCeilingException(NoCapacity);
        ex._needByte = needByte;
        ex._allByte = allByte;
        return ex;
    }

    /**
     * Composes the text on each call: the key picks the first sentence and the needed bytes are
     * appended in every case, so createNoCapacity(300, 200) gives "Total reserved memory is 200
     * bytes.  300 bytes are needed."
     */
    @Override
    public String getMessage() {
        String message = null;

        switch (_key) {
        case RequestDenied:
            message = "Not enough reserved memory to start.";
            break;
        case Abort:
            message = "Not enough reserved memory to go on.";
            break;
        case NoCapacity:
            message = "Total reserved memory is " + _allByte + " bytes. ";
            break;
        default:
            break;
        }

        message += " " + _needByte + " bytes are needed.";

        return message;
    }

}
