/*
 * Exposes font-library operations as request handlers that each take a map of string parameters
 * and return a serialized response. Each handler pulls its parameters, decoding JSON or integers
 * where needed, and calls the matching FontLibDomain method. It wraps the result in
 * ResponseSuccessWrap, or any exception in ResponseErrorWrap, before ResponseUtil.output turns it
 * into bytes. The domain is built lazily from the injected user context, DB executor and
 * transaction manager, so those setters must run before the first handler call. Subclasses supply
 * the path prefix and the permission check.
 */
package com.dornemex.abi.fontlibrary.service;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.permission.CheckMethodMenuPermission;
import com.dornemex.abi.common.permission.MenuTypeEnum;
import com.dornemex.abi.filesystem.manager.model.DynamicFileTypeEnum;
import com.dornemex.abi.fontlibrary.domain.FontLibDomain;
import com.dornemex.abi.fontlibrary.exception.NoFontLibManagePermissionException;
import com.dornemex.abi.fontlibrary.model.FontVo;
import com.dornemex.abi.fontlibrary.model.ImportFontVo;
import com.dornemex.abi.fontlibrary.model.UploadFileInfo;
import com.dornemex.abi.response.ResponseErrorWrap;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字体相关服务
 */
public abstract class AbstractFontLibService implements IUserContextable, IDBAccessable {

    protected UserContext userContext;
    protected IDBExecutor dbExecutor;
    protected ITransactionManagement tx;
    /**
     * Cached after the first getFontLibDomain call and reused by every handler on this instance.
     */
    protected FontLibDomain fontLibDomain;
    /**
     * Named after this abstract class, so subclasses log under the same name.
     */
    protected Logger logger = LoggerFactory.getLogger(AbstractFontLibService.class.getName());

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * 获得FontLibDomain对象
     */
    public FontLibDomain getFontLibDomain() {
        // Created once from the values present at that moment. Later calls to the setters do not
        // reach a domain that already exists.
        if (this.fontLibDomain == null)
            this.fontLibDomain = new FontLibDomain(this.userContext, this.dbExecutor, this.tx, this.getPrefixPath());
        return this.fontLibDomain;
    }

    /**
     * 获得字体库服务路径前缀
     */
    public abstract String getPrefixPath();

    /**
     * 检查字体库管理权限
     */
    protected abstract boolean checkFontLibManagePermissionImpl();

    /**
     * 检查字体库管理权限
     */
    public byte[] checkFontLibManagePermission(Map<String, String> params) {
        // The boolean from the subclass check becomes the success payload, and an exception from
        // the check becomes an error response.
        try {
            boolean hasPermission = this.checkFontLibManagePermissionImpl();
            return ResponseUtil.output(new ResponseSuccessWrap(hasPermission));
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    private void checkFontPermission(Map<String, String> params) throws NoFontLibManagePermissionException {
        if (!this.checkFontLibManagePermissionImpl()) {
            throw new NoFontLibManagePermissionException();
        }
    }

    /**
     * 按文件类型读取部分文件
     */
    public byte[] readPartialFile(Map<String, String> params) {
        String fileType = params.get("fileType");
        // Parsed outside the try, so a missing or non-numeric offset throws NumberFormatException
        // to the caller instead of returning null.
        int offset = Integer.parseInt(params.get("offset"));
        DynamicFileTypeEnum fileTypeEnum = DynamicFileTypeEnum.convert(fileType);
        try {
            // FONT reads the named file starting at offset, while CSS and JS are read by type
            // alone. Any other type falls through to null.
            if (fileTypeEnum == DynamicFileTypeEnum.FONT){
                String fileName = params.get("fileName");
                return this.getFontLibDomain().readFontFile(fileName, offset);
            }else if(fileTypeEnum == DynamicFileTypeEnum.CSS || fileTypeEnum == DynamicFileTypeEnum.JS){
                return this.getFontLibDomain().readDynamicFile(fileTypeEnum, offset);
            }
        } catch (Exception e) {
            // Failures are only logged, and the caller gets null rather than the error response
            // the other handlers return.
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Every handler from here on carries this FONT_LIBRARY menu permission annotation with
     * checkLicence set.
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] addFont(Map<String, String> params) {
        String fontInfo = params.get("fontInfo");
        // Parsed outside the try, so malformed fontInfo JSON escapes as an exception instead of
        // becoming an error response.
        FontVo fontVo = JSON.parseObject(fontInfo, FontVo.class);
        try {
            FontVo newFontInfo = this.getFontLibDomain().addFont(fontVo);
            return ResponseUtil.output(new ResponseSuccessWrap(newFontInfo));
        } catch (NoFontLibManagePermissionException e) {
            return ResponseUtil.output(e);
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] updateFont(Map<String, String> params) {
        String fontInfo = params.get("fontInfo");
        // Same flow as addFont, with the domain returning the updated font.
        FontVo fontVo = JSON.parseObject(fontInfo, FontVo.class);
        try {
            FontVo newFontVo = this.getFontLibDomain().updateFont(fontVo);
            return ResponseUtil.output(new ResponseSuccessWrap(newFontVo));
        } catch (NoFontLibManagePermissionException e) {
            return ResponseUtil.output(e);
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] loadAllFonts(Map<String, String> params) {
        String searchContent = params.get("searchContent");
        int targetPage = Integer.parseInt(params.get("targetPage"));
        // targetPage and pageSize are parsed before the try, so bad numbers escape as
        // NumberFormatException.
        int pageSize = Integer.parseInt(params.get("pageSize"));
        try {
            // The paged result map comes from the domain and is returned unchanged.
            Map<String, Object> result = this.getFontLibDomain().loadFontLibInfos(targetPage, pageSize, searchContent);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] loadFontInfo(Map<String, String> params) {
        String fontId = params.get("fontId");
        try {
            FontVo fontVo = this.getFontLibDomain().loadFontInfo(fontId);
            return ResponseUtil.output(new ResponseSuccessWrap(fontVo));
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] batchRemoveFonts(Map<String, String> params) {
        String fontIdsStr = params.get("fontIds");
        // Decoded as a raw List before the try, with its elements treated as strings. Bad JSON
        // therefore escapes uncaught.
        List<String> fontIds = JsonUtil.decodeFromString(fontIdsStr, List.class);
        try {
            this.getFontLibDomain().batchRemoveFonts(fontIds);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (NoFontLibManagePermissionException e) {
            return ResponseUtil.output(e);
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] getUploadFileInfo(Map<String, String> params) {
        String fileName = params.get("fileName");
        try {
            // Looks up a previously uploaded file by its name alone.
            UploadFileInfo uploadFileInfo = this.getFontLibDomain().getFileInfo(fileName);
            return ResponseUtil.output(new ResponseSuccessWrap(uploadFileInfo));
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] loadAllFontIds(Map<String, String> params) {
        String searchContent = params.get("searchContent");
        try {
            List<String> ids = this.getFontLibDomain().loadFontLibIds(searchContent);
            return ResponseUtil.output(new ResponseSuccessWrap(ids));
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] isFontExist(Map<String, String> params) {
        String fontId = params.get("fontId");
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(this.getFontLibDomain().isFontExist(fontId)));
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] isPermitted(Map<String, String> params) {
        try {
            // Always answers true, and the body performs no check of its own.
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] exportFonts(Map<String, String> params) {
        // Despite the singular key, the value is a JSON array of font ids. It is decoded inside
        // the try, so bad JSON becomes an error response.
        String selectedFontIds = params.get("selectedFontId");
        try {
            List<String> fontIds = JsonUtil.decodeFromString(selectedFontIds, List.class);
            String exportFileName = this.getFontLibDomain().exportFonts(fontIds);
            // The generated file name is returned in a one-entry map under the key exportFileName.
            Map<String, String> result = new HashMap<String, String>();
            result.put("exportFileName", exportFileName);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (NoFontLibManagePermissionException e) {
            return ResponseUtil.output(e);
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] parseImportFile(Map<String, String> params) {
        try {
            // The uploaded package is named by importFileName here but by fileName in the two
            // import handlers.
            String importFileName = params.get("importFileName");
            List<ImportFontVo> importFontVos = this.getFontLibDomain().parseImportFile(importFileName);
            return ResponseUtil.output(new ResponseSuccessWrap(importFontVos));
        } catch (NoFontLibManagePermissionException e) {
            return ResponseUtil.output(e);
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] importSelectedFonts(Map<String, String> params) {
        String importFileName = params.get("fileName");
        String codesJson = params.get("selectedFontCodes");
        try {
            // Decoded with element type String, unlike the raw-List decoding in the other
            // handlers.
            List<String> selectedFontCodes = JsonUtil.decodeFromStringToList(codesJson, String.class);
            List<String> conflictImportFontIds =
                this.getFontLibDomain().importFonts(importFileName, selectedFontCodes);
            return ResponseUtil.output(new ResponseSuccessWrap(conflictImportFontIds));
        } catch (NoFontLibManagePermissionException e) {
            return ResponseUtil.output(e);
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.FONT_LIBRARY, checkLicence = true)
    public byte[] importConflictFonts(Map<String, String> params) {
        String fileName = params.get("fileName");
        String conflictFontsJson = params.get("conflictFonts");
        try {
            // conflictFonts is JSON nested twice: an array whose items are themselves JSON
            // strings.
            List<ImportFontVo> conflictFonts = parseObjectJson(conflictFontsJson);
            // The domain's boolean is reported in a one-entry map under isOverwritePreset.
            boolean isOverwritePresetFont = this.getFontLibDomain().importConflictFonts(fileName, conflictFonts);
            Map<String, Object> result = new HashMap<>(1);
            result.put("isOverwritePreset", isOverwritePresetFont);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (NoFontLibManagePermissionException e) {
            return ResponseUtil.output(e);
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseErrorWrap(e));
        }
    }

    /**
     * For example, the text [ "{...}", "{...}" ] gives two ImportFontVo in array order. Each array
     * item must decode as a String; any other item fails with ClassCastException in the loop.
     */
    private List<ImportFontVo> parseObjectJson(String conflictFontsJson) {
        List<String> conflictFontJsons = JsonUtil.decodeFromString(conflictFontsJson, List.class);
        List<ImportFontVo> importFontVos = new ArrayList<>(16);
        for (String json : conflictFontJsons) {
            ImportFontVo importFontVo = JsonUtil.decodeFromString(json, ImportFontVo.class);
            importFontVos.add(importFontVo);
        }
        return importFontVos;
    }
}
