/*
 * Represents one registered analysis run: it keeps per-key byte counts and their total, checks for
 * user or environment stop and the configured cube-cell ceiling, and forwards progress to the
 * feedback handler. Every memory change is first offered to the begging listener as an
 * old-total/new-total pair. Local counts change only after the listener accepts, so a thrown
 * EnvCeilingException leaves them as they were. Progress calls share one lazily created progress
 * object and do nothing when no feedback handler exists.
 */
package com.dornemex.abi.monitor;

import com.dornemex.abi.core.exception.ConfigCeilingException;
import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.domain.progress.AnalysisExecutingProgress;
import com.dornemex.abi.domain.progress.ProcessingFeedback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Correspondent implements ICorrespondent,IMemoryOccupant {

    /**
     * The random UUID keeps runs with the same tag distinct in the monitor's registry, while
     * stopByUser there still reaches every run sharing a tag.
     */
    public Correspondent(String tag){
        _tag = tag;
        _id = UUID.randomUUID();
    }

    @Override
    public int hashCode() {
        return _tag.hashCode() * 31 + _id.hashCode();
    }
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Correspondent){
            Correspondent another = (Correspondent)obj;
            if(_tag.equals(another.getTag()) && _id.equals(another._id))
                return true;
        }
        return false;
    }
    @Override
    public String toString() {
        return _tag + "|"  + _id.toString();
    }

    private String _tag;
    private UUID _id;
    public String getTag() {
        return _tag;
    }

    /**
     * Set by RuntimeMonitor.stopByUser for runs whose tag matches; nothing here clears it again.
     */
    private transient boolean _isStoppedByUser = false;
    public void stopByUser(){
        _isStoppedByUser = true;
    }

    @Override
    public void checkStoppedByUser() throws UserStoppedException {
        if(_isStoppedByUser || ProcessingFeedback.isStoppedByEnv())
            throw new UserStoppedException();
    }

    @Override
    public void checkMoreThanMaxCubeCells(long currentCells) throws ConfigCeilingException {
        // A configured maximum of zero or below disables the check; with a maximum of 1000, 1000
        // cells pass and 1001 throws.
        long max = RuntimeMonitor.getConfig().getMaxCubeCells();
        if(max <= 0)
            return;
        if(currentCells > max)
            throw ConfigCeilingException.createMaxCubeCells(max);
    }

    @Override
    public void applyForMemory(int key, long bytes) throws EnvCeilingException {
        final long oldSize = _detailUsedBytes[key];
        final long delta = bytes - oldSize;
        final long oldAllSize = _usedBytes;
        final long newAllSize = _usedBytes + delta;
        fireBeggingListener(oldAllSize,newAllSize);
        _detailUsedBytes[key] = bytes;
        _usedBytes = newAllSize;
    }

    @Override
    public void resetMalloc(int[] keys) throws EnvCeilingException {
        final long oldAllSize = _usedBytes;
        long delta = 0L;
        for(int i=0;i<keys.length;i++) {
            int key = keys[i];
            delta += _detailUsedBytes[key];
        }
        final long newAllSize = oldAllSize - delta;
        fireBeggingListener(oldAllSize,newAllSize);
        for(int i=0;i<keys.length;i++) {
            int key = keys[i];
            _detailUsedBytes[key] = 0L;
        }
        _usedBytes = newAllSize;
    }

    @Override
    public long getUsedBytes() {
        return _usedBytes;
    }


    /**
     * Indexed by the ICorrespondent key constants; applyForMemory and resetMalloc keep _usedBytes
     * equal to their sum.
     */
    private long [] _detailUsedBytes = new long[ALL_KEY_COUNT];
    private long _usedBytes = 0L;
    /**
     * Must be set before the first memory call; RuntimeMonitor.regist sets it right after
     * construction.
     */
    private transient IBeggingListener _listener;

    @Override
    public void setBeggingListener(IBeggingListener listener) {
        _listener = listener;
    }

    /**
     * HereYouAre returns normally, TryAgain becomes an abort exception with the requested total,
     * and GiveUp becomes a no-capacity exception with that total and the usable memory. Replies
     * are compared by identity because HereYouAre and TryAgain are shared instances.
     */
    private void fireBeggingListener(long oldBytes,long newBytes) throws EnvCeilingException {
        Reply reply = _listener.beg(oldBytes,newBytes);
        if(reply == IMemoryOccupant.HereYouAre)
            return;
        if(reply == IMemoryOccupant.TryAgain)
            throw EnvCeilingException.createAbort(newBytes);
        if(reply instanceof GiveUp){
            long allUsable = ((GiveUp)reply).getUsableMemory();
            throw EnvCeilingException.createNoCapacity(newBytes,allUsable);
        }
        throw new RuntimeException("Unknown");
    }

    @Override
    public Map<String, Object> getPerformanceInfo() {
        Map<String,Object> map = new HashMap<>();
        map.put("all",_usedBytes);
        // Cloned so the returned map does not change when later requests update the counts.
        map.put("detail",_detailUsedBytes.clone());
        return map;
    }

    private transient AnalysisExecutingProgress _progress;

    @Override
    public void setProgressOfCubeEngineUsage(String usageDesc) {
        if(ProcessingFeedback.isHandlerExist()){
            getProgress().setCubeEngineUsage(usageDesc);
        }
    }

    @Override
    public void sendProgressOfVisitingData(int rowCount) {
        if(ProcessingFeedback.isHandlerExist()){
            getProgress().markVisitedRows(rowCount);
            ProcessingFeedback.sendProgress(getProgress());
        }
    }

    @Override
    public void sendProgressOfCubeEngine() {
        if(ProcessingFeedback.isHandlerExist()){
            getProgress().markCubeEngineWorking();
            ProcessingFeedback.sendProgress(getProgress());
        }
    }

    @Override
    public void sendProgressOfVisualEngine() {
        if(ProcessingFeedback.isHandlerExist()){
            getProgress().markVisualEngineWorking();
            ProcessingFeedback.sendProgress(getProgress());
        }
    }

    @Override
    public void logProgressFinished() {
        if(ProcessingFeedback.isHandlerExist()){
            // Marks the visual stage before finishing but, unlike the send methods, does not push
            // the progress to the handler.
            getProgress().markVisualEngineWorking();
            getProgress().markFinished();
        }
    }

    private AnalysisExecutingProgress getProgress(){
        if(_progress == null){
            _progress = new AnalysisExecutingProgress();
        }
        return _progress;
    }
}
