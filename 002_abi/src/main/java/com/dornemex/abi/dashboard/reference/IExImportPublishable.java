/*
 * Contract for reference handlers whose published content travels through dashboard export and
 * import: export writes into a shared zip stream, and import rebuilds references from the unpacked
 * files.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.model.po.IDashboardExportFilePathGetter;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.ZipOutputStream;

public interface IExImportPublishable {

	/**
	 * Writes one published reference's content into zos, with entry paths obtained from
	 * pathGetter.
	 */
	public void exportPublishedRefContent(String pubTag,String pubCarryDataTag,
			ReferenceMap refreMap, IDashboardExportFilePathGetter pathGetter,
			ZipOutputStream zos)throws IOException, SQLException, ImglibException, AbstractIntegratedException;
	
	/**
	 * Returns the ReferenceMaps created from allFiles for both the new dashboard model and the
	 * published model.
	 */
	public List<ReferenceMap> importPublishedRefContent(String tag,
			DashboardImportModel dsbNewModel,
			DashboardPublishImportModel pubDsbModel, List<IFile> allFiles)throws ImportThemeException, AbstractIntegratedException ;

	/**
	 * Splits this reference's part out of the published import model for the given schema and new
	 * root dashboard id; it declares no checked exceptions.
	 */
	public void separateImportModel(DashboardPublishImportModel pubDsbModel,
			ExportDsbSchemaProperty dsbSchemaProperty, String newRootDsbId);

}
