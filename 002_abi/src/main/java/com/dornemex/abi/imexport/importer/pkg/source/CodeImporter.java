/*
 * Imports one code-library entry referenced from a package and works out the ID that a reference
 * should point to afterwards. importOutSideReference first reuses an ID already mapped in
 * importIds, then tries doImportWithoutTx, and then falls back to a lookup by full path.
 * doImportWithoutTx finds the entry's metadata in the package, collects its data and runs a
 * CodePackageImporter against the extracted temp file. That importer's finish or cancel is
 * deferred to the package's success or error callbacks. The lazily built domain and collector are
 * reused across calls on the same instance.
 */
package com.dornemex.abi.imexport.importer.pkg.source;

import com.dornemex.abi.codelibrary.domain.CodeLibDomain;
import com.dornemex.abi.codelibrary.imexport.CodeImportDataCollector;
import com.dornemex.abi.codelibrary.imexport.CodePackageImporter;
import com.dornemex.abi.codelibrary.imexport.model.CodeData;
import com.dornemex.abi.codelibrary.imexport.model.CodeMeta;
import com.dornemex.abi.codelibrary.imexport.model.ImportContext;
import com.dornemex.abi.codelibrary.imexport.model.ImportItem;
import com.dornemex.abi.codelibrary.imexport.model.ImportType;
import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.resource.QingCode;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CodeImporter {

    private final UserContext     userContext;
    private final IDBExecutor     dbExecutor;
    private final ITransactionManagement      tx;
    /**
     * Built on first use by getCodeLibDomain. Later calls reuse it, so code should always reach it
     * through that getter.
     */
    private CodeLibDomain         codeLibDomain;
    private CodeImportDataCollector     importDataCollector;

    /**
     * Remembers which parameter model instance last loaded categories into the collector, so
     * further references from the same package skip the reload.
     */
    private ImportParamModel  importParamModel;

    public CodeImporter(UserContext userContext, IDBExecutor dbExecutor,ITransactionManagement tx){
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    private CodeLibDomain getCodeLibDomain() {
        if(codeLibDomain == null) {
            codeLibDomain = new CodeLibDomain (userContext, dbExecutor,tx);
        }
        return codeLibDomain;
    }

    private CodeImportDataCollector getCodeImportDataCollector() {
        if(importDataCollector == null) {
            importDataCollector = new CodeImportDataCollector (userContext, dbExecutor);
        }
        return importDataCollector;
    }

    /**
     * 导入代码引用
     * @param importParamModel
     * @param outsideReference
     * @throws AbstractException
     * @throws SQLException
     */
    public void importOutSideReference(Map<String, String> importIds,
                                       ImportParamModel importParamModel, OutsideReference outsideReference)
            throws AbstractException, SQLException{
        String newCodeId = null;
        String oldCodeId = outsideReference.getRefToId();
        // importIds maps package IDs to IDs in the target, so each referenced entry is imported at
        // most once per package.
        if(oldCodeId != null) {
            // 判断该代码库是否已导入过
            // 如果已经导入过, 直接使用新ID即可
            newCodeId = importIds.get(oldCodeId);
            // 如果尚未导入过, 需要检查代码库权限, 然后再导入
            if(newCodeId == null) {
                // A null result, from missing permission or metadata, is still stored. A later get
                // then returns null again and retries the import.
                newCodeId = doImportWithoutTx(importParamModel, outsideReference);
                importIds.put(oldCodeId, newCodeId);
            }
        }

        // 如果没有导入, 还有可能是目标中已经有该位置了
        if(newCodeId == null) {
            // Runs when there is no refToId or the import gave nothing. It falls back to an entry
            // already at the same category path and name in the target.
            CodeVO codeVO = findCodeByFullPath(outsideReference.getRefToFullPath());
            newCodeId = codeVO != null ? codeVO.getId () : null;
        }

        // 如果成功获取到ID, 或者在上面的doImport环节已成功导入, 那么清除掉名字即可
        if(newCodeId != null) {
            // Once resolved by ID the path is no longer needed. When nothing resolves, the path is
            // kept and refToId becomes null.
            outsideReference.setRefToFullPath(null);
        }

        outsideReference.setRefToId(newCodeId);
    }

    /**
     * 做导入，如果代码包直接导入则不可以调用这个方法
     * @param importParamModel
     * @param outsideReference
     * @throws AbstractException
     * @throws SQLException
     */
    public String doImportWithoutTx(ImportParamModel importParamModel, OutsideReference outsideReference)
            throws AbstractException, SQLException{
        if(!IntegratedHelper.checkCodeLibPermission (userContext)) {
            return null;
        }

        String codeId = outsideReference.getRefToId();
        CodeMeta codeMeta = getCodeMeta(importParamModel, codeId);
        if(codeMeta == null) {
            return null;
        }
        // Compared by identity, so a different parameter model instance always reloads all
        // categories into the collector.
        if(this.importParamModel == null || this.importParamModel != importParamModel) {
        	this.importParamModel = importParamModel;
	        List<CodeCategoryVO> allCategories = getCodeLibDomain().loadAllCategory (true);
	        getCodeImportDataCollector().setAllCategories(allCategories);
        }

        CodeData codeData = getCodeImportDataCollector().collect(codeMeta);
        String codePath = importParamModel.getTempFile().get(codeMeta.getExportName());
        CodePackageImporter codePackageImporter = new CodePackageImporter(userContext, dbExecutor);
        ImportContext importContext = codePackageImporter.getImportContext();
        // Registers the extracted temp file under the entry's export path, so the package importer
        // reads the entry from that file.
        importContext.getEntryFileCache().put(codeMeta.getExportPath(), FileFactory.newFileVisitor(TempFileType.UPLOAD, codePath));
        ImportType importType = getImportType(importParamModel, codeData);
        codePackageImporter.setImportItems(Collections.singletonList(new ImportItem(codeMeta, codeData, importType)));
        // handle does the import work now. Committing or undoing it waits for the package's
        // overall result through the callbacks registered below.
        codePackageImporter.handle();
        importParamModel.addSuccessCallback(m -> {
            codePackageImporter.finish();
        });

        importParamModel.addErrorCallback(m -> {
            codePackageImporter.cancel();
        });

        // INITIAL returns the newly created entry's ID. OVERWRITE and IGNORE both return the
        // existing entry's ID, so references point at it either way.
        return ImportType.INITIAL == importType ? codeData.getNewCode().getId() : codeData.getExistsCode().getId();
    }

    public CodeVO findCodeByFullPath(String fullPath)
            throws AbstractIntegratedException, SQLException {
        if(StringUtils.isEmpty(fullPath))
            return null;

        PathModel pathModel = JsonUtil.decodeFromString(fullPath, PathModel.class);
        // fullPath is a JSON-encoded PathModel. A group name such as "A/B" becomes the category
        // chain ["A", "B"] that is searched for the entry name.
        String[] categoryNames = pathModel.getGroupName().split("/");
        return getCodeLibDomain().queryCodeByFullPath(Arrays.asList(categoryNames), pathModel.getName());
    }

    private CodeMeta getCodeMeta(ImportParamModel importParamModel, String codeId) {
        PackageMeta packageMeta = importParamModel.getPackageMeta();
        QingCode code = null;
        // There is no break, so if several resources share the ID, the last match is used. No
        // match returns null.
        if(CollectionUtils.isNotEmpty(packageMeta.getResources().getQingCodes())) {
            for(QingCode c : packageMeta.getResources().getQingCodes()) {
                if(StringUtils.equals(c.getId(), codeId)) {
                    code = c;
                }
            }
        }
        return (CodeMeta) code;
    }

    private ImportType getImportType(ImportParamModel importParamModel, CodeData codeData) {
        if(codeData.getExistsCode() == null) {
            return ImportType.INITIAL;
        }
        // valueOf needs the strategy string to match an enum constant exactly. Only overwrite maps
        // to OVERWRITE, and every other strategy ignores the existing entry.
        ExportThemeVO.StrategyType strategyType = ExportThemeVO.StrategyType.valueOf(importParamModel.getSourceStrategy());
        return ExportThemeVO.StrategyType.overwrite == strategyType ? ImportType.OVERWRITE : ImportType.IGNORE;
    }

}
