/*
 * Serves image library requests: each public handler reads string parameters from a map, decodes
 * any JSON in them, calls an ImageLibraryDomain that the subclass supplies (or a lazily built
 * PictureImExportDomain), and returns a serialized success or error wrap as bytes. The user
 * context, DB executor and transaction manager arrive through setters and must be set before any
 * handler runs, because the handlers read the current user id from userContext and the import
 * domain is built from all three. The zip handlers share one sequence: set the import encryption
 * flag, open the uploaded temp file, wrap it in a ZipInputStream, delegate, then clear the flag
 * and close the stream in finally.
 */
package com.dornemex.abi.imagelibrary;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.imagelibrary.domian.ImageLibraryDomain;
import com.dornemex.abi.imagelibrary.domian.PictureImExportDomain;
import com.dornemex.abi.imagelibrary.imexport.model.ConflictStrategyEnum;
import com.dornemex.abi.imagelibrary.imexport.model.ImportImageVO;
import com.dornemex.abi.imagelibrary.imexport.model.ImportImageVOList;
import com.dornemex.abi.imagelibrary.imexport.model.ImportResult;
import com.dornemex.abi.imagelibrary.imexport.model.Picture;
import com.dornemex.abi.imagelibrary.model.CategoryOwnerEnum;
import com.dornemex.abi.imagelibrary.model.CategoryTypeEnum;
import com.dornemex.abi.imagelibrary.model.GalleryUploadBuffer;
import com.dornemex.abi.imagelibrary.model.ImageCategory;
import com.dornemex.abi.imagelibrary.model.ImageCategoryList;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.response.ResponseErrorWrap;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

/**
 * <h1>图片库服务请求处理抽象类</h1>
 */
public abstract class AbstractImageLibraryService implements IUserContextable, IDBAccessable {

    /**
     * Request parameter key for an image's file name, shared by loadImage,
     * getImageModelByImageFileName, checkImageExist and subclasses.
     */
    protected static final String IMAGE_FILE_NAME = "imageFileName";
    private static final String CATEGORY_ID = "categoryId";
    /**
     * Used as a request key in importSelectedImages and conflictHanding, and as a response key in
     * the parse and import results, so the same name carries the uploaded zip's file name out and
     * back in.
     */
    private static final String CACHE_FILENAME = "cacheFileName";
    /**
     * Injected by setUserContext and read by most handlers for the current user id; a handler that
     * runs before injection fails on the first getUserId call.
     */
    protected UserContext userContext;
    /**
     * Injected transaction manager, handed to PictureImExportDomain when that domain is first
     * built.
     */
    protected ITransactionManagement tx;
    protected IDBExecutor dbExecutor;
    protected ImageLibraryDomain imageLibraryDomain;
    /**
     * Built lazily by getPictureImExportDomain and then reused for the life of this service
     * instance.
     */
    private PictureImExportDomain pictureImExportDomain;
    
    private static final String PARAM_KEY_APP_ID = "appId";
    private static final String PARAM_KEY_MODEL = "model";
    private static final String PARAM_KEY_IMAGES = "images";
    
    @Override
    public void setUserContext(UserContext userContext) {
        // Must run before the first handler call, since getPictureImExportDomain captures this
        // value when it first builds the domain.
        this.userContext = userContext;
    }
    
    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        // Like the other setters, only affects the import domain if called before that domain is
        // first built; later calls do not reach an already cached instance.
        this.tx = tx;
    }
    
    /**
     * 获取domain，需要在子类中实现以完成相应初始化
     * @return domain
     */
    protected abstract ImageLibraryDomain getImageLibraryDomain();

    private PictureImExportDomain getPictureImExportDomain() {
        // The first call builds the domain from the current userContext, tx and dbExecutor and
        // caches it, so setters called afterwards do not change the cached domain.
        if (pictureImExportDomain == null) {
            pictureImExportDomain = new PictureImExportDomain(userContext, tx, dbExecutor);
        }
        return pictureImExportDomain;
    }
    
    /**
     * 校验是否有权限
     */
    public byte[] checkPublicPermission(Map<String, String> params) {
        try {
            // The permission flag is sent back as the success payload; a failure becomes a
            // serialized error response instead of a thrown exception.
            boolean hasPermission = getImageLibraryDomain().checkPublicPermission();
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(hasPermission);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 获取所有分类 <br/>
     *     params: categoryOwner<br/><br/>
     * 
     * returns {@link ImageCategory}<br/>
     *     - String id 产品类型id<br/>
     *     - String name 产品类型名称<br/>
     *     - CategoryTypeEnum categoryType 产品分类类型：VECTOR/BITMAP<br/><br/>
     * 
     * @param params 请求参数
     * @return 产品类型列表 {@link ImageCategory}
     */
    public byte[] getAllCategory(Map<String, String> params) {
        String userId = userContext.getUserId();
        try {
            // categoryOwner is mapped to CategoryOwnerEnum inside the try, so a value the enum
            // rejects becomes an error response.
            String categoryOwner = params.get("categoryOwner");
            CategoryOwnerEnum owner = CategoryOwnerEnum.fromValue(categoryOwner);
            List<ImageCategory> categories = getImageLibraryDomain().getAllCategory(userId, owner);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(categories);
            // Serialized with IMAGE_CATEGORY_PARSER so each category's type goes out as its
            // getType() string rather than Gson's default enum form.
            return ResponseUtil.output(IMAGE_CATEGORY_PARSER, wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * Custom parser shared by getAllCategory for output and saveOrUpdateCategory for input, so
     * CategoryTypeEnum is written and read in the same string form in both directions.
     */
    private static final JsonUtil.CustomJsonParser IMAGE_CATEGORY_PARSER;
    static {
        IMAGE_CATEGORY_PARSER = new JsonUtil.CustomJsonParser();
        IMAGE_CATEGORY_PARSER.addCustomTypeAdapter(CategoryTypeEnum.class, new TypeAdapter<CategoryTypeEnum>() {

            @Override
            public void write(JsonWriter out, CategoryTypeEnum value) throws IOException {
                // A null category type is written as JSON null; any other value is written as the
                // string from getType().
                out.value(value == null ? null : value.getType());
            }

            @Override
            public CategoryTypeEnum read(JsonReader in) throws IOException {
                // nextString needs a string or number token, so a category type sent as a JSON
                // null fails to decode here; the string is then resolved through getByType.
                String value = in.nextString();
                return CategoryTypeEnum.getByType(value);
            }
        });
    }

    /**
     * 新增或更新产品分类 <br/>
     *     params: model<br/><br/>
     * 
     * @param params 请求参数
     * @return 产品分类的ID
     */
    public byte[] saveOrUpdateCategory(Map<String, String> params) {
        String modelJson = params.get(PARAM_KEY_MODEL);
        // Decoded with the custom parser so the category type string maps back to
        // CategoryTypeEnum; decoding sits outside the try, so malformed JSON throws out of this
        // method instead of becoming an error response.
        ImageCategory category = JsonUtil.decodeFromString(IMAGE_CATEGORY_PARSER, 
                modelJson, ImageCategory.class);
        String userId = userContext.getUserId();
        try {
            // The domain returns the id of the category it saved, and that id is the success
            // payload.
            String fId = getImageLibraryDomain().saveOrUpdateCategory(userId, category);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(fId);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存类型分类排序 <br/>
     *     params: categories, categoryType<br/><br/>
     * 
     * @param params 请求参数
     * @return 操作结果
     */
    public byte[] saveOrderCategory(Map<String, String> params) {
        // The categories parameter must be a JSON object that ImageCategoryList maps, and the list
        // is read from it; decoding happens before the try, so bad input is thrown rather than
        // wrapped.
        List<ImageCategory> categories = JsonUtil.decodeFromString(
                params.get("categories"), ImageCategoryList.class).getImageCategories();
        String categoryType = params.get("categoryType");
        try {
            // The type string is resolved inside the try, so a lookup failure becomes an error
            // response; the domain's return value is sent back unchanged.
            CategoryTypeEnum type = CategoryTypeEnum.getByType(categoryType);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getImageLibraryDomain().saveOrderCategory(categories, type));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 删除分类 <br/>
     *     params: categoryId, categoryName, categoryType<br/><br/>
     * 
     * @param params 请求参数
     * @return 操作结果
     */
    public byte[] deleteCategory(Map<String, String> params) {
        String categoryId = params.get(CATEGORY_ID);
        String categoryName = params.get("categoryName");
        String categoryType = params.get("categoryType");
        try {
            // Id, name and resolved type are all passed to the domain; success always answers
            // Boolean.TRUE.
            CategoryTypeEnum type = CategoryTypeEnum.getByType(categoryType);
            getImageLibraryDomain().deleteCategory(categoryId, categoryName, type);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 获取分类下的缩略图列表 <br/>
     *     params: categoryId, isPreset<br/><br/>
     * 
     * returns List&lt;ImageModel&gt;<br/><br/>
     * class ImageModel {<br/>
     *     - String id : 图片id<br/>
     *     - String imageName : 图片名称<br/>
     *     - String imageFileName : 图片文件（多媒体引擎中）名称<br/>
     *     - String categoryId : 所属分类<br/>
     *     - ContentTypeEnum contentType : 内容类型（SVG/SVGZ/PNG/JPG）<br/>
     *     - Long size : 图片大小<br/>
     *     - Boolean isPublic : true 为预置 false 为非预置<br/>
     *     - String thumbnailFileName<br/>
     * }<br/><br/>
     * 
     * @param params 请求参数
     * @return 分类下的缩略图列表 {@link ImageModel}
     */
    public byte[] getAllImageOfCategory(Map<String, String> params) {
        try {
            String categoryId = params.get(CATEGORY_ID);
            // Only the exact lowercase string "true" selects preset images; null, "TRUE" or any
            // other value gives false.
            boolean isPreset = "true".equals(params.get("isPreset"));
            List<ImageModel> images = getImageLibraryDomain().getAllImageOfCategory(categoryId, isPreset);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(images);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 保存图像信息 <br/>
     *     params: model, categoryType<br/><br/>
     * 
     * @param params 请求参数
     * @return 保存的图像信息.
     */
    public byte[] saveImageInfo(Map<String, String> params) {
        // Decoded outside the try, so malformed model JSON throws instead of producing an error
        // response.
        ImageModel imageModel = JsonUtil.decodeFromString(params.get(PARAM_KEY_MODEL), ImageModel.class);
        String categoryType = params.get("categoryType");
        String userId = userContext.getUserId();
        // A fresh random UUID becomes the thumbnail file name on every save, so saving the same
        // model twice gives two different thumbnail names.
        String thumbnailFileName = UUID.randomUUID().toString();
        imageModel.setThumbnailFileName(thumbnailFileName);
        // The user id comes from the context and replaces whatever the client sent in the model.
        imageModel.setUserId(userId);
        try {
            CategoryTypeEnum type = CategoryTypeEnum.getByType(categoryType);
            getImageLibraryDomain().saveImageInfo(imageModel, type);
            // Responds with the model object itself, now carrying the generated thumbnail name and
            // the user id.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(imageModel);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 重命名图片 <br/>
     *     params: imageName, imageModel<br/><br/>
     * 
     * @param params 请求参数
     * @return 操作结果
     */
    public byte[] renameImage(Map<String, String> params) {
        String newImageName = params.get("imageName");
        // This handler reads the model from the imageModel key, not the model key used by the
        // other image handlers; it is decoded outside the try.
        ImageModel imageModel = JsonUtil.decodeFromString(params.get("imageModel"), ImageModel.class);
        try {
            getImageLibraryDomain().renameImage(newImageName, imageModel);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 图片移动 <br/>
     *     params: model, groupId<br/><br/>
     * 
     * @param params 请求参数
     * @return 操作结果
     */
    public byte[] moveImage(Map<String, String> params) {
        ImageModel imageModel = JsonUtil.decodeFromString(
                params.get(PARAM_KEY_MODEL), ImageModel.class);
        // groupId is passed to the domain as the target of the move with no local check, so a null
        // value reaches the domain as is.
        String groupId = params.get("groupId");
        try {
            getImageLibraryDomain().moveImage(imageModel, groupId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 删除图片 <br/>
     *     params: model<br/><br/>
     * 
     * @param params 请求参数
     * @return 操作结果
     */
    public byte[] deleteImage(Map<String, String> params) {
        ImageModel imageModel = JsonUtil.decodeFromString(
                params.get(PARAM_KEY_MODEL), ImageModel.class);
        // The context user id overrides any user id in the decoded model before deletion.
        imageModel.setUserId(userContext.getUserId());
        try {
            getImageLibraryDomain().deleteImage(imageModel);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 根据关键字查询图片<br/>
     *     params: keyword, categoryOwner, filterType
     * returns List&lt;ImageModel&gt;<br/><br/>
     * class ImageModel {<br/>
     *     - String id : 图片id<br/>
     *     - String imageName : 图片名称<br/>
     *     - String imageFileName : 图片文件（多媒体引擎中）名称<br/>
     *     - String categoryId : 所属分类<br/>
     *     - ContentTypeEnum contentType : 内容类型（SVG/SVGZ/PNG/JPG）<br/>
     *     - Double size : 图片大小<br/>
     *     - Boolean isPublic : true 为预置 false 为非预置<br/>
     * }<br/><br/>
     *
     * @param params 请求参数
     * @return 符合条件的图像列表 {@link ImageModel}
     */
    public byte[] searchImages(Map<String, String> params) {
        String keyword = params.get("keyword");
        String categoryOwner = params.get("categoryOwner");
        String filterType = params.get("filterType");
        String userId = userContext.getUserId();
        try {
            // The owner lookup is inside the try, so an unknown categoryOwner becomes an error
            // response; keyword and filterType go to the domain unchanged.
            CategoryOwnerEnum owner = CategoryOwnerEnum.fromValue(categoryOwner);
            List<ImageModel> images = getImageLibraryDomain().searchImages(keyword, owner, userId,
                    filterType);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(images);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据文件名从多媒体引擎中加载图片 <br/>
     *     params: imageFileName<br/><br/>
     * 
     * @param params 请求参数
     * @return 图片的字节流
     */
    public byte[] loadImage(Map<String, String> params) {
        String fileName = params.get(IMAGE_FILE_NAME);
        try {
            // On success the raw image bytes are returned without a success wrap, while a failure
            // returns a serialized error, so callers receive two payload shapes from this handler.
            return getImageLibraryDomain().loadImage(fileName);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 返回所选图片的文件名列表 <br/>
     *     params: imageIds<br/><br/>
     * 
     * @param params 请求参数
     * @return 图片的文件名列表
     */
    public byte[] exportSelectedImages(Map<String, String> params) {
        try {
            String imagesJson = params.get("imageIds");
            // Decoded as a raw List, so the element types are whatever JsonUtil produces for the
            // array items; they are treated as image ids.
            List<String> imageIds = JsonUtil.decodeFromString(imagesJson, List.class);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getImageLibraryDomain().exportSelectedImages(imageIds));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 校验是否有权限
     */
    public byte[] checkPermission(Map<String, String> params) {
        try {
            boolean hasPermission = getImageLibraryDomain().checkPermission();
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(hasPermission);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取所有分类和图片
     * <br/>
     *     params: categoryOwner<br/><br/>
     * 
     * returns {@link List ImageCategory}<br/>
     * returns List&lt;ImageModel&gt;<br/><br/>
     *     - String id 产品类型id<br/>
     *     - String name 产品类型名称<br/>
     *     - CategoryTypeEnum categoryType 产品分类类型：VECTOR/BITMAP<br/><br/>
     * class ImageModel {<br/>
     *     - String id : 图片id<br/>
     *     - String imageName : 图片名称<br/>
     *     - String imageFileName : 图片文件（多媒体引擎中）名称<br/>
     *     - String categoryId : 所属分类<br/>
     *     - ContentTypeEnum contentType : 内容类型（SVG/SVGZ/PNG/JPG）<br/>
     *     - Double size : 图片大小<br/>
     *     - Boolean isPublic : true 为预置 false 为非预置<br/>
     * }<br/><br/>
     * 
     * @param params 请求参数
     * @return 所有分类和图片，包含categories : List&lt;ImageCategory&gt;，
     * images : List&lt;ImageModel&gt;
     */
    public byte[] getAllCategoryAndImage(Map<String, String> params) {
        String userId = userContext.getUserId();
        try {
            String categoryOwner = params.get("categoryOwner");
            // The same owner value feeds both the category query and the image query, so both
            // lists are taken for the same owner and user.
            CategoryOwnerEnum owner = CategoryOwnerEnum.fromValue(categoryOwner);
            List<ImageCategory> categories = getImageLibraryDomain().getAllCategory(userId, owner);
            List<ImageModel> images = getImageLibraryDomain().getAllImage(owner, userId);
            // The response is one map with two keys, categories and images, holding the two query
            // results.
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("categories", categories);
            resultMap.put("images", images);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(resultMap);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    public byte[] getAllImage(Map<String, String> params) {
        String userId = userContext.getUserId();
        try {
            // Unlike getAllCategoryAndImage, this asks the domain for images by user id alone,
            // with no owner filter.
            List<ImageModel> images = getImageLibraryDomain().getAllImage(userId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(images);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    public byte[] getImageModelByImageFileName(Map<String, String> params) {
        String imageFileName = params.get(IMAGE_FILE_NAME);
        try {
            // The domain lookup result for the file name is wrapped as is; a null result becomes a
            // success response with a null payload.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getImageLibraryDomain().getImageModelByImageFileName(imageFileName));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 校验图片是否存在 <br/>
     *     params: imageFileName<br/><br/>
     * 
     * @param params 请求参数
     * @return 图片是否存在
     */
    public byte[] checkImageExist(Map<String, String> params) {
        try {
            String imageFileName = params.get(IMAGE_FILE_NAME);
            // Existence is answered as a boolean payload; failures become error responses.
            boolean exists = getImageLibraryDomain().checkImageExist(imageFileName);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exists);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 解析上传的ZIP文件为图库列表（含缩略图） <br/>
     *     params: fileName<br/><br/>
     * 
     * @param params 请求参数
     * @return 解析后的图库数据列表及缓存文件名
     */
    public byte[] parseFileToImages(Map<String, String> params) {
        String fileName = params.get("fileName");
        ZipInputStream zis = null;
        try {
            // The import encryption flag is set before the stream is opened, so stream creation
            // and the domain's reading both run in import mode; finally clears it on every path.
            EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.IMPORT);
            // Opens the uploaded temp file named by the client; if that fails, zis stays null and
            // the finally block still runs.
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
            InputStream in = zipFile.getInputStream();
            zis = EncryptedStreamUtil.createZipInputStream(in);
            Map<String, Object> resultMap = new HashMap<String ,Object>();
            // The picture list and its thumbnails are built from the open zip stream; the file
            // name is passed too, and it is also echoed below.
            List<Picture> pictures = getPictureImExportDomain().parseFileToImagesWithThumbnails(zis, fileName);
            resultMap.put("pictures", pictures);
            // Echoes the upload file name under cacheFileName, the key that importSelectedImages
            // and conflictHanding read to reopen the same zip.
            resultMap.put(CACHE_FILENAME, fileName);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(resultMap);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } catch (Throwable e) { // CHECKSTYLE:OFF
            return ResponseUtil.output(new ResponseErrorWrap(e)); // CHECKSTYLE:ON
        } finally {
            EncryptedStreamUtil.clearEncryptedFlag();
            // Closing runs after the flag is cleared and on every path, including failures before
            // zis was assigned.
            CloseUtil.close(zis);
        }
    }

    /**
     * 导入选中的图片到当前用户的图库分类下<br/>
     *     params:          images, cacheFileName
     */
    public byte[] importSelectedImages(Map<String, String> params) {
        String fileName = params.get(CACHE_FILENAME);
        // The images parameter must decode to ImportImageVOList; this happens outside the try, so
        // a decoding failure throws instead of being wrapped.
        ImportImageVOList imageVOLists = JsonUtil.decodeFromString(params.get(PARAM_KEY_IMAGES), ImportImageVOList.class);
        List<ImportImageVO> importImages = imageVOLists.getImages();
        ZipInputStream zis = null;
        try {
            EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.IMPORT);
            // Reopens the upload named by cacheFileName, so that file must still be in the upload
            // temp area from the parse step.
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
            InputStream in = zipFile.getInputStream();
            zis = EncryptedStreamUtil.createZipInputStream(in);
            Map<String, Object> resultMap = new HashMap<String ,Object>();
            // The chosen images and the reopened zip stream go to the domain, which returns the
            // ImportResult sent back with the file name.
            ImportResult importResult = getImageLibraryDomain().importSelectedImages(importImages, zis);
            resultMap.put("importResult", importResult);
            resultMap.put(CACHE_FILENAME, fileName);
            return ResponseUtil.output(new ResponseSuccessWrap(resultMap));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } catch (Throwable e) { // CHECKSTYLE:OFF
            return ResponseUtil.output(new ResponseErrorWrap(e)); // CHECKSTYLE:ON
        } finally {
            EncryptedStreamUtil.clearEncryptedFlag();
            CloseUtil.close(zis);
        }
    }

    /**
     * 处理导入冲突后导入选中的图片到当前用户的图库分类下<br/>
     *     params: images, cacheFileName
     */
    public byte[] conflictHanding(Map<String, String> params) {
        String fileName = params.get(CACHE_FILENAME);
        // Same input contract as importSelectedImages: a JSON images list, decoded before the try.
        ImportImageVOList imageVOLists = JsonUtil.decodeFromString(params.get(PARAM_KEY_IMAGES), ImportImageVOList.class);
        List<ImportImageVO> importImages = imageVOLists.getImages();
        ZipInputStream zis = null;
        try {
            EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.IMPORT);
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
            InputStream in = zipFile.getInputStream();
            zis = EncryptedStreamUtil.createZipInputStream(in);
            // The domain's conflict handling result is sent back directly, without the file name
            // that importSelectedImages adds.
            return ResponseUtil.output(new ResponseSuccessWrap(getImageLibraryDomain().conflictHanding(importImages, zis)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } catch (Throwable e) { // CHECKSTYLE:OFF
            return ResponseUtil.output(new ResponseErrorWrap(e)); // CHECKSTYLE:ON
        } finally {
            EncryptedStreamUtil.clearEncryptedFlag();
            CloseUtil.close(zis);
        }
    }
    
    /**
     * 导入所有图库数据到用户的图库下 <br/>
     *     params: fileName
     * @param params 请求参数
     * @return 操作结果ImportResult
     */
    public byte[] importGalleryImages(Map<String, String> params) {
        String fileName = params.get("fileName");

        String appId = params.get(PARAM_KEY_APP_ID);
        // parseBoolean gives false for null and ignores case, so only "true" in any case yields
        // true.
        Boolean isPublic = Boolean.parseBoolean(params.get("isPublic"));
        ZipInputStream zis = null;
        try {
            EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.IMPORT);
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
            InputStream in = zipFile.getInputStream();
            zis = EncryptedStreamUtil.createZipInputStream(in);
            Map<String, Object> resultMap = new HashMap<String ,Object>();
            // Parses the pictures from the stream itself, with no thumbnails, unlike
            // parseFileToImages.
            List<Picture> pictures = getPictureImExportDomain().parseFileToImages(zis);
            // The parsed pictures and the same ZipInputStream are both handed to importAllImages;
            // no new stream is opened between the two calls.
            ImportResult importResult = getImageLibraryDomain().importAllImages(pictures, zis);
            resultMap.put("importResult", importResult);
            resultMap.put(CACHE_FILENAME, fileName);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(resultMap);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } catch (Throwable e) { // CHECKSTYLE:OFF
            return ResponseUtil.output(new ResponseErrorWrap(e)); // CHECKSTYLE:ON
        } finally {
            EncryptedStreamUtil.clearEncryptedFlag();
            CloseUtil.close(zis);
        }
    }

    public byte[] uploadGalleryTmpFile(Map<String, String> params) {
        String galleryTmpFile = params.get("tmpFile");
        try {
            // The domain stores the temp file content and returns the name of the uploaded file,
            // which is the success payload.
            String uploadFileName = getImageLibraryDomain().uploadGalleryTmpFile(galleryTmpFile);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(uploadFileName);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 将分片上传的缓冲拼接为完整的临时文件
     */
    public byte[] splitJointGalleryTmpFile(Map<String, String> params) {
        String uploadBuffer = params.get("uploadBuffer");
        try {
            // The uploadBuffer parameter is a JSON array decoded into typed GalleryUploadBuffer
            // items; decoding is inside the try, so bad JSON becomes an error response.
            List<GalleryUploadBuffer> galleryUploadBuffers = JsonUtil
                    .decodeFromStringToList(uploadBuffer, GalleryUploadBuffer.class);
            // The domain joins the buffers into one temp file and returns its name, which is sent
            // back as the payload.
            String uploadFileName = getImageLibraryDomain().splitJointGalleryTmpFile(galleryUploadBuffers);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(uploadFileName);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] importAISelectGalleryImages(Map<String, String> params) {
        String fileName = params.get("fileName");
        String appId = params.get(PARAM_KEY_APP_ID);
        ZipInputStream zis = null;
        try {
            EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.IMPORT);
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
            InputStream in = zipFile.getInputStream();
            zis = EncryptedStreamUtil.createZipInputStream(in);
            // The conflict strategy is fixed to IGNORE and the appId is passed through; the domain
            // returns a single image file name as the result.
            String imageFileName = getPictureImExportDomain().doImportAISelectGalleryImages(zis, ConflictStrategyEnum.IGNORE.value(), appId);
            return ResponseUtil.output(new ResponseSuccessWrap(imageFileName));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } catch (Throwable e) { // CHECKSTYLE:OFF
            return ResponseUtil.output(new ResponseErrorWrap(e)); // CHECKSTYLE:ON
        } finally {
            EncryptedStreamUtil.clearEncryptedFlag();
            CloseUtil.close(zis);
        }
    }

    public byte[] getGalleryUrl(Map<String, String> params) {
        // Reads no parameters and has no try block; it returns the configured gallery API server
        // URL as the success payload.
        return ResponseUtil.output(new ResponseSuccessWrap(SystemPropertyUtil.getString(SystemProperties.GALLERY_API_SERVER_URL)));
    }
}
