/*
 * Callable that runs one service method on a pool thread under the requesting user and invoke
 * context. call installs the user, the context and the task itself in thread locals and invokes
 * the public method named by the DispatcherModel that takes a single Map. It then restores the
 * previous thread-local values in finally, so a pooled thread does not carry one request's
 * identity into the next. Failures become a ResponseErrorWrap stored in result, while a
 * DuplicatedWaitingWorkException from the method returns null and leaves result untouched. The id,
 * pool name, source server, block time and needInvokeLocal fields are plain properties with no
 * logic here.
 */
package com.dornemex.abi.common.framework.server.task;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.model.DispatcherModel;
import com.dornemex.abi.response.AbstractResponseWrap;
import com.dornemex.abi.response.ResponseErrorWrap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 在后台线程中执行的一次服务请求：以请求的用户与调用上下文调用服务的方法。执行期间本任务登记在线程变量中
 * （ServerRequestInvokeContext.getAsyncServerRequestTL），业务可据此转入后台等待；此时方法抛出
 * DuplicatedWaitingWorkException，结果由后台工作通过 setResult 回填或重新提交任务得到
 */
public class AsyncServerRequestInvokeTask implements Callable<Object> {

    private final UserContext userContext;

    private final ServerRequestInvokeContext invokeContext;

    private final Object service;

    private final DispatcherModel dispatcherModel;

    /**
     * Starts as the construction time; setBlockBeginTime can move it.
     */
    private long blockBeginTime = System.currentTimeMillis();

    /**
     * Defaults to true; this class only stores it.
     */
    private boolean needInvokeLocal = true;

    private String sourceServer;

    private String taskId;

    private String threadPoolName;

    /**
     * Volatile so that a result set by one thread through setResult is seen by another thread
     * reading getResult.
     */
    private volatile AbstractResponseWrap result;

    public AsyncServerRequestInvokeTask(UserContext userContext, ServerRequestInvokeContext invokeContext,
            Object service, DispatcherModel dispatcherModel) {
        this.userContext = userContext;
        this.invokeContext = invokeContext;
        this.service = service;
        this.dispatcherModel = dispatcherModel;
    }

    /**
     * 调用服务方法 byte[] method(Map&lt;String,String&gt;)；返回应答字节，出错时返回错误应答，转入后台等待时返回 null。
     * 调用已被取消时不执行
     */
    @Override
    public Object call() {
        // A cancelled request returns null at once, without touching thread locals or invoking
        // anything.
        if (invokeContext != null && invokeContext.isInterrupt()) {
            return null;
        }
        // The previous values are saved so that a task run on a thread already serving a request
        // hands that request's state back afterwards.
        UserContext previousUser = UserContext.getCurrent();
        ServerRequestInvokeContext previousContext = ServerRequestInvokeContext.get();
        AsyncServerRequestInvokeTask previousTask = ServerRequestInvokeContext.getAsyncServerRequestTL();
        UserContext.setCurrent(userContext);
        ServerRequestInvokeContext.setThreadLocal(invokeContext);
        ServerRequestInvokeContext.setAsyncServerRequestTL(this);
        try {
            // getMethod finds only public methods, inherited ones included. A missing method
            // throws NoSuchMethodException, which the generic catch below turns into an error
            // response.
            Method method = service.getClass().getMethod(dispatcherModel.getMethodName(), Map.class);
            return method.invoke(service, dispatcherModel.getParameters());
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the method throws, so the cause is checked. Deferring to
            // background work is not an error and yields null.
            if (e.getCause() instanceof DuplicatedWaitingWorkException) {
                return null;
            }
            // The cause is unwrapped so the error response reports the service's own exception
            // rather than the reflection wrapper.
            setResult(new ResponseErrorWrap(e.getCause()));
            return result;
        } catch (Exception e) {
            // Covers reflection failures (no such method, no access) and runtime errors such as a
            // null service.
            setResult(new ResponseErrorWrap(e));
            return result;
        } finally {
            // Restored in reverse order of setting. A null previous value removes the thread local
            // instead of storing null, as the setters show.
            ServerRequestInvokeContext.setAsyncServerRequestTL(previousTask);
            ServerRequestInvokeContext.setThreadLocal(previousContext);
            UserContext.setCurrent(previousUser);
        }
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public ServerRequestInvokeContext getInvokeContext() {
        return invokeContext;
    }

    public Object getService() {
        return service;
    }

    public DispatcherModel getDispatcherModel() {
        return dispatcherModel;
    }

    public long getBlockBeginTime() {
        return blockBeginTime;
    }

    public void setBlockBeginTime(long blockBeginTime) {
        this.blockBeginTime = blockBeginTime;
    }

    public boolean isNeedInvokeLocal() {
        return needInvokeLocal;
    }

    public void setNeedInvokeLocal(boolean needInvokeLocal) {
        this.needInvokeLocal = needInvokeLocal;
    }

    public String getSourceServer() {
        return sourceServer;
    }

    public void setSourceServer(String sourceServer) {
        this.sourceServer = sourceServer;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    /**
     * 后台工作的结果（错误应答）
     */
    public AbstractResponseWrap getResult() {
        return result;
    }

    public void setResult(AbstractResponseWrap result) {
        this.result = result;
    }
}
