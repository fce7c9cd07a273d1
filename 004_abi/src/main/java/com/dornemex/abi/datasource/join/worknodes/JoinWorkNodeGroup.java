/*
 * Creates a fixed set of join work nodes that share one task counter, and hands each submitted
 * join task to one of those nodes. A node is chosen by passing the node list through an ordered
 * chain of filters and taking the first survivor. A global counter must grant a slot before the
 * task goes to the chosen node. Node state changes come back through a listener and are run on the
 * global scheduler. A node that turns idle takes a waiting task from another node, and a node that
 * leaves idle gets a memory observer. A fixed-rate job flags long-running tasks every ten seconds.
 */
package com.dornemex.abi.datasource.join.worknodes;

import com.dornemex.abi.common.memory.MemRuntimeMonitor;
import com.dornemex.abi.common.thread.DelayedRunnable;
import com.dornemex.abi.common.thread.GlobalScheduledExecutor;
import com.dornemex.abi.datasource.exception.JoinRejectedExecutionException;
import com.dornemex.abi.datasource.join.config.JoinConfig;
import com.dornemex.abi.datasource.join.task.JoinTaskRequest;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * a group of {@link JoinWorkNode}, used to receive join task submit and assign the it to a <tt>JoinWorkNode</tt>
 * </p>
 *
 */
class JoinWorkNodeGroup {
    /**
     * Filled once by the constructor and never changed afterwards; list order decides which node
     * wins ties and which nodes are searched first for a task to take over.
     */
    private List<JoinWorkNode> workNodes = new ArrayList<>();
    private static final int EACH_NODE_POOLSIZE = 4;
    /**
     * The same counter instance is given to every node and to this group, so capacity is counted
     * across all nodes rather than per node.
     */
    private GlobalTaskCounter globalTaskCounter = new GlobalTaskCounter();
    /**
     * Order matters: each filter only sees the nodes the previous filter kept.
     */
    private List<WorkNodeFilter> nodeFilterChain=new ArrayList<>();

    /**
     * Nodes are built and given their state listener before the checker is scheduled, so the first
     * check already sees a filled node list.
     */
    protected JoinWorkNodeGroup() {
        initWorkNodes();
        initFilterChain();
        // check the long time running task each ten seconds
        GlobalScheduledExecutor.scheduleAtFixRate(new LongTimeRunTaskChecker(), 10, 10, TimeUnit.SECONDS);
    }

    private void initFilterChain(){
        //过滤掉已经满负载运行的结点
        nodeFilterChain.add(new NotFullLoadNodeFilter());
        //过滤掉上次正在运行大规模任务的结点
        nodeFilterChain.add(new NoLargeTaskWorkNodeFilter());
        //过滤掉上次运行过长时间任务的结点
        nodeFilterChain.add(new NoLongTimeTaskWorkNodeFilter());
        //过滤掉其他负载较高的结点
        nodeFilterChain.add(new MinLoadedWorkNodeFilter());
    }
    /**
     * The global limit is the sum of every node's own limit: with 9 nodes each reporting a limit
     * of 4, the counter starts at 36.
     */
    private void initWorkNodes() {
        int workNodeSize = calculateWorkNodeSize();
        int maxLimitCount = 0;
        for (int i = 0; i < workNodeSize; i++) {
            JoinWorkNode workNode = new JoinWorkNode(EACH_NODE_POOLSIZE, globalTaskCounter);
            workNodes.add(workNode);
            maxLimitCount += workNode.getMaxLimit();

        }
        globalTaskCounter.initCount(maxLimitCount);
        registerNodeStateListener(new NodeStateChangeImpl());

    }

    void registerNodeStateListener(NodeStateChangLisener stateChangLisener) {
        for (JoinWorkNode workNode : workNodes) {
            workNode.setNodeStateListener(stateChangLisener);
        }
    }

    public void regTaskReleaseListener(TaskReleaseListener releaseListener) {
        globalTaskCounter.addTaskReleaseListener(releaseListener);
    }

    /**
     * Example with 8 processors: a configured size of 4 gives 4 nodes, while a configured 0, a
     * negative value or 16 gives 9 nodes.
     */
    private int calculateWorkNodeSize() {
        int configSize = JoinConfig.getInstance().getWorkNodeSize();
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        LogUtil.info(JoinUtil.joinLogPrefix() + "current environment cpu processors:" + availableProcessors);
        if (configSize > 0 && configSize <= availableProcessors) {
            return configSize;
        } else {
            return availableProcessors + 1;
        }
    }

    /**
     * 当前是否满负载（已达上限再不允许接受新任务）
     *
     * @return
     */
    public boolean isFullLoad() {
        return globalTaskCounter.reachMaxLimit();
    }

    /**
     * Synchronized on the group, the same lock as tryStealWaitingTaskFromOtherNodes, so a submit
     * and a steal never interleave.
     */
    synchronized JoinTaskRuntime submitTask(JoinTaskRequest joinTaskRequest) throws JoinRejectedExecutionException {
        JoinWorkNode workNode = selectJoinWorkNode();
        if (null == workNode) {
            throw new JoinRejectedExecutionException("system is busy now");
        }

        // Checked only after a node is found, so a rejection for lack of a node never takes a
        // counter slot.
        if (!globalTaskCounter.aquire()) {
            throw new JoinRejectedExecutionException("system is busy now");
        }

        try {
            JoinTaskRuntime task = workNode.submitJoin(joinTaskRequest);
            return task;
        } catch (Exception e) {
            // Hands back the slot taken above, flagged ERROR, so a failed submit does not leak
            // capacity; the cause is kept inside the rejection.
            globalTaskCounter.release(TaskReleaseListener.ERROR);
            throw new JoinRejectedExecutionException(e.getMessage(), e);
        }

    }

    /**
     * Stops as soon as a filter leaves nothing, so an empty result from the full-load filter ends
     * the search and submitTask rejects the task.
     */
    private JoinWorkNode selectJoinWorkNode() {
        List<JoinWorkNode> filteredNodes=workNodes;
        for(WorkNodeFilter nodeFilter: this.nodeFilterChain) {
            filteredNodes=nodeFilter.filter(filteredNodes);
            if(filteredNodes.isEmpty()) {
                break;
            }
        }
        return filteredNodes.isEmpty()?null:filteredNodes.get(0);
    }

    /**
     * <p>
     * 定时任务，按照指定时间间隔去检测是否有长时间运行的任务，如果有，则标记对应的{@link JoinWorkNode}
     * </p>
     *
     */
    private class LongTimeRunTaskChecker implements Runnable {

        @Override
        public void run() {
            // Runs on the scheduler thread without the group lock, so it can overlap with submits.
            for (JoinWorkNode workNode : workNodes) {
                workNode.checkLongTimeRunningTask();
            }

        }

    }

    private class NodeStateChangeImpl implements NodeStateChangLisener {

        @Override
        public void onNodeStateChanged(NodeStateChangeEvent nodeStateChangeEvent) {
            // Only queues a runner on the scheduler, so the node that reports the change never
            // runs the memory monitor or stealing work itself.
            GlobalScheduledExecutor.schedule(new NodeStateChangeEventRunner(nodeStateChangeEvent));
        }

    }

    private class NodeStateChangeEventRunner implements DelayedRunnable {
        private NodeStateChangeEvent nodeStateChangeEvent;

        public NodeStateChangeEventRunner(NodeStateChangeEvent nodeStateChangeEvent) {
            this.nodeStateChangeEvent = nodeStateChangeEvent;
        }

        @Override
        public void run() {
            NodeStateType source = nodeStateChangeEvent.getSourceType();
            NodeStateType target = nodeStateChangeEvent.getTargetType();

            // A transition between LOADED and FULLLOADED matches neither branch below, so like
            // equal states it does nothing.
            if (source == target) {
                // nothing happened
                return;
            }

            String workNodeID = nodeStateChangeEvent.getJoinWorkNodeId();
            if (target == NodeStateType.IDLE) {
                MemRuntimeMonitor.getInstance().unRegister(workNodeID);

                // the node became idle, take over a waiting task from another node
                tryStealWaitingTaskFromOtherNodes(workNodeID);

                return;
            }

            if (source == NodeStateType.IDLE) {
                // register memory monitor
                JoinWorkNode idlWorkNode = getWorkNode(workNodeID);
                if (idlWorkNode != null) {
                    MemRuntimeMonitor.getInstance().registerIfAbsent(idlWorkNode.newMemObserver());
                }

                return;
            }


        }

        /**
         * Zero, so the scheduler can run the event without waiting.
         */
        public long getDelayTime() {
            return 0;
        }
    }

    /**
     * Runs one steal per idle event, so at most one waiting task moves to the idle node.
     */
    private synchronized void tryStealWaitingTaskFromOtherNodes(String workNodeID) {

        JoinTaskRuntime waitingTask = null;
        try {
            waitingTask = selectWaitingTaskFromOtherNode(workNodeID);
        } catch (InterruptedException e) {
            // On interruption the node stays idle and nothing is taken.
            LogUtil.error("", e);
            return;
        }

        if (null != waitingTask) {
            JoinWorkNode idlWorkNode = getWorkNode(workNodeID);

            try {
                if (idlWorkNode != null) {
                    // Stamps the time and raises the steal count before resubmitting, so both are
                    // already set when the task reaches its new node.
                    waitingTask.setPreStolenTime(System.currentTimeMillis());
                    waitingTask.increaseStolenCount();
                    idlWorkNode.submitJoin(waitingTask);


                }
            } catch (Exception e) {
                LogUtil.error("steal join work error:" + waitingTask.getTaskId() + "on work node Id:" + workNodeID);
                // A task that cannot be resubmitted is ended here with its error, since it has
                // already been taken from its old node.
                waitingTask.setException(e);
                waitingTask.end(null);
            }


        }

        // else : if there's no task left to balance, just stay idle!
    }

    private JoinWorkNode getWorkNode(String workNodeID) {
        for (JoinWorkNode workNode : workNodes) {
            if (workNode.getMyWorkNodeId().equals(workNodeID)) {
                return workNode;

            }
        }

        return null;
    }

    /**
     * Asks the other nodes in list order and returns the first task any of them gives up, or null
     * when every other node has none.
     */
    private JoinTaskRuntime selectWaitingTaskFromOtherNode(String excluedeWorkNodeID) throws InterruptedException {
        for (JoinWorkNode workNode : workNodes) {
            if (workNode.getMyWorkNodeId().equals(excluedeWorkNodeID)) {
                continue;
            }

            JoinTaskRuntime waitingTask = workNode.tryRemoveWaitingTask();
            if (null != waitingTask) {
                return waitingTask;
            }
        }

        return null;
    }


    public int getCurrentTotalTask() {
        return globalTaskCounter.getCurrentRunningCount();

    }
}
