/*
 * Uploads and downloads images. An upload parses the raw request body held in the current
 * LappContext as multipart, stores the first part that carries a file name through
 * LocalFileManager, and answers with the stored file name. A download resolves that name back to a
 * file in the image directory and returns its bytes.
 */
package com.dornemex.abi.lightapp.controller;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.context.LappContext;
import com.dornemex.abi.lightapp.exception.LappIllegalArgumentException;
import com.dornemex.abi.lightapp.file.LocalFileManager;
import com.dornemex.abi.lightapp.response.ResponseErrorWrap;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.response.ResponseSuccessWrap;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * 发布分析的图片：上传（multipart 的 file 部分）与下载
 */
public class ImageController extends AbstractController {

    /**
     * 上传图片，返回 {"data":{"path":文件路径}}
     */
    public void uploadImage(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException, MessagingException {
        LappContext lappContext = ContextManager.get();
        // The body and content type come from the context set by LappDispatcher, not from the
        // parameter map; the content type must carry the multipart boundary.
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(lappContext.getRequestBody(),
                lappContext.getRequestContentType()));
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            // Only the first part with a file name is saved; plain form fields are skipped, and
            // later file parts are ignored.
            if (part.getFileName() != null) {
                Map<String, String> result = new HashMap<String, String>();
                result.put("path", LocalFileManager.save(part.getInputStream().readAllBytes(), part.getFileName()));
                ResponseUtil.writeResponse(response, new ResponseSuccessWrap(result));
                return;
            }
        }
        // Reached when no part had a file name.
        ResponseUtil.writeResponse(response, new ResponseErrorWrap(new LappIllegalArgumentException()));
    }

    /**
     * 下载图片，输出图片内容
     */
    public void downloadImage(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String path = (String) getRequestParamValue(reqParameterMap, "path", DataType.String);
        File file = LocalFileManager.getImageFile(path);
        // Names outside the allowed pattern come back as null, and a valid name with no existing
        // regular file behind it is rejected in the same way.
        if (file == null || !file.isFile()) {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap(new LappIllegalArgumentException()));
            return;
        }
        // The whole file is read into memory and sent as binary content instead of a JSON wrap.
        response.setContent(Files.readAllBytes(file.toPath()));
    }
}
