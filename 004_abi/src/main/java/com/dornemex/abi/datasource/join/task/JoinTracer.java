package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.datasource.join.base.JoinFactory;
import com.dornemex.abi.datasource.model.JoinDataSetModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * JOIN过程的跟踪。
 * 
 */
public class JoinTracer {
    
    /** join过程中的JOIN异常。**/
    public static final int ERROR_STATUS = -1;
    /** join过程中的JOIN成功。**/
    public static final int SUCCEED_STATUS = 1;
    
    /** 左侧集合的实体名称集合。 **/
    private Set<String> leftEntities;
    /** 右侧集合的实体名称集合。 **/
    private Set<String> rightEntities;
    /** 左侧集合的行数。 **/
    private long leftRowCount;
    /** 右侧集合的行数。 **/
    private long rightRowCount;
    /** JOIN类型。 **/
    private JoinDataSetModel.JoinType joinType;
    /** 对于当前JOIN所选的策略。 **/
    private JoinFactory.JoinStrategy joinStrategy;
    /** 子的跟踪信息。 **/
    private List<JoinTracer> subTraces = new ArrayList<>();
    /** 本次JOIN的成本情况。 **/
    private long joinCost;
    /** JOIN对应的状态，-1:异常，0:未知，1:成功。 **/
    private int status = 0;
    /** join在全部join中的执行索引，便于确定顺序。 **/
    private int joinStepIndex;
    /** JOIN开始时间戳。 **/
    private long beginTime;
    
    
    /**
     * @return the leftEntities
     */
    public Set<String> getLeftEntities() {
        return leftEntities;
    }
    
    /**
     * @param leftEntities the leftEntities to set
     */
    public void setLeftEntities(Set<String> leftEntities) {
        this.leftEntities = leftEntities;
    }
    
    /**
     * @return the rightEntities
     */
    public Set<String> getRightEntities() {
        return rightEntities;
    }
    
    /**
     * @param rightEntities the rightEntities to set
     */
    public void setRightEntities(Set<String> rightEntities) {
        this.rightEntities = rightEntities;
    }
    
    /**
     * @return the leftRowCount
     */
    public long getLeftRowCount() {
        return leftRowCount;
    }
    

    /**
     * 获取JOIN步骤开始时间。
     * @return the beginTime
     */
    public long getBeginTime() {
        return beginTime;
    }
    
    /**
     * 设置JOIN开始时间。
     * @param beginTime the beginTime to set
     */
    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * @param leftRowCount the leftRowCount to set
     */
    public void setLeftRowCount(long leftRowCount) {
        this.leftRowCount = leftRowCount;
    }
    
    /**
     * @return the rightRowCount
     */
    public long getRightRowCount() {
        return rightRowCount;
    }
    
    /**
     * @param rightRowCount the rightRowCount to set
     */
    public void setRightRowCount(long rightRowCount) {
        this.rightRowCount = rightRowCount;
    }
    
    /**
     * 获取JOIN类型。
     * @return 
     */
    public JoinDataSetModel.JoinType getJoinType() {
        return joinType;
    }
    
    /**
     * @param joinType the joinType to set
     */
    public void setJoinType(JoinDataSetModel.JoinType joinType) {
        this.joinType = joinType;
    }
    
    /**
     * 获取当前JOIN选择的策略。
     * @return
     */
    public JoinFactory.JoinStrategy getJoinStrategy() {
        return joinStrategy;
    }
    
    /**
     * @param joinStrategy the joinStrategy to set
     */
    public void setJoinStrategy(JoinFactory.JoinStrategy joinStrategy) {
        this.joinStrategy = joinStrategy;
    }
    
    /**
     * @return the joinCost
     */
    public long getJoinCost() {
        return joinCost;
    }
    
    /**
     * @param joinCost the joinCost to set
     */
    public void setJoinCost(long joinCost) {
        this.joinCost = joinCost;
    }
    
    /**
     * @return the status，-1:异常，0:未知，1:成功
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * @param status the status to set，-1:异常，0:未知，1:成功
     */
    public void setStatus(int status) {
        this.status = status;
    }
    
    /**
     * JOIN的顺序ID。
     * @return the joinStepIndex
     */
    public int getJoinStepIndex() {
        return joinStepIndex;
    }

    /**
     * @param joinStepIndex the joinStepIndex to set
     */
    public void setJoinStepIndex(int joinStepIndex) {
        this.joinStepIndex = joinStepIndex;
    }

    /**
     * 获取子的跟踪信息。
     * @return the subTraces
     */
    public List<JoinTracer> getSubTraces() {
        return subTraces;
    }
}
