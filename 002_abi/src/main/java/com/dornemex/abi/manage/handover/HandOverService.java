/*
 * Moves analysis-report applications from one user to another through entry points that take
 * string parameter maps and return serialized responses. The container injects the DB executor,
 * transaction, user context and schedule engine through the setters, and a lazily built domain
 * object does the queries and transfers. Each entry point decodes its JSON parameters, calls the
 * domain, wraps the result in a success wrapper and serializes it. Any exception is serialized
 * instead of thrown, so callers read errors from the returned bytes.
 */
package com.dornemex.abi.manage.handover;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.handover.model.HandOverRecordVO;
import com.dornemex.abi.handover.model.HandOverVO;
import com.dornemex.abi.manage.handover.domain.HandOverDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p> 分析报表应用迁移服务类</p>
 */
public class HandOverService implements IDBAccessable, IUserContextable, IScheduleEngineable
{
    private IDBExecutor dbExecutor;
    
    private ITransactionManagement tx;
    
    private UserContext userContext;
    
    private IScheduleEngine scheduleEngine;
    
    private HandOverDomain handOverDomain;
    
    /** {@inheritDoc} */
    @Override
    public void setDBExecutor(IDBExecutor dbExecutor)
    {
        this.dbExecutor = dbExecutor;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setTx(ITransactionManagement tx)
    {
        this.tx = tx;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setUserContext(UserContext userContext)
    {
        this.userContext = userContext;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setScheduleEngine(IScheduleEngine scheduleEngine)
    {
        this.scheduleEngine = scheduleEngine;
    }
    
    /**
     * Builds the domain once from the fields as they stand at the first call and caches it. Every
     * setter must therefore run before any entry point is used, because later setter calls do not
     * reach the cached instance.
     */
    private HandOverDomain getHandOverDomain()
    {
        if (handOverDomain == null)
        {
            handOverDomain = new HandOverDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return handOverDomain;
    }
   
    /**
     * 根据用户id查询移交数据
     * 
     * @param param {@link Map} 参数
     * @return byte[] 移交数据
     */
    public byte[] queryDataByUserId(Map<String, String> param)
    {
        try
        {
            // A missing userId key yields null, which is passed to the domain unchanged.
            String userId = param.get("userId");
            List<HandOverVO> handOverVOs = getHandOverDomain().queryDataByUserId(userId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(handOverVOs);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 将数据移交给指定用户
     * 
     * @param param {@link Map} 参数
     * @return byte[] 移交成功的的应用id
     */
    public byte[] handOver(Map<String, String> param)
    {
        try
        {
            String handOvers = param.get("handOvers");
            String toUserId = param.get("toUserId");
            String publishedRuntimeUrl = param.get("publishedRuntimeUrl");
            String paramPathPrefix = param.get("paramPathPrefix");
            List<HandOverVO> handOverVOs = new ArrayList<HandOverVO>(10);
            // The handOvers value is encoded twice: it is a JSON array whose elements are
            // themselves JSON strings, and each one is decoded separately into a HandOverVO below.
            List<String> handOverStrs = (List<String>) JsonUtil.decodeFromString(handOvers, List.class);
            for (String handOverStr : handOverStrs)
            {
                HandOverVO handOverVO = JsonUtil.decodeFromString(handOverStr, HandOverVO.class);
                handOverVOs.add(handOverVO);
            }
            
            String publishAppTypeMapStr = param.get("publishAppTypeMap");
            // The map is decoded as a raw HashMap and cast without checking element types, so
            // values that are not strings surface only where the domain reads them.
            Map<String, String> publishAppTypeMap = (Map<String, String>) JsonUtil.decodeFromString(publishAppTypeMapStr, HashMap.class);
            
            // Only the set of ids returned by the domain goes back to the caller, not the decoded
            // VOs.
            Set<String> handOverLappPublishIds = getHandOverDomain().handOver(handOverVOs, toUserId, publishedRuntimeUrl, paramPathPrefix, publishAppTypeMap);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(handOverLappPublishIds);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 查询移交记录
     * 
     * @param param {@link Map} 参数
     * @return byte[] 移交记录
     */
    public byte[] queryHandOverRecords(Map<String, String> param)
    {
        try
        {
            String handOverStr = param.get("handOver");
            // Uses the same twice-encoded list format as handOver, but reads it from the handOver
            // key.
            List<String> jsonHandOvers = (List<String>) JsonUtil.decodeFromString(handOverStr, List.class);
            List<HandOverVO> handOverVOs = new ArrayList<HandOverVO>(10);
            for (String jsonHandOver : jsonHandOvers)
            {
                HandOverVO handOverVO = JsonUtil.decodeFromString(jsonHandOver, HandOverVO.class);
                handOverVOs.add(handOverVO);
            }
            
            List<HandOverRecordVO> handOverRecords = getHandOverDomain().queryHandOverRecords(handOverVOs);
            
            // Sorts newest first, because comparing o2 to o1 reverses the natural order: records
            // created at 10:00 and 09:00 come out as 10:00 then 09:00. A record with a null create
            // time throws here, and that error is returned as the response.
            Collections.sort(handOverRecords, new Comparator<HandOverRecordVO>() {
                
                @Override
                public int compare(HandOverRecordVO o1, HandOverRecordVO o2)
                {
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                }
            });
            
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(handOverRecords);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 判断当前登录用户是否有应用迁移管理权限
     * 
     * @return byte[] 应用迁移管理权限
     */
    public byte[] checkHandOverManagePermission()
    {
        try
        {
            // Uses neither the injected fields nor the domain, so the role check rests entirely on
            // the helper.
            boolean flag = IntegratedHelper.isCurrentUserInQingAdminRole();
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(flag);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
        
    }
}
