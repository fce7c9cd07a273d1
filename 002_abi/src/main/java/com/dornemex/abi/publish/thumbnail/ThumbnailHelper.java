/*
 * Renders the first page of a model book to PNG, cuts a mobile thumbnail out of it and uploads the
 * result to the lapp service. generateMobileImage exports the full picture to a temp file, then
 * generateThumbnail crops the visible aperture. When the view is scrolled, generateThumbnailBuffer
 * cuts up to four blocks around the frozen rows and columns, and mergeImage pastes them onto a
 * grey background. Export failures that mean "no content" produce a placeholder image instead.
 * Each write path ends in closeOutput, which deletes the target file when an IOException was
 * recorded. uploadImage posts the image, then reports the returned path to the update endpoint.
 */
package com.dornemex.abi.publish.thumbnail;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataEmptyException;
import com.dornemex.abi.core.exception.DataUnanalysableException;
import com.dornemex.abi.core.model.analysis.IPreferences;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.preferences.AnalyticalPreferences;
import com.dornemex.abi.core.model.analysis.longer.preferences.ExhibitionStatus;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IMetaVisitor;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.ExecuteDomain;
import com.dornemex.abi.domain.ExportDomain;
import com.dornemex.abi.domain.MdExecuteDomain;
import com.dornemex.abi.domain.SquareExecuteDomain;
import com.dornemex.abi.export.common.exception.ExportNoContentException;
import com.dornemex.abi.export.common.model.ExportType;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.target.lapp.exception.LappException;
import com.dornemex.abi.publish.target.lapp.exception.LappUserIdNotFoundException;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 移动端缩略图帮助类
 */
public class ThumbnailHelper {
    /**
     * 生成移动端缩略图预览图片
     * @param modelBook
     * @param creator
     * @param i18n
     * @param thumbnailInfo
     * @return
     * @throws AnalysisException
     * @throws IOException
     */
    public static IFile generateMobileImage(ModelBook modelBook, AbstractDomain.IDataSourceCreator creator,
            II18nContext i18n, ThumbnailInfo thumbnailInfo) throws AnalysisException, IOException{
        // Only the first page is used, so a book with no pages fails here. Meta, model and
        // preferences are prepared before any export reads them.
        Meta meta = modelBook.getMeta();
        ModelBook.ModelPage page = modelBook.getPages().get(0);
        IPreferences preferences = page.getPreferences();
        IQingModel model = page.getModel();
        ModelBook.ModelPage.prepareForExecuting(meta, model, preferences);
        ExportType exportType = ExportType.valueOf("PNG");
        ExportDomain exportDomain = new ExportDomain();
        // Created before the model type is known. The analytical branch deletes it in its finally
        // block. The square branch returns it filled. Any other model type gets it back without an
        // export run on it.
        IFile qingFile = FileFactory.newTempFile(TempFileType.EXPORT);

        if (model instanceof AnalyticalModel) {

            String sFileName =  "Qing-" + System.currentTimeMillis() + "." + "png";
            ExecuteDomain executeDomain = null;
            try {
                // The data source decides the execute domain: a multidimensional source gets
                // MdExecuteDomain, and every other type gets ExecuteDomain.
                IMetaVisitor metaVisitor = creator.createMetaVisitor();
                IMetaVisitor.SepcialSourceType sourceType = metaVisitor.getSepcialSourceType();

                if (IMetaVisitor.SepcialSourceType.MultiDimensionalDatabase == sourceType ){
                    executeDomain = new MdExecuteDomain(creator);
                }else{
                    executeDomain = new ExecuteDomain(creator);
                }

            } catch (AbstractDataSourceException e) {
                // If building the meta visitor or reading its source type fails, the plain
                // ExecuteDomain is used so the export can still run.
                executeDomain = new ExecuteDomain(creator);
            }

            executeDomain.setI18nContext(i18n);

            // Both casts assume an AnalyticalModel page always carries AnalyticalPreferences; any
            // other pairing throws ClassCastException here.
            AnalyticalModel analyticalModel = (AnalyticalModel)model;
            //转换为具体的AnalyticalPreferences
            AnalyticalPreferences analyticalPreferences = (AnalyticalPreferences) preferences;

            // The aperture rectangle and scroll offsets are pixel values in the coordinate space
            // of the full exported image that generateThumbnail crops from.
            int x = thumbnailInfo.getApertureLeft();
            int y = thumbnailInfo.getApertureTop();
            int width = thumbnailInfo.getApertureWidth();
            int height = thumbnailInfo.getApertureHeight();
            int scrollX = thumbnailInfo.getScrollLeft();
            int scrollY = thumbnailInfo.getScrollTop();
            try {
                //导出整张图
                exportDomain.doExportAnalysisThumbnail(qingFile, exportType, analyticalModel,
                        executeDomain, analyticalPreferences,null,i18n);
                // generateThumbnail writes its result to a new temp file, so deleting qingFile in
                // the finally block does not affect the returned file.
                return generateThumbnail(qingFile, modelBook, x, y, width, height, scrollX, scrollY);
            } catch (ExportNoContentException e) {
                // An export with no content yields the localized placeholder image rather than an
                // error.
                return generateNoDataImg(i18n);
            } catch (DataEmptyException e){
                return generateNoDataImg(i18n);
            } catch (DataUnanalysableException e) {
                // Unlike the two empty cases, unanalysable data is logged before falling back to
                // the placeholder.
                LogUtil.error("generateMobileImage error ", e);
                return generateNoDataImg(i18n);
            } finally {
                // Runs after the return expression is evaluated, so the full-size export is
                // removed on success and on each caught or uncaught failure.
                qingFile.delete();
            }

        }
        else if (model instanceof SquareModel){
            // Square models are rendered directly at the aperture size with no cropping step; the
            // caller receives qingFile itself and must delete it.
            SquareExecuteDomain executeDomain = new SquareExecuteDomain(creator);
            executeDomain.setI18nContext(i18n);
            //转换为具体的SquareModel
            SquareModel squareModel = (SquareModel)model;
            //导出整张图
            exportDomain.doExportSquareImage(thumbnailInfo.getApertureWidth(), thumbnailInfo.getApertureHeight(),
                    qingFile, squareModel, executeDomain, "png");
        }
        return qingFile;
    }

    /**
     * 生成压缩图
     * @param needCompressFile
     * @param width
     * @param height
     * @param abstractFileType
     * @param userContext
     * @param fileResourceInfo
     * @return
     * @throws IOException
     */
    public static IFile generateCompressImage(IFileVisitor needCompressFile, int width, int height, AbstractFileType abstractFileType,
                                              UserContext userContext, FileResourceInfo fileResourceInfo) throws IOException {
        // The caught IOException is kept in a variable so closeOutput can tell a failed write from
        // a good one and delete the half-written file.
        IFile newThumbnailFile = null;
        IFileWriter writer = null;
        OutputStream os = null;
        IOException exception = null;
        try {
            // A null buffer means the source file was not found; the method then returns null
            // before any target file is created.
            BufferedImage bufferedImage = compressImage(needCompressFile, width, height);
            if (bufferedImage == null) {
                return null;
            }
            // Persistent files need the user context and resource info; temp files need only their
            // type. Any other AbstractFileType returns null.
            if (abstractFileType instanceof PersistentFileType) {
                //持久化文件
                newThumbnailFile = FileFactory.newPersistentFile(userContext, fileResourceInfo, (PersistentFileType) abstractFileType);
            } else if (abstractFileType instanceof TempFileType) {
                newThumbnailFile = FileFactory.newTempFile((TempFileType) abstractFileType);
            } else {
                return null;
            }
            writer = newThumbnailFile.createWriter();
            os = writer.getOutputStream();
            // The output is always PNG, whatever format the source image had.
            ImageIO.write(bufferedImage, "png", os);
            return newThumbnailFile;
        } catch (IOException e) {
            exception = e;
            // Rethrown after recording, so the finally block sees the exception and removes the
            // new file.
            throw e;
        }finally {
            closeOutput(os, writer, newThumbnailFile, exception);
        }
    }

    /**
     * 获取压缩图buffer
     * @param needCompressFile
     * @param width
     * @param height
     * @return
     * @throws IOException
     */
    private static BufferedImage compressImage(IFileVisitor needCompressFile, int width, int height) throws IOException {
        InputStream inputStream = null;
        BufferedImage originalImage = null;
        try {
            inputStream = needCompressFile.getInputStream();
            // ImageIO.read returns null when no registered reader can decode the stream; that case
            // becomes an IOException.
            originalImage = ImageIO.read(inputStream);
            if (originalImage == null) {
                throw new IOException("unsupported image format");
            }
            // Scaling happens only when both sizes are positive. For example, width 0 with height
            // 100 returns the original image unscaled.
            if (width > 0 && height > 0) {
                // The new image keeps the source image's pixel type, or uses ARGB when that type is custom.
                int imageType = originalImage.getType() == BufferedImage.TYPE_CUSTOM
                        ? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
                // The source is stretched to exactly width by height without keeping its aspect
                // ratio; an 800×600 image asked for 200×200 is distorted.
                BufferedImage newImage = new BufferedImage(width, height, imageType);
                Graphics graphics = newImage.getGraphics();
                graphics.drawImage(originalImage,0,0,width,height,null);
                graphics.dispose();
                return newImage;
            }
            return originalImage;
        } catch (FileNotFoundException fileNotFoundException) {
            //do nothing
        } catch (IOException e) {
           // FileNotFoundException is a subclass of IOException and is caught first, so only other
           // IO failures reach this rethrow.
           throw  e;
        } finally {
            CloseUtil.close(inputStream);
        }
        // Reached only after a FileNotFoundException was swallowed; generateCompressImage treats
        // this null as "nothing to compress".
        return  null;
    }

    /**
     * 关闭输出流
     * @param os
     * @param writer
     * @param qingFile
     * @param exception
     */
    private static void closeOutput(OutputStream os, IFileWriter writer, IFile qingFile, Exception exception){
        // The output stream is closed before the writer. The writer receives the recorded
        // exception. The file is deleted only when both a writer exists and an exception was
        // recorded.
        CloseUtil.close(os);
        os = null;
        if (writer != null) {
            writer.close(exception);
            writer = null;
            if (exception != null) {
                qingFile.delete();
                qingFile = null;
            }
        }

    }
    /**
     * 生成无数据提示图片
     */
    private static IFile generateNoDataImg(II18nContext i18n) throws IOException{
        // Fixed 400×200 canvas with a 12-point font for the placeholder message.
        int width = 400;
        int height = 200;
        int fontSize = 12;
        BufferedImage bi = generateBGImage(width, height);

        Graphics2D g2d = bi.createGraphics();
        String text = Messages.getMLS(i18n, "noContentThumbnail", "没有可展示内容", Messages.ProjectName.ABI_THEME);
        Font font = new Font("Microsoft Yahei", Font.PLAIN,fontSize);
        g2d.setFont(font);
        // Centres the text horizontally. For example, a 90-pixel-wide message gives x = (400 - 90)
        // / 2 = 155.
        int textWidth = g2d.getFontMetrics().stringWidth(text);
        int x = (width - textWidth) / 2;
        int y = height / 2;
        // The baseline sits half a font size above the vertical middle: 100 - 6 = 94.
        g2d.drawString(text, x, y - fontSize / 2);
        g2d.dispose();
        IFileWriter writer = null;
        OutputStream os = null;
        // The writer is created outside the try, so a failure in createWriter propagates without
        // reaching closeOutput.
        IFile qingFile = FileFactory.newTempFile(TempFileType.EXPORT);
        writer = qingFile.createWriter();
        Exception exception = null;
        try{
            os = writer.getOutputStream();
            ImageIO.write(bi, "png", os);
        }catch(IOException e){
            exception = e;
            throw e;
        }finally{
            // A successful write leaves the file in place and returns it; a failed write deletes
            // it before the exception leaves the method.
            closeOutput(os, writer, qingFile, exception);
        }
        return qingFile;
    }

    /**
     * 更新图片信息
     * @param path
     * @param analysisId
     * @param lappCtx
     * @throws IOException
     */
    private static void updateMobileImage(String path,  String analysisId, LappUserContext lappCtx) throws IOException {
        // Sends the lapp user id, user type, analysis id and uploaded image path as form
        // parameters to the update endpoint.
        Map<String, String> paramMap = new HashMap<String, String>(16);

        paramMap.put("lappUserId", lappCtx.getLappUserId());
        paramMap.put("lappUserType", lappCtx.getLappUserType());
        paramMap.put("id", analysisId);
        paramMap.put("path", path);
        // The response is not inspected; it is only logged at debug level.
        String result = LappHelper.post(LappApiEnum.QING_LAPP_UPDATE_URL,
                null, null, paramMap);
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug(result);
        }
    }


    /**
     * 上传移动端缩略图
     * @param exportFile
     * @param analysisId
     * @param lappCtx
     * @return
     * @throws IOException
     * @throws LappException
     */
    public static String uploadImage(IFile exportFile, String analysisId, LappUserContext lappCtx)
            throws IOException, LappException {
        // A blank lapp user id is rejected before anything is uploaded. The export file is then
        // left in place, because only upload deletes it.
        if (StringUtils.isBlank(lappCtx.getLappUserId())) {

            String errorMsg = Messages.getMLS("lappUserIdNotFound", "获取轻应用用户信息失败，请联系管理员同步用户信息",
                    Messages.ProjectName.ABI_THEME);
            throw new LappUserIdNotFoundException(errorMsg);
        }

        // upload deletes exportFile in every case. The update call is made only when the upload
        // returned a path.
        String newpath = ThumbnailHelper.upload(exportFile);
        if(newpath != null){
            ThumbnailHelper.updateMobileImage(newpath, analysisId, lappCtx);
        }
        return newpath;
    }

    /**
     * 上传图片
     * @param exportFile
     * @return
     * @throws IOException
     */
    public static String upload(IFile exportFile) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        InputStream inputStream = null;
        try {
            inputStream = exportFile.getInputStream();
            // The uploaded name comes from the current time in milliseconds, so two uploads in the
            // same millisecond share a name.
            String fileName = System.currentTimeMillis() + ".png";
            return LappHelper.postFile(LappApiEnum.QING_LAPP_UPLOAD_URL, headers, inputStream, fileName);
        } finally {
            CloseUtil.close(inputStream);
            // The export file is deleted whether or not the post succeeded, so callers must not
            // use it afterwards.
            exportFile.delete();
        }
    }

    /**
     * 上传图片
     * @param inputStream
     * @return
     * @throws IOException
     */
    public static String upload(InputStream inputStream) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        try {
            String fileName = System.currentTimeMillis() + ".png";
            return LappHelper.postFile(LappApiEnum.QING_LAPP_UPLOAD_URL, headers, inputStream,fileName);
        } finally {
            // Closes the caller's stream after posting, whether or not the post succeeded.
            CloseUtil.close(inputStream);
        }
    }

    /**
     * 生成缩略图
     * @param schemaImageFile
     * @param modelBook
     * @param x                缩略图初始位置X
     * @param y                缩略图初始位置Y
     * @param width            缩略图宽
     * @param height           缩略图高
     * @param scrollX          滚动条在X轴方向的像素
     * @param scrollY          滚动条在Y轴方向的像素
     * @return
     * @throws IOException
     */
    private static IFile generateThumbnail(IFileVisitor schemaImageFile, ModelBook modelBook, int x, int y,
            int width, int height, int scrollX, int scrollY) throws IOException{
        IFile newThumbnailFile = null;
        IFileWriter writer = null;
        OutputStream os = null;
        IOException exception = null;
        try {
            // Frozen-pane sizes come from the exhibition status of the first page's preferences.
            ExhibitionStatus status = getExbitionStatus(modelBook);
            BufferedImage cutResult = generateThumbnailBuffer(status, schemaImageFile, x,y, width, height, scrollX, scrollY);
            // When the crop or merge came out smaller than the aperture, for example at the image
            // edge, it is placed top-left on a grey canvas of full aperture size.
            if(cutResult.getHeight() < height || cutResult.getWidth() < width){
                cutResult = fillImageBlank(cutResult, width, height);
            }
            newThumbnailFile = FileFactory.newTempFile(TempFileType.EXPORT);
            writer = newThumbnailFile.createWriter();
            os = writer.getOutputStream();
            ImageIO.write(cutResult, "png", os);
        } catch (IOException e) {
            exception = e;
            throw e;
        }finally {
            closeOutput(os, writer, newThumbnailFile, exception);
        }
        return newThumbnailFile;
    }

    /**
     * 获取展示状态信息
     * @param modelBook
     * @return
     */
    private static ExhibitionStatus getExbitionStatus(ModelBook modelBook){
        // Assumes the first page uses AnalyticalPreferences, as generateMobileImage guarantees for
        // the analytical branch that calls this.
        ModelBook.ModelPage page = modelBook.getPages().get(0);
        IPreferences preferences = page.getPreferences();
        //转换为具体的AnalyticalPreferences
        AnalyticalPreferences analyticalPreferences = (AnalyticalPreferences) preferences;
        ExhibitionStatus status = analyticalPreferences.getExhibitionStatus();
        return status;
    }

    /**
     * 生成缩略图Buffer
     * @param status
     * @param schemaImageFile
     * @param x
     * @param y
     * @param width
     * @param height
     * @param scrollX
     * @param scrollY
     * @return
     */
    private static BufferedImage generateThumbnailBuffer(ExhibitionStatus status, IFileVisitor schemaImageFile, int x,
            int y, int width, int height, int scrollX, int scrollY){
        //没有滚动条的情况下，不需要拼
        if(scrollX == 0 && scrollY == 0){
            // Without scrolling, the aperture is one plain crop and the frozen sizes are passed as
            // zero.
            return cutImage(schemaImageFile, x, y, width, height, 0, 0, scrollX, scrollY);
        }
        // Every entry except the last is summed as frozen size. For example, row heights [30, 20,
        // 400] give a frozen row height of 50.
        int[] statusWidth = status.getPaintableColumnWidth();
        int[] statusHeight = status.getPaintableRowHeight();
        int freezeRowHeight = 0;
        for(int i = 0; i < statusHeight.length - 1; i++){
            freezeRowHeight += statusHeight[i];
        }
        int freezeColWidth = 0;
        for(int i = 0; i < statusWidth.length - 1; i++){
            freezeColWidth += statusWidth[i];
        }
        // A frozen column width of 560 or more is treated as no frozen columns; 600 becomes 0.
        if(freezeColWidth >= 560){
            freezeColWidth = 0;
        }
        // Each block is anchored at a different aperture corner: left-top at (x, y), right-top at
        // the right edge, left-bottom at the bottom edge, right-bottom at both. A block is null
        // when its corner lies outside its quadrant.
        BufferedImage image1 = cutLeftTopImage(schemaImageFile, x, y, freezeColWidth, freezeRowHeight, width, height);
        BufferedImage image2 = cutRightTopImage(schemaImageFile, x + width, y, freezeColWidth, freezeRowHeight, width, height, scrollX);
        BufferedImage image3 = cutLeftBottomImage(schemaImageFile, x, y + height , freezeColWidth, freezeRowHeight, width, height, scrollY);
        BufferedImage image4 = cutRightBottomImage(schemaImageFile, x + width , y + height , freezeColWidth, freezeRowHeight, width, height, scrollX, scrollY);
        return mergeImage(image1, image2, image3, image4, width, height);
    }

    /**
     * 裁切左上图块
     * @param exportFileName
     * @param x
     * @param y
     * @param freezeColWidth
     * @param freezeRowHeight
     * @param width
     * @param height
     * @return
     */
    private static BufferedImage cutLeftTopImage(IFileVisitor exportFileName, int x, int y,
            int freezeColWidth, int freezeRowHeight, int width, int height){
        BufferedImage bi = null;
        // Only when the aperture origin lies inside both frozen bands. With x = 10, a frozen width
        // of 100 and an aperture width of 300, trueWidth = 90. No scroll is applied because frozen
        // panes do not move.
        if(x < freezeColWidth && y < freezeRowHeight){
            int trueWidth = Math.min(width, freezeColWidth - x);
            int trueHeight = Math.min(height, freezeRowHeight - y);
            //防止解析模型的时候，图片跟实际图片大小对不齐，所以高宽都+1
            bi = cutImage(exportFileName, x, y, trueWidth + 1, trueHeight + 1, freezeColWidth, freezeRowHeight, 0, 0);
        }
        return bi;
    }
    /**
     * 裁切右上图块
     * @param exportFileName
     * @param x
     * @param y
     * @param freezeColWidth
     * @param freezeRowHeight
     * @param width
     * @param height
     * @param scrollX
     * @return
     */
    private static BufferedImage cutRightTopImage(IFileVisitor exportFileName, int x, int y,
            int freezeColWidth, int freezeRowHeight, int width, int height, int scrollX){
        BufferedImage bi = null;
        // Here x is the aperture's right edge. With an aperture at 10 and width 300, x = 310; a
        // frozen width of 100 gives trueWidth 210, so the crop starts at 100 before scrollX is
        // added in cutImage.
        if(x >= freezeColWidth && y < freezeRowHeight){
            int trueWidth = Math.min(width, x - freezeColWidth);
            int trueHeight = Math.min(height, freezeRowHeight - y);
            //防止解析模型的时候，图片跟实际图片大小对不齐，所以高+1
            bi = cutImage(exportFileName, x - trueWidth, y, trueWidth, trueHeight + 1, freezeColWidth, freezeRowHeight, scrollX, 0);
        }
        return bi;
    }
    /**
     * 裁切左下图块
     * @param exportFileName
     * @param x
     * @param y
     * @param freezeColWidth
     * @param freezeRowHeight
     * @param width
     * @param height
     * @param scrollY
     * @return
     */
    private static BufferedImage cutLeftBottomImage(IFileVisitor exportFileName, int x, int y,
            int freezeColWidth, int freezeRowHeight, int width, int height, int scrollY){
        BufferedImage bi = null;
        // Mirrors the right-top block vertically: y is the aperture's bottom edge, the crop ends
        // there and cutImage shifts it by scrollY.
        if(x < freezeColWidth && y >= freezeRowHeight){
            int trueWidth = Math.min(width, freezeColWidth - x);
            int trueHeight = Math.min(height, y - freezeRowHeight);
            //防止解析模型的时候，图片跟实际图片大小对不齐，所以宽+1
            bi = cutImage(exportFileName, x, y - trueHeight, trueWidth + 1, trueHeight, freezeColWidth, freezeRowHeight, 0, scrollY);
        }
        return bi;
    }
    /**
     * 裁切右下图块
     * @param exportFileName
     * @param x
     * @param y
     * @param freezeColWidth
     * @param freezeRowHeight
     * @param width
     * @param height
     * @param scrollX
     * @param scrollY
     * @return
     */
    private static BufferedImage cutRightBottomImage(IFileVisitor exportFileName, int x, int y,
            int freezeColWidth, int freezeRowHeight, int width, int height, int scrollX, int scrollY){
        BufferedImage bi = null;
        // The scrolled body block shifts both coordinates by the scroll offsets and, unlike the
        // other three blocks, gets no +1 padding.
        if(x >= freezeColWidth && y >= freezeRowHeight){
            int trueWidth = Math.min(width, x - freezeColWidth);
            int trueHeight = Math.min(height, y - freezeRowHeight);
            bi = cutImage(exportFileName, x - trueWidth, y - trueHeight, trueWidth, trueHeight, freezeColWidth, freezeRowHeight, scrollX, scrollY);
        }
        return bi;
    }
    /**
     * 合并图片
     * @param image1
     * @param image2
     * @param image3
     * @param image4
     * @param width
     * @param height
     * @return
     */
    private static BufferedImage mergeImage(BufferedImage image1, BufferedImage image2,
            BufferedImage image3, BufferedImage image4, int width, int height){
        // The grey background shows through wherever blocks are missing or smaller than the
        // aperture.
        BufferedImage mergedImage = generateBGImage(width, height);
        Graphics2D g2d = mergedImage.createGraphics();
        int startX = 0;
        int startY = 0;
        /**合并图块**/
        /*******************
         * | image1 | image2 |
         * |_______|_______|
         * | image3 | image4 |
         * |_______|_______|
         *
         *****************/
        //image1
        if (null != image1){
            // Blocks are drawn at their own size, so any part beyond width by height is clipped by
            // the canvas.
            g2d.drawImage(image1, startX, startY, image1.getWidth(),
                    image1.getHeight(), null);
            // Image2 is placed directly right of image1. After the top row the row moves down by
            // its height and x returns to 0.
            startX += image1.getWidth();
        }
        //image2
        if (null != image2){
            // After the top row, the next row starts below image2, or below image1 when image2 is
            // absent.
            g2d.drawImage(image2, startX, startY, image2.getWidth(),
                    image2.getHeight(), null);
            startX = 0;
            startY += image2.getHeight();
        } else if (null != image1) {
            startX = 0;
            startY += image1.getHeight();
        }
        //image3
        if (null != image3){
            // When both top blocks are null, image3 and image4 are drawn from the top edge of the
            // canvas.
            g2d.drawImage(image3, startX, startY, image3.getWidth(),
                    image3.getHeight(), null);
            startX += image3.getWidth();
        }
        //image4
        if (null != image4){
            g2d.drawImage(image4, startX, startY, image4.getWidth(),
                    image4.getHeight(), null);
        }
        return mergedImage;
    }

    /**
     * 裁剪图块
     *
     * @param exportFile
     * @param x
     * @param y
     * @param width
     * @param height
     * @param freezeColWidth
     * @param freezeRowHeight
     * @param scrollX
     * @param scrollY
     * @return
     */
    private static BufferedImage cutImage(IFileVisitor exportFile, int x, int y,
            int width, int height, int freezeColWidth, int freezeRowHeight, int scrollX, int scrollY) {
        BufferedImage bi = null;
        // Scroll offsets move the crop origin into the scrolled part of the full image before any
        // bounds checks.
        y = y + scrollY;
        x = x + scrollX;
        InputStream inputStream = null;
        ImageInputStream imageInputStream = null;
        ImageReader imageReader = null;
        try {
            inputStream = exportFile.getInputStream();
            imageInputStream = ImageIO.createImageInputStream(inputStream);
            Iterator<ImageReader> iterator = ImageIO
                    .getImageReaders(imageInputStream);
            // The first matching reader is used. If none matches, next() throws
            // NoSuchElementException, which the IOException handler below does not catch.
            imageReader = iterator.next();
            imageReader.setInput(imageInputStream, true);
            int originImageWidth = imageReader.getWidth(0);
            int originImageHeight = imageReader.getHeight(0);
            // A region past the right edge is pulled back so it ends at the edge, but never left
            // of the frozen columns. With an image 1000 wide, width 300 and x = 800, x becomes
            // max(100, 700) = 700.
            if (x + width > originImageWidth) {
                x = Math.max(freezeColWidth, originImageWidth - width);
            }
            if (y + height > originImageHeight) {
                y = Math.max(freezeRowHeight, originImageHeight - height);
            }
            // Clamps to zero when the image is smaller than the requested region.
            x = Math.max(0, x);
            y = Math.max(0, y);
            ImageReadParam readParam = imageReader.getDefaultReadParam();
            Rectangle rect = new Rectangle(x ,y,  width, height);
            readParam.setSourceRegion(rect);
            bi = imageReader.read(0,readParam);
            return bi;
        }catch (IOException e){
            LogUtil.error("cut image fail : ", e);
            return null;
        }finally {
            // The reader is disposed before its image stream is closed, and the raw input stream
            // is closed last.
            if (imageReader != null) {
                imageReader.dispose();
            }
            if (imageInputStream != null) {
                try {
                    imageInputStream.close();
                } catch (IOException e) {
                    LogUtil.error("close image stream fail : ", e);
                }
            }
            CloseUtil.close(inputStream);
        }

    }
    /**填充空白区域 **/
    private static BufferedImage fillImageBlank(BufferedImage originBI, int width, int height) {
        // The original image is drawn at the top-left; any area beyond its size stays background
        // grey.
        BufferedImage bgBufferedImage = generateBGImage(width, height);
        Graphics2D g2d = bgBufferedImage.createGraphics();
        g2d.drawImage(originBI, 0, 0, originBI.getWidth(), originBI.getHeight(), null);
        g2d.dispose();
        return bgBufferedImage;
    }
    /**
     * 生成背景图片
     * @return
     */
    private static BufferedImage generateBGImage(int width, int height) {
        // TYPE_INT_RGB has no alpha channel, so any transparency in pasted images is flattened
        // onto the light grey fill.
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        Color color = new Color(233, 236, 241);
        g2d.setColor(color);
        g2d.fillRect(0 ,0, width, height);
        g2d.dispose();
        return bi;
    }
}
