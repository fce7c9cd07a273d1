/*
 * Contract for reference handlers whose design-time content is exported into a zip stream and
 * imported back from unpacked files into a dashboard import model.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.ZipOutputStream;

public interface IExImportable {

	/**
	 * Writes one reference's content under parentPath into zos; shouldFilterRef lets the caller
	 * ask for references to be filtered out.
	 */
	public void exportRefContent(String tag, String parentPath,boolean shouldFilterRef, ReferenceMap refMap,
			ZipOutputStream zos) throws IOException, AbstractIntegratedException, SQLException, ImglibException;
	
	/**
	 * Reads this reference type's content from allFiles into importModel for the given tag.
	 */
	public void importRefContent(String tag, DashboardImportModel importModel,
			List<IFile> allFiles) throws PersistentModelParseException,
			PersistentModelTooModernException, AbstractIntegratedException,
			SQLException, ImglibException, IOException;

	/**
	 * Splits this reference's part out of importModel for the given schema and new root dashboard
	 * id.
	 */
	public void separateImportModel(DashboardImportModel importModel,
			ExportDsbSchemaProperty dsbSchemaProperty, String newRootDsbId);

}
