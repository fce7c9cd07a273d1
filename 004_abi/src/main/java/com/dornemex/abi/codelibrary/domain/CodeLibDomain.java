/*
 * Manages a code library of uploaded code files grouped into a tree of categories, with import and
 * export of code packages. Each write method wraps its database work in tx.beginRequired and
 * tx.end, calls markRollback on failure, and writes an operation log entry on success. A code's
 * file is copied from the temporary upload area into persistent storage. When a database change is
 * rolled back, a newly copied file is cleared, and an old file is deleted only after tx.end.
 * Outside references to a code go through OutsideRefUpdater instances of type REF_TYPE_CODE, which
 * switch them between id form and full-path form when names change or codes are deleted.
 */
package com.dornemex.abi.codelibrary.domain;

import com.dornemex.abi.codelibrary.dao.CodeLibDao;
import com.dornemex.abi.codelibrary.exception.CodeLibException;
import com.dornemex.abi.codelibrary.exception.ErrorCode;
import com.dornemex.abi.codelibrary.imexport.CodeImportDataCollector;
import com.dornemex.abi.codelibrary.imexport.CodePackageExporter;
import com.dornemex.abi.codelibrary.imexport.CodePackageImporter;
import com.dornemex.abi.codelibrary.imexport.model.CodeData;
import com.dornemex.abi.codelibrary.imexport.model.CodeMeta;
import com.dornemex.abi.codelibrary.imexport.model.CodePackageMeta;
import com.dornemex.abi.codelibrary.imexport.model.ImportItem;
import com.dornemex.abi.codelibrary.imexport.model.ImportType;
import com.dornemex.abi.codelibrary.model.CodeCategoryPO;
import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodeLibOpLogEnum;
import com.dornemex.abi.codelibrary.model.CodePO;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.codelibrary.model.ImportCodeVO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.OutsideRefUpdater;
import com.dornemex.abi.common.ref.OutsideRefUpdaterFactory;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance serves one user context; the executor, transaction manager and lazily built DAO are
 * shared by every method, so calls on one instance run against the same transaction handle.
 */
public class CodeLibDomain {

    /**
     * Reference type key passed to OutsideRefUpdaterFactory, so that only updaters registered for
     * code references are returned.
     */
    public static final String REF_TYPE_CODE = "Code";

    private final UserContext userContext;

    private final IDBExecutor dbExecutor;

    private final ITransactionManagement tx;

    /**
     * Created on first use by getCodeLibDao; methods reach it only through that getter.
     */
    private CodeLibDao codeLibDao;

    public CodeLibDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    /**
     * Builds the DAO over the same dbExecutor the transaction manager governs, so DAO calls join
     * the transaction begun by the caller.
     */
    private CodeLibDao getCodeLibDao() {
        if (codeLibDao == null) {
            codeLibDao = new CodeLibDao(dbExecutor);
        }
        return codeLibDao;
    }

    /**
     * 保存代码
     *
     * @param codeVO
     * @return 返回代码ID
     */
    public String saveCodeInfo(CodeVO codeVO) throws AbstractException, SQLException, IOException {
        // Declared outside the try so the catch block can clear the copied file; it stays null if
        // the failure happens before the persistent file is created.
        IFile persistentFile = null;

        try {
            // Every exit, including the exception path, reaches tx.end in the finally block; the
            // catch marks rollback first so tx.end does not commit a partial insert.
            tx.beginRequired();

            // The category is checked before any id is generated or file copied, so a missing
            // category throws CATEGORY_NOT_EXISTS without leaving a file behind.
            CodeCategoryVO categoryVO = getCodeLibDao().queryCategoryById(codeVO.getCategoryId());
            if (categoryVO == null) {
                throw new CodeLibException(ErrorCode.CATEGORY_NOT_EXISTS);
            }

            /*准备持久化目录*/
            String codeId = dbExecutor.genStringId("T_ABI_CODELIB_INFO");
            // The persistent file is keyed by the freshly generated code id, so the stored file
            // and the database row share the same id.
            FileResourceInfo fileResourceInfo = new FileResourceInfo();
            fileResourceInfo.setFromId(codeId);
            fileResourceInfo.setFromType(ResourceFromType.CODELIBRARY);
            fileResourceInfo.setDisplayName(codeVO.getDisplayName());

            // codeVO.getPath() names a file in the temporary upload area; it is copied into
            // code-library storage rather than moved.
            IFileVisitor uploadedFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, codeVO.getPath());
            persistentFile = FileFactory.newPersistentFile(userContext, fileResourceInfo, PersistentFileType.CODE_LIB);
            FileFactory.copy(uploadedFile, persistentFile, true);

            /*填充code*/
            CodePO codePO = CodePO.fromVO(codeVO);
            codePO.setId(codeId);
            codePO.setCreatorId(userContext.getUserId());
            codePO.setModifierId(userContext.getUserId());
            // The stored path is the persistent file's name, not the upload path the caller
            // supplied.
            codePO.setPath(persistentFile.getName());

            getCodeLibDao().insertCode(codePO);

            /*写操作日志*/
            List<String> params = Arrays.asList(categoryVO.getName(), codeVO.getDisplayName());
            // Log parameters are ordered category name, then code display name, matching the
            // NEW_CODE description.
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW, CodeLibOpLogEnum.NEW_CODE.getOpDesc(), params));

            return codePO.getId();
        } catch (Exception e) {
            // The insert is rolled back, so the file copied above would be orphaned; it is cleared
            // here before the exception is rethrown.
            tx.markRollback();
            FileFactory.clearFile(persistentFile);
            throw e;
        } finally {
            tx.end();
        }

    }

    /**
     * 编辑代码
     *
     * @param codeId      代码id
     * @param displayName 代码名称
     * @param description 代码描述
     * @param path        代码路径
     */
    public void updateCodeInfo(String codeId, String displayName, String description, String path) throws AbstractException,
            SQLException, IOException {
        // These three live outside the try so the finally block can tell whether the update
        // succeeded and which old path to delete.
        CodeVO codeVO = null;
        Exception exception = null;
        IFile persistentFile = null;

        try {
            tx.beginRequired();

            codeVO = getCodeLibDao().queryCodeById(codeId);
            if (codeVO == null) {
                throw new CodeLibException(ErrorCode.CODE_NOT_EXISTS);
            }
            //预置代码非创建用户不可编辑
            String presetUserId = IntegratedHelper.getPresetUserId();
            // A code created by the preset user may only be changed by that same user; for anyone
            // else this throws before any file or row is touched.
            if (presetUserId.equals(codeVO.getCreatorId()) && !presetUserId.equals(userContext.getUserId())) {
                throw new CodeLibException(ErrorCode.OPERATE_PRESET_CODE_NOT_ALLOWED);
            }

            // A new file is copied only when the caller's path differs from the stored one;
            // passing the stored path back keeps the current file untouched.
            if (!StringUtils.equals(path, codeVO.getPath())) {
                /*准备持久化目录*/
                FileResourceInfo fileResourceInfo = new FileResourceInfo();
                fileResourceInfo.setFromId(codeId);
                fileResourceInfo.setFromType(ResourceFromType.CODELIBRARY);
                fileResourceInfo.setDisplayName(displayName);

                IFileVisitor uploadedFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, path);
                persistentFile = FileFactory.newPersistentFile(userContext, fileResourceInfo, PersistentFileType.CODE_LIB);
                FileFactory.copy(uploadedFile, persistentFile, true);
            }

            CodePO codePO = CodePO.fromVO(codeVO);
            codePO.setDisplayName(displayName);
            codePO.setDescription(description);
            // With a new upload, the new persistent name is stored; otherwise path equals the
            // stored path, so the row keeps its file.
            codePO.setPath(persistentFile != null ? persistentFile.getName() : path);
            codePO.setModifierId(userContext.getUserId());

            getCodeLibDao().updateCode(codePO);
            // References embed the display name, so they are rewritten only on a rename; the code
            // is re-read so the path model carries the new name just written.
            if (!StringUtils.equals(displayName, codeVO.getDisplayName())) {
                updateCodeRefToId(getCodeLibDao().queryCodeById(codeId));
            }
        } catch (Exception e) {
            // Recording the exception lets the finally block skip deleting the old file when the
            // update failed.
            exception = e;

            tx.markRollback();
            FileFactory.clearFile(persistentFile);
            throw e;
        } finally {
            tx.end();

            // 持久层事务提交之后再删除旧目录
            if (exception == null && codeVO != null && !StringUtils.equals(path, codeVO.getPath())) {
                IFileUpdater file = FileFactory.newFileUpdater(userContext, PersistentFileType.CODE_LIB, codeVO.getPath());
                file.deleteIgnoreUserId();
            }
        }
    }

    /**
     * 删除代码
     *
     * @param codeId
     */
    public void deleteCodeInfo(String codeId) throws AbstractException, SQLException {
        CodeVO codeVO = null;
        Exception exception = null;

        try {
            tx.beginRequired();

            codeVO = getCodeLibDao().queryCodeById(codeId);
            if (codeVO == null) {
                throw new CodeLibException(ErrorCode.CODE_NOT_EXISTS);
            }
            //预置代码非创建用户不可编辑
            String presetUserId = IntegratedHelper.getPresetUserId();
            if (presetUserId.equals(codeVO.getCreatorId()) && !presetUserId.equals(userContext.getUserId())) {
                throw new CodeLibException(ErrorCode.OPERATE_PRESET_CODE_NOT_ALLOWED);
            }

            // 将引用信息更新为完整路径
            updateCodeRefFullPath(codeVO);

            getCodeLibDao().deleteCode(codeId);

            /*写操作日志*/
            CodeCategoryVO categoryVO = getCodeLibDao().queryCategoryById(codeVO.getCategoryId());
            List<String> params = Arrays.asList(categoryVO.getName(), codeVO.getDisplayName());
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, CodeLibOpLogEnum.DELETE_CODE.getOpDesc(), params));
        } catch (Exception e) {
            exception = e;

            tx.markRollback();
            throw e;
        } finally {
            tx.end();
            // 持久层事务提交之后再删除旧目录
            if (exception == null && codeVO != null) {
                IFileUpdater file = FileFactory.newFileUpdater(userContext, PersistentFileType.CODE_LIB, codeVO.getPath());
                file.deleteIgnoreUserId();
            }
        }
    }

    /**
     * Returns the updaters for every kind of outside reference to codes; the callers below apply
     * each change to all of them.
     */
    public List<OutsideRefUpdater> getAllCodeRefUpdater() {
        return OutsideRefUpdaterFactory.getAllRefUpdater(dbExecutor, REF_TYPE_CODE);
    }

    /**
     * 根据 ID 更新完整路径的引用信息
     *
     * @param categoryVO
     */
    private void updateCodeRefToId(CodeCategoryVO categoryVO) throws AbstractIntegratedException, SQLException {
        // Reloads the category's codes after its rename has been written, so the full path read
        // below already contains the new category name.
        List<CodeVO> codeVOList = getCodeLibDao().loadAllCode(categoryVO.getId());
        if (CollectionUtils.isEmpty(codeVOList)) {
            return;
        }
        // 每一个代码的路径都是相同的
        String fullPath = getCodeLibDao().queryCodeFullPath(codeVOList.get(0).getId());

        List<OutsideRefUpdater> refUpdaters = getAllCodeRefUpdater();
        for (CodeVO codeVO : codeVOList) {
            PathModel pathModel = codeVO.toPathModel(fullPath);
            for (OutsideRefUpdater refUpdater : refUpdaters) {
                // Every code is sent to every updater; for example, 3 codes and 2 updaters make 6
                // calls.
                refUpdater.updateRefToIdByFullPath(codeVO.getId(), JsonUtil.encodeToString(pathModel));
            }
        }
    }

    /**
     * 根据 ID 更新完整路径的引用信息
     *
     * @param codeVO
     */
    private void updateCodeRefToId(CodeVO codeVO) throws AbstractIntegratedException, SQLException {
        // Single-code variant used after a code rename; the full path is queried again after the
        // update so it reflects the current names.
        String codeId = codeVO.getId();
        String fullPath = getCodeLibDao().queryCodeFullPath(codeId);
        PathModel pathModel = codeVO.toPathModel(fullPath);
        List<OutsideRefUpdater> refUpdaters = getAllCodeRefUpdater();
        for (OutsideRefUpdater refUpdater : refUpdaters) {
            refUpdater.updateRefToIdByFullPath(codeId, JsonUtil.encodeToString(pathModel));
        }
    }

    /**
     * 更新完整路径的引用信息为: 完整路径
     *
     * @param codeVO
     */
    private void updateCodeRefFullPath(CodeVO codeVO) throws AbstractIntegratedException, SQLException {
        // Opposite direction to updateCodeRefToId: references keyed by the code id are rewritten
        // to hold the encoded full path.
        String codeId = codeVO.getId();
        String fullPath = getCodeLibDao().queryCodeFullPath(codeId);
        PathModel pathModel = codeVO.toPathModel(fullPath);
        List<OutsideRefUpdater> refUpdaters = getAllCodeRefUpdater();
        for (OutsideRefUpdater refUpdater : refUpdaters) {
            refUpdater.updateFullPathByRefToId(codeId, JsonUtil.encodeToString(pathModel));
        }
    }

    /**
     * 获取代码引用数量
     *
     * @param codeIds 代码ID集合
     * @return key: 代码ID, value: 代码引用数量
     */
    public Map<String, Integer> getCodesRefCount(List<String> codeIds) throws AbstractIntegratedException, SQLException {
        // Returns a map from code id to reference count, built entirely by the DAO.
        return getCodeLibDao().getCodesRefCount(codeIds);
    }

    /**
     * 批量删除代码
     *
     * @param codeIds 代码Id集合
     */
    public void batchDeleteCodeInfos(List<String> codeIds) throws AbstractException, SQLException {
        // As in deleteCodeInfo, these are read by the finally block to decide whether files may be
        // removed.
        Exception exception = null;
        List<CodeVO> codeVOList = null;

        try {
            tx.beginRequired();

            /*根据id集合查询代码信息*/
            codeVOList = getCodeLibDao().queryCodeByIds(codeIds);
            //预置代码非创建用户不可编辑
            String presetUserId = IntegratedHelper.getPresetUserId();
            // Every code is checked before anything changes, so a single preset code owned by
            // another user rejects the whole batch.
            for (CodeVO codeVO : codeVOList) {
                if (presetUserId.equals(codeVO.getCreatorId()) && !presetUserId.equals(userContext.getUserId())) {
                    throw new CodeLibException(ErrorCode.OPERATE_PRESET_CODE_NOT_ALLOWED);
                }
            }

            // 将引用信息更新为完整路径
            for (CodeVO codeVO : codeVOList) {
                // References are converted while the rows still exist, because the full path is
                // read from them.
                updateCodeRefFullPath(codeVO);
            }

            /*批量删除代码*/
            getCodeLibDao().batchDeleteCode(codeIds);

            /*写操作日志*/
            for (CodeVO codeVO : codeVOList) {
                // One category lookup per code, so a batch of n codes makes n queries.
                CodeCategoryVO categoryVO = getCodeLibDao().queryCategoryById(codeVO.getCategoryId());
                List<String> params = Arrays.asList(categoryVO.getName(), codeVO.getDisplayName());
                OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, CodeLibOpLogEnum.DELETE_CODE.getOpDesc(), params));
            }

        } catch (Exception e) {
            exception = e;
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
            // 持久层事务提交之后再删除旧目录
            if (exception == null && CollectionUtils.isNotEmpty(codeVOList)) {
                for (CodeVO codeVO : codeVOList) {
                    IFileUpdater file = FileFactory.newFileUpdater(userContext, PersistentFileType.CODE_LIB, codeVO.getPath());
                    file.deleteIgnoreUserId();
                }
            }
        }
    }

    /**
     * 根据 id 集合查询代码信息
     *
     * @param codeIds
     */
    public List<CodeVO> queryCodeByIds(List<String> codeIds) throws AbstractException, SQLException {
        return getCodeLibDao().queryCodeByIds(codeIds);
    }

    /**
     * 根据代码name查询代码信息
     */
    public CodeVO queryCodeByName(String displayName) throws AbstractIntegratedException, SQLException {
        return getCodeLibDao().queryCodeByName(displayName);
    }

    /**
     * 查询代码完整路径
     *
     * @param codeId 代码Id
     * @return 返回代码完整 路径
     */
    public String queryCodeFullPath(String codeId) throws AbstractIntegratedException, SQLException {
        return getCodeLibDao().queryCodeFullPath(codeId);
    }

    /**
     * 根据代码名称和分类的名称完整路径查找代码
     */
    public CodeVO queryCodeByFullPath(List<String> categoryNames, String displayName) throws AbstractIntegratedException, SQLException {
        return getCodeLibDao().queryCodeByFullPath(categoryNames, displayName);
    }

    /**
     * 新增分类
     *
     * @param categoryVO
     */
    public String saveCategory(CodeCategoryVO categoryVO) throws AbstractException, SQLException {
        try {
            tx.beginRequired();

            CodeCategoryPO categoryPO = new CodeCategoryPO();
            // The id comes from the generator for the category table; the parent id is copied
            // unchecked, and a blank parent makes a top-level category in buildCategoryTree.
            categoryPO.setId(dbExecutor.genStringId("T_ABI_CODELIB_CATEGORY"));
            categoryPO.setName(categoryVO.getName());
            categoryPO.setParentId(categoryVO.getParentId());
            categoryPO.setCreatorId(userContext.getUserId());
            categoryPO.setModifierId(userContext.getUserId());
            getCodeLibDao().insertCategory(categoryPO);

            /*写操作日志*/
            List<String> params = Collections.singletonList(categoryVO.getName());
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW, CodeLibOpLogEnum.NEW_CATEGORY.getOpDesc(), params));

            return categoryPO.getId();
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 修改分类名称
     *
     * @param categoryId
     * @param name
     */
    public void updateCategory(String categoryId, String name) throws AbstractException, SQLException {
        try {
            tx.beginRequired();

            CodeCategoryVO categoryVO = getCodeLibDao().queryCategoryById(categoryId);
            if (categoryVO == null) {
                throw new CodeLibException(ErrorCode.CATEGORY_NOT_EXISTS);
            }
            // The rename is written before references are refreshed, so updateCodeRefToId reads
            // full paths that contain the new name.
            getCodeLibDao().updateCategory(categoryVO.getParentId(), categoryId, name, userContext.getUserId());
            if (!StringUtils.equals(name, categoryVO.getName())) {
                // categoryVO still holds the old name, but updateCodeRefToId only uses its id.
                updateCodeRefToId(categoryVO);
            }

            /*写操作日志*/
            List<String> params = Arrays.asList(categoryVO.getName(), name);
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, CodeLibOpLogEnum.RENAME_CATEGORY.getOpDesc(), params));
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * All order changes share one transaction, so a failure on any category rolls back every order
     * update in the list.
     */
    public void updateCategoryOrders(List<CodeCategoryVO> categories) throws AbstractException, SQLException {
        try {
            tx.beginRequired();

            for (CodeCategoryVO c : categories) {
                getCodeLibDao().updateCategoryOrder(c.getId(), c.getOrderId());
            }
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 删除分类
     *
     * @param categoryId
     */
    public void deleteCategory(String categoryId) throws AbstractException, SQLException {
        try {
            tx.beginRequired();

            CodeCategoryVO categoryVO = getCodeLibDao().queryCategoryById(categoryId);
            if (categoryVO == null) {
                throw new CodeLibException(ErrorCode.CATEGORY_NOT_EXISTS);
            }
            // Only the category row is removed here; code rows and their files are left to the
            // DAO.
            getCodeLibDao().deleteCategory(categoryId);

            /*写操作日志*/
            List<String> params = Collections.singletonList(categoryVO.getName());
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, CodeLibOpLogEnum.DELETE_CATEGORY.getOpDesc(), params));
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 查询所有分类
     *
     * @param carryCodeInfo
     */
    public List<CodeCategoryVO> loadAllCategory(boolean carryCodeInfo, String sortField, String sortOrder)
            throws AbstractException, SQLException {
        // carryCodeInfo and the sort arguments are passed straight to the DAO; null sort fields
        // are what the single-argument overload sends.
        List<CodeCategoryVO> allCategories = getCodeLibDao().loadAllCategory(carryCodeInfo, sortField, sortOrder);
        if (CollectionUtils.isEmpty(allCategories)) {
            return allCategories;
        }
        // Codes from every row are gathered so user names are fetched in one call. The same CodeVO
        // objects stay in the category lists, so the names remain after the tree is built.
        List<CodeVO> codeVOList = new ArrayList<>(16);
        for (CodeCategoryVO allCategory : allCategories) {
            codeVOList.addAll(allCategory.getCodes());
        }
        supplyUserNames(codeVOList); // 拼装创建人，修改人姓名
        return buildCategoryTree(allCategories);
    }

    /**
     * 查询所有分类
     *
     * @param carryCodeInfo
     */
    public List<CodeCategoryVO> loadAllCategory(boolean carryCodeInfo) throws AbstractException, SQLException {
        // Uses the DAO's default ordering by passing null sort field and order.
        return loadAllCategory(carryCodeInfo, null, null);
    }

    /**
     * Rows sharing an id are merged: the first row is kept and later rows only add their codes to
     * it. Insertion order of the LinkedHashMap keeps categories in the order the query returned
     * them.
     */
    private List<CodeCategoryVO> buildCategoryTree(List<CodeCategoryVO> categoryVOS) {
        Map<String, CodeCategoryVO> categoryMap = new LinkedHashMap<>(16);
        for (CodeCategoryVO categoryVO : categoryVOS) {
            CodeCategoryVO categoryInMap = categoryMap.get(categoryVO.getId());
            if (categoryInMap == null) {
                categoryMap.put(categoryVO.getId(), categoryVO);
            } else {
                categoryInMap.getCodes().addAll(categoryVO.getCodes());
            }
        }

        List<CodeCategoryVO> topCategoryVOS = new ArrayList<>(8);
        for (CodeCategoryVO categoryVO : categoryMap.values()) {
            // A blank parent id marks a root; only roots are returned, and children hang below
            // them.
            if (StringUtils.isBlank(categoryVO.getParentId())) {
                topCategoryVOS.add(categoryVO);
            }
            // A category whose parent id is not blank but is missing from the map is neither a
            // root nor anyone's child, so it is absent from the returned tree.
            CodeCategoryVO parentCategory = categoryMap.get(categoryVO.getParentId());
            if (parentCategory != null) {
                parentCategory.getChildren().add(categoryVO);
            }
            // 将预置代码放到最前面, 预置代码按名称排序
            movePresetCodeToTop(categoryVO.getCodes());
        }

        return topCategoryVOS;
    }

    /**
     * The list must be modifiable. Preset-user codes are removed, sorted by display name, and put
     * back at the front, while the other codes keep their relative order. For example, [A(user),
     * Z(preset), B(preset)] becomes [B, Z, A].
     */
    private void movePresetCodeToTop(List<CodeVO> codeList) {
        List<CodeVO> presets = new ArrayList<>(8);
        Iterator<CodeVO> iterator = codeList.iterator();
        while (iterator.hasNext()) {
            CodeVO code = iterator.next();
            if (IntegratedHelper.getPresetUserId().equals(code.getCreatorId())) {
                presets.add(code);
                iterator.remove();
            }
        }
        Collections.sort(presets, new Comparator<CodeVO>() {
            @Override
            public int compare(CodeVO o1, CodeVO o2) {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
        codeList.addAll(0, presets);
    }

    /**
     * 查询分类下所有代码
     *
     * @param categoryId
     */
    public List<CodeVO> loadAllCode(String categoryId) throws AbstractException, SQLException {
        // Unlike loadAllCategory, this returns a flat list for one category, with names filled in
        // and preset codes first.
        List<CodeVO> codeVOList = getCodeLibDao().loadAllCode(categoryId);
        supplyUserNames(codeVOList); // 拼装创建人，修改人姓名
        movePresetCodeToTop(codeVOList);
        return codeVOList;
    }

    // 拼装创建人，修改人姓名
    private void supplyUserNames(List<CodeVO> codeVOList) {
        if (CollectionUtils.isEmpty(codeVOList)) {
            return;
        }
        // Creator and modifier ids are deduplicated so each user is looked up once; for example,
        // 10 codes by 2 users send 2 ids.
        Set<String> userIdSet = new LinkedHashSet<>(codeVOList.size());
        for (CodeVO codeVO : codeVOList) {
            userIdSet.add(codeVO.getCreatorId());
            userIdSet.add(codeVO.getModifierId());
        }
        List<String> userIds = new ArrayList<>(userIdSet);
        Map<String, String> userNameMap = IntegratedHelper.getUserNamesByUserIds(userIds);
        for (CodeVO codeVO : codeVOList) {
            codeVO.setCreatorName(userNameMap.get(codeVO.getCreatorId()));
            codeVO.setModifierName(userNameMap.get(codeVO.getModifierId()));
        }
    }

    /**
     * Reads only the package metadata; nothing is written and no transaction is started.
     */
    public CodePackageMeta getPackageMeta(String filename) throws AbstractException {
        CodePackageImporter importer = new CodePackageImporter(userContext, dbExecutor);
        return importer.readMeta(filename);
    }

    /**
     * 导入代码
     *
     * @param filename    代码包
     * @param importCodes 需要导入的所有代码Id
     * @return 返回因为名称重复而无法导入的代码Id集合
     */
    public List<String> importCode(String filename, List<ImportCodeVO> importCodes) throws AbstractException, SQLException {
        /*用于存放因为名称重复而无法导入的代码Id集合*/
        List<String> conflictingCodeIds = new ArrayList<>(4);
        // The importer is built before the try so the catch block can cancel it.
        CodePackageImporter importer = new CodePackageImporter(userContext, dbExecutor);

        try {
            tx.beginRequired();

            // Metadata is read again inside the transaction, so package codes are matched against
            // this package, not against an earlier read.
            CodePackageMeta packageMeta = importer.readMeta(filename);

            /*收集导入项*/
            List<ImportItem<CodeMeta, CodeData>> importItems = collectImportItems(packageMeta, importCodes, conflictingCodeIds);
            // When every requested code is unknown or conflicting, nothing is imported. The
            // finally block still ends the transaction and the conflict list is returned.
            if (CollectionUtils.isEmpty(importItems)) {
                return conflictingCodeIds;
            }
            // The order is fixed: items must be set before readZip extracts their data, and finish
            // runs only after extraction.
            importer.setImportItems(importItems);
            importer.readZip(filename);
            importer.finish();
        } catch (Exception e) {
            tx.markRollback();
            // The importer is cancelled after the rollback is marked, so its partial work is
            // discarded along with the database changes.
            importer.cancel();
            throw e;
        } finally {
            tx.end();
        }

        return conflictingCodeIds;
    }

    /**
     * 收集待导入项
     *
     * @param packageMeta
     * @param conflictingCodeIds 用于返回名称冲突的 codeMeta id
     * @return 待导入项列表
     * @throws AbstractException
     * @throws SQLException
     */
    private List<ImportItem<CodeMeta, CodeData>> collectImportItems(CodePackageMeta packageMeta, List<ImportCodeVO> importCodes, List<String> conflictingCodeIds)
            throws AbstractException, SQLException {
        /*查询所有分类*/
        List<CodeCategoryVO> allCategories = loadAllCategory(true);
        // The collector is given the full category tree with codes, so it can resolve each package
        // code against existing categories and codes.
        CodeImportDataCollector collector = new CodeImportDataCollector(userContext, dbExecutor);
        collector.setAllCategories(allCategories);

        List<ImportItem<CodeMeta, CodeData>> importItems = new ArrayList<>(importCodes.size());
        for (ImportCodeVO importCode : importCodes) {
            // Ids not present in the package are skipped without being reported as conflicts.
            CodeMeta codeMeta = packageMeta.getCode(importCode.getId());
            if (codeMeta == null) {
                continue;
            }
            /*获取导入类型*/
            ImportType importType = importCode.getImportType() != null ?
                    importCode.getImportType() : ImportType.INITIAL;
            // collect runs for every known code, including those that end up as conflicts.
            CodeData codeData = collector.collect(codeMeta);
            // INITIAL import never replaces an existing code; such codes are reported back
            // instead. Any other import type is queued even when a code already exists.
            if (ImportType.INITIAL == importType && codeData.getExistsCode() != null) {
                conflictingCodeIds.add(codeMeta.getId());
                continue;
            }
            importItems.add(new ImportItem(codeMeta, codeData, importType));
        }

        return importItems;
    }

    public String exportCode(List<String> codeIdList) throws AbstractException, SQLException {
        // Unknown ids are dropped by the query, so the package contains only codes that still
        // exist.
        List<CodeVO> codeVOList = getCodeLibDao().queryCodeByIds(codeIdList);
        //预置代码非创建用户不可导出
        String presetUserId = IntegratedHelper.getPresetUserId();
        for (CodeVO codeVO : codeVOList) {
            if (presetUserId.equals(codeVO.getCreatorId()) && !presetUserId.equals(userContext.getUserId())) {
                throw new CodeLibException(ErrorCode.OPERATE_PRESET_CODE_NOT_ALLOWED);
            }
        }
        // All categories are loaded without their codes, so the package metadata can describe each
        // code's category chain.
        List<CodeCategoryVO> categoryVOList = getCodeLibDao().loadAllCategory(false);

        CodePackageMeta packageMeta = new CodePackageMeta();
        packageMeta.fromVOList(codeVOList, categoryVOList);

        CodePackageExporter exporter = new CodePackageExporter();
        // The exporter writes the archive and returns its file name, which is passed straight back
        // to the caller.
        String zipFile = exporter.writeZip(packageMeta);

        return zipFile;
    }

    /**
     * 预置代码，预置的代码两次导入
     */
    public void presetCode(String filename) throws AbstractException, SQLException {
        // 获取元数据
        CodePackageImporter importer = new CodePackageImporter(userContext, dbExecutor);
        // An empty package returns before any transaction is started.
        CodePackageMeta packageMeta = importer.readMeta(filename);
        if (CollectionUtils.isEmpty(packageMeta.getCodes())) return;

        List<ImportCodeVO> importCodes = new ArrayList<>(packageMeta.getCodes().size());

        // 第一次导入, 类型为 INITIAL, 若有代码名称存在, 则第二次导入
        for (CodeMeta codeMeta : packageMeta.getCodes()) {
            // The first pass imports every package code as INITIAL, so existing codes with the
            // same name come back as conflicts.
            ImportCodeVO importCodeVO = new ImportCodeVO();
            importCodeVO.setId(codeMeta.getId());
            importCodeVO.setImportType(ImportType.INITIAL);
            importCodes.add(importCodeVO);
        }

        // Each importCode call begins and ends its own transaction block, so the first pass has
        // ended before the second begins.
        List<String> conflictIds = importCode(filename, importCodes);
        if (CollectionUtils.isEmpty(conflictIds)) return;

        // 第二次导入, 类型为 OVERWRITE
        importCodes.clear();
        // Only the conflicting ids are imported again, now as OVERWRITE, replacing the existing
        // codes of the same name.
        for (String conflictId : conflictIds) {
            ImportCodeVO importCodeVO = new ImportCodeVO();
            importCodeVO.setId(conflictId);
            importCodeVO.setImportType(ImportType.OVERWRITE);
            importCodes.add(importCodeVO);
        }
        // The second pass cannot report conflicts, because OVERWRITE items are never added to the
        // conflict list in collectImportItems.
        importCode(filename, importCodes);
    }
}
