/*
 * Message endpoints for the current user. Every handler keys its service call on the external user
 * id from the ContextManager user context, never on a request parameter, and writes the result as
 * a success wrap through ResponseUtil. MessageService is built lazily by getMessageService on
 * first use. Messages can be listed by type in one go or fetched page by page with a
 * modification-time filter. They can be deleted by type or by a single id, and both deletions
 * answer with an empty string.
 */
package com.dornemex.abi.lightapp.controller;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.PageRequest;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.MessageService;
import com.dornemex.abi.lightapp.service.impl.MessageServiceImpl;
import com.dornemex.abi.lightapp.util.DateUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageController extends AbstractController {
    private MessageService messageService;

    /**
     * Builds MessageServiceImpl on the first call and reuses that instance afterwards.
     */
    private MessageService getMessageService() {
        if (messageService == null) {
            messageService = new MessageServiceImpl();
        }
        return messageService;
    }

    public void getList(
            Map<String, String[]> reqParameterMap,
            ResponseResult response) throws IOException {
        String type = (String) getRequestParamValue(reqParameterMap, "type", DataType.String);
        String userId = ContextManager.get().getUserContext().getExternalUserId();
        List<String> list = getMessageService().getMessages(userId, type);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(list));
    }

    public void query(
            Map<String, String[]> reqParameterMap,
            ResponseResult response) throws IOException {
        Integer page = (Integer) getRequestParamValue(reqParameterMap, "page", DataType.Integer);
        Integer size = (Integer) getRequestParamValue(reqParameterMap, "size", DataType.Integer);
        String type = (String) getRequestParamValue(reqParameterMap, "type", DataType.String);
        String modifiedTime = (String) getRequestParamValue(reqParameterMap, "modifiedTime", DataType.String);
        String userId = ContextManager.get().getUserContext().getExternalUserId();
        // modifiedTime arrives as a timestamp string, and DateUtils.stampToDate converts it to the
        // Date the paged query filters on.
        Date date = DateUtils.stampToDate(modifiedTime);
        // page and size go into PageRequest exactly as received, still boxed.
        Pageable pageRequest = new PageRequest(page, size);
        Page<String> list = getMessageService().query(userId, type, date, pageRequest);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(list));
    }

    public void delete(Map<String, String[]> reqParameterMap,
                       ResponseResult response) throws IOException {
        String type = (String) getRequestParamValue(reqParameterMap, "type", DataType.String);
        String userId = ContextManager.get().getUserContext().getExternalUserId();
        // Removes the current user's messages of the given type, keyed by the external user id
        // rather than the unionId used by the directory handlers.
        getMessageService().deleteByOpenId(userId, type);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(""));
    }

    public void deleteMessage(Map<String, String[]> reqParameterMap,
                              ResponseResult response) throws IOException {
        long id = (long) getRequestParamValue(reqParameterMap, "id", DataType.Long);
        String userId = ContextManager.get().getUserContext().getExternalUserId();
        // Both the session user id and the message id are passed, so the deletion is tied to the
        // current user as well as the id.
        getMessageService().deleteById(userId, id);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(""));
    }


    public void getUserUnReadCount(
            Map<String, String[]> reqParameterMap,
            ResponseResult response) throws IOException {
        String userId = ContextManager.get().getUserContext().getExternalUserId();
        // The count is keyed by the external user id, with false passed as the second argument.
        int count = getMessageService().getUnReadCountByOpenId(userId, false);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(count));
    }

}
