/*
 * Keeps a process-wide registry of runs and one memory budget computed from the heap maximum and
 * the configured ratio. Each run's listener routes its requests into updateMemoryUsed, which
 * accepts a new total only while the sum over all runs stays within the budget. Registration needs
 * a fixed reserve free and charges each run 8 KiB under KEY_ALL_OVER; unregistering returns a
 * run's bytes. When enabled, a JSON snapshot is taken on each accepted change, and getStateBean
 * hands the collected snapshots out once.
 */
package com.dornemex.abi.monitor;

import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.monitor.config.IPerformanceConfig;
import com.dornemex.abi.monitor.config.PerformanceConfig;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RuntimeMonitor {
    private static IPerformanceConfig _config;

    /**
     * Clearing the cached budget makes the next request recompute it with the new ratio.
     */
    public static void setConfig(IPerformanceConfig config){
        _config = config;
        reset();
    }

    public static IPerformanceConfig getConfig(){
        if(_config == null){
             _config = new PerformanceConfig();
        }
        return _config;
    }

    private static final int ONE_TIME_RESERVED_MEMORY = 64000;

    private static Set<Correspondent> _all = new HashSet<>();
    private static long _allUsableMemory = -1L;
    private static long _usedMemory = 0L;
    private static MemoryBeggingHandler _memoryBeggingHandler = new MemoryBeggingHandler();

    public static ICorrespondent regist(String tag) throws EnvCeilingException {
        // Refuses registration, before any run is created, when under 64000 bytes of the budget
        // remain.
        long remain =  getUsableMemory() - _usedMemory;
        if(remain < ONE_TIME_RESERVED_MEMORY){
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug("ABI.Monitor.regist: denied! "+tag);
            }
            throw EnvCeilingException.createRequestDenied(ONE_TIME_RESERVED_MEMORY);
        }
        Correspondent result = new Correspondent(tag);
        result.setBeggingListener(_memoryBeggingHandler);
        // This first charge goes through the listener and can itself throw, in which case the run
        // is never added to the registry.
        result.applyForMemory(ICorrespondent.KEY_ALL_OVER,8 * 1024L);
        synchronized (_all) {
            _all.add(result);
        }
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug("ABI.Monitor.regist: "+result);
        }
        return result;
    }
    public static void unregist(ICorrespondent c){
        synchronized (_all){
            // Only registered runs give memory back, so unregistering the same run twice does not
            // subtract its bytes twice.
            if(_all.contains(c)){
                long oldBytes = ((IMemoryOccupant)c).getUsedBytes();
                updateMemoryUsed(oldBytes,0L);
                _all.remove(c);
            }
        }
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug("ABI.Monitor.unregist: "+c);
        }
    }
    public static void stopByUser(String flag){
        List<Correspondent> running;
        synchronized (_all) {
            // Copies the registry under its lock so matching runs can be flagged without holding
            // it.
            running = new ArrayList<>(_all);
        }
        for(Iterator<Correspondent> i = running.iterator();i.hasNext();){
            Correspondent c = i.next();
            if(flag.equals(c.getTag())){
                c.stopByUser();
                if (LogUtil.isDebugEnabled()) {
                    LogUtil.debug("ABI.Monitor.userStop: "+c);
                }
            }
        }
    }

    private static synchronized void reset(){
        _allUsableMemory = -1;
    }
    private static synchronized long getUsableMemory(){
        if(_allUsableMemory < 0) {
            // Falls back to the runtime maximum when the heap maximum is undefined, and to
            // 512,000,000 bytes when that is unbounded. The ratio is clamped to 0..1, so a maximum
            // of 1,000,000,000 with ratio 0.6 gives a budget of 600,000,000.
            long max = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
            if(max == -1){
                max = Runtime.getRuntime().maxMemory();
                if(max == Long.MAX_VALUE)
                    max = 512 * 1000 * 1000L;
            }
            double percent = getConfig().getUsableMemoryRatio();
            percent = Math.max(Math.min(percent,1.0),0.0);
            _allUsableMemory = (long)(max * percent);
        }
        return _allUsableMemory;
    }


    /**
     * Treats the run's old bytes as replaced by the new ones. Over budget, a request that alone
     * exceeds the budget gets GiveUp, since waiting cannot help; otherwise it gets TryAgain. With
     * a budget of 1000 and 900 used, one run going from 100 to 300 makes 1100, and 300 fits alone,
     * so TryAgain.
     */
    private static synchronized IMemoryOccupant.Reply updateMemoryUsed(long oldBytes,long newBytes){
        long used = _usedMemory - oldBytes + newBytes;
        if(used > getUsableMemory()){
            if(newBytes > getUsableMemory()){
                return new IMemoryOccupant.GiveUp(getUsableMemory());
            }
            else{
                return IMemoryOccupant.TryAgain;
            }
        }
        // Taken before _usedMemory is updated, so the snapshot shows the total prior to this
        // change.
        if(_toCollectStateSnapshot){
            keepStateSnapshot();
        }
        _usedMemory = used;
        return IMemoryOccupant.HereYouAre;
    }
    private static class MemoryBeggingHandler implements IMemoryOccupant.IBeggingListener{
        @Override
        public IMemoryOccupant.Reply beg(long oldBytes, long newBytes) {
            return updateMemoryUsed(oldBytes,newBytes);
        }
    }
    private static boolean _toCollectStateSnapshot = false;
    private static List<String> _stateSnapshots;

    private static void keepStateSnapshot(){
        StateBean.Snapshot snapshot = new StateBean.Snapshot();
        snapshot.setUsedMemory(_usedMemory);
        snapshot.setRunning(_all);
        String json = JsonUtil.encodeToString(snapshot);
        if(_stateSnapshots == null){
            _stateSnapshots = new ArrayList<>();
        }
        // Skips a snapshot identical to the last one, so a repeated state is stored once.
        if(_stateSnapshots.size() > 0){
            String last = _stateSnapshots.get(_stateSnapshots.size() - 1);
            if(last.equals(json))
                return;
        }
        _stateSnapshots.add(json);
    }

    /**
     * TRUE starts and FALSE stops snapshot collection, while null leaves it unchanged. The
     * collected list goes into the bean and is then cleared, so each snapshot is returned once.
     */
    public static StateBean getStateBean(Boolean startOtherwiseStop){
        if(startOtherwiseStop == Boolean.TRUE){
            _toCollectStateSnapshot = true;
        }
        else if(startOtherwiseStop == Boolean.FALSE){
            _toCollectStateSnapshot = false;
        }
        StateBean bean = new StateBean();
        bean.setHeapMax(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
        bean.setXmx(Runtime.getRuntime().maxMemory());
        bean.setConfigRatio(getConfig().getUsableMemoryRatio());
        bean.setConfigMaxCell(getConfig().getMaxCubeCells());
        bean.setReserveMemory(getUsableMemory());
        bean.setSnapshotsJson(_stateSnapshots);
        if(_stateSnapshots != null)
            _stateSnapshots = null;
        return bean;
    }

}
