/*
 * Imports and exports analysis schemas. Import finds a free name, records outside references
 * without their target IDs, and then inserts the schema and its relation row. Export loads every
 * schema for a biz tag and user, fills in missing reference paths from map records, and writes
 * each schema into a zip. The DAOs are built lazily from dbExecutor, so setDBExecutor must run
 * before the first DAO use. A DAO that is already built keeps the executor it was given.
 */
package com.dornemex.abi.manage.imexport.domain;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportSchemaProperty;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.util.NameUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SchemaImExportDomain {

	private IDBExecutor dbExecutor;
	protected ITransactionManagement tx;
	private SchemaManageDao schemaDao;
	private MapManageDao mapManageDao;

	/**
	 * The executor is captured only on the first call. Later calls to setDBExecutor do not reach
	 * this DAO.
	 */
	private SchemaManageDao getSchemaDao() {
		if (schemaDao == null)
			schemaDao = new SchemaManageDao(dbExecutor);
		return schemaDao;
	}
	public void setDBExecutor(IDBExecutor dbExecutor){
		this.dbExecutor = dbExecutor;
	}
	public void setTx(ITransactionManagement tx){
		this.tx = tx;
	}
	private MapManageDao getMapManageDao() {
		if (mapManageDao == null) {
			mapManageDao = new MapManageDao();
			mapManageDao.setDBExecutor(dbExecutor);
		}
		return mapManageDao;
	}



	/**
	 * The schema type is set to 1 before the name check, so the collision test uses that type. The
	 * ID is generated first because the reference rows saved below are keyed by it.
	 */
	public String importSchema(SchemaBO bo, List<Map<String, String>> outSideRefMap, byte[] content) throws AbstractIntegratedException, SQLException {
		int source = bo.getSource();
		String schemaName = bo.getSchemaName();
		String userId = bo.getUserId();
		String bizTag = bo.getBizTag();

		// 导入后还是个人文件
		bo.setSchemaType(1);

		// 先生成fid
		String fId = dbExecutor.genStringId("T_ABI_SASchema");
		bo.setfId(fId);

		// Repeats until the name is free. A numeric suffix is incremented, so "sales" becomes
		// "sales_1" and then "sales_2". A non-numeric suffix is replaced, so "sales_east" becomes
		// "sales_1". An underscore at index 0 counts as no suffix, so "_x" becomes "_x_1".
		while (getSchemaDao().isNameExist(schemaName, bizTag, source, bo.getSchemaType())) {
			if (schemaName.lastIndexOf("_") > 0) {
				String indexStr = schemaName.substring(schemaName.lastIndexOf("_") + 1, schemaName.length());
				schemaName = schemaName.substring(0, schemaName.lastIndexOf("_"));
				try {
					Integer index = Integer.parseInt(indexStr);
					index++;
					schemaName = schemaName + "_" + index;
				} catch (NumberFormatException e) {
					schemaName = schemaName + "_1";
				}
			} else{
				schemaName = schemaName + "_1";
			}

			bo.setSchemaName(schemaName);
		}

		// Only the reference relations are stored. refToId is both skipped in conversion and set
		// to null, so imported references keep just their type and full path. They are saved
		// before the schema row itself.
		if (outSideRefMap!=null && outSideRefMap.size()>0) {

			// 引用不导入,只导入引用关系
			List<OutsideReference> outSideRefList = ImportUtil.createOutSideRef(outSideRefMap, false);
			for (int i = 0; i < outSideRefList.size(); i++) {
				OutsideReference outSideRef = outSideRefList.get(i);
				// 先置空引用
				outSideRef.setRefToId(null);
				getSchemaDao().saveSchemaRef(outSideRef, fId);
			}
		}
		getSchemaDao().insertSchema(bo, content);
		// 插入关系表
		getSchemaDao().insertSchemaRelation(bo);
		return fId;
	}

	/**
	 * Writes nothing when the user has no schemas under the biz tag.
	 */
	public void exportSchema(String userId,String bizTag, String parentFolder, ZipOutputStream zipOutputStream ) throws AbstractIntegratedException, IOException, SQLException{
		
		ArrayList<SchemaBO> schemaList =  getSchemaDao().getSchemaByBiztag(bizTag, userId);
		if(schemaList.size()==0){
			return;
		}
		for(int i = 0; i <schemaList.size();i++){
			SchemaBO schemaBO = schemaList.get(i);
			byte[] schemaContent =  getSchemaDao().loadSchemaContent(schemaBO.getfId());
			
			List<OutsideReference> outSideRefList=null;

			// 导出引用列表
			if (schemaBO.getSource() == 1) {
				outSideRefList = getSchemaDao().loadSchemaRef(schemaBO.getfId());
				for (int j = 0; j < outSideRefList.size(); j++){
					OutsideReference outSideRef = outSideRefList.get(j);
					// A missing path is rebuilt as namespace persistence string, group name and
					// map name joined with "/". For example, namespace "N", group "G" and map "M"
					// give "N/G/M".
					if(outSideRef.getRefToFullPath()==null){ //没有refPath时按引用的图选ID补全路径
						String mapId = outSideRef.getRefToId();
						MapVO mapVO = getMapManageDao().getMapPath(mapId);
						String mapNameSpace = NameSpace.getNameSpace(mapVO.getNameSpace()).toPersistance();
						String mapPath = mapNameSpace+"/"+mapVO.getMapGroupName()+"/"+mapVO.getMapName();
						outSideRef.setRefToFullPath(mapPath);
					}
				}
			}
			//写文件
			exportDataToZipOutputStream(schemaBO, schemaContent,outSideRefList,parentFolder , zipOutputStream);
		}
	}

	/**
	 * Source 0 goes under the "analysis" folder and source 1 under "square". Entry names are
	 * joined with File.separator, so the separator depends on the platform that exports.
	 */
	private static void exportDataToZipOutputStream(SchemaBO schemaBO, byte[] schemaContent, List<OutsideReference> outSideRef, String parentFolder,
			ZipOutputStream zipOutputStream) throws IOException, AbstractIntegratedException, SQLException {
		String folderName = null;
		if (schemaBO.getSource() == 0) {
			folderName = parentFolder+File.separator+"analysis";
		} else if (schemaBO.getSource() == 1) {
			folderName = parentFolder+File.separator+"square";
		}

		String schemaName = schemaBO.getSchemaName();

		// Accepted names are used directly as the folder and file names. Any other name is
		// replaced by a random UUID, and the real name is kept in the property file.
		if (NameUtil.isFileNameAccept(schemaName)) {
			ExportSchemaProperty schemaProperty = null;

			// 1. 获取引用和默认图选属性
			if (schemaBO.IsDefault()) {
				schemaProperty = new ExportSchemaProperty();
				schemaProperty.setIsDefault("true");
			}
			if (outSideRef != null && outSideRef.size() > 0) {
				if (schemaProperty == null) {
					schemaProperty = new ExportSchemaProperty();
				}
				schemaProperty.setReference(ImportUtil.createRefMap(outSideRef));
			}

			// 2. 写属性
			if (schemaProperty != null) {
				zipOutputStream.putNextEntry(new ZipEntry(folderName + File.separator + schemaName + File.separator + "qing-schema.xml"));
				IXmlElement propertyElement = schemaProperty.toXml();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				XmlUtil.save(propertyElement, baos);
				zipOutputStream.write(baos.toByteArray());
			}

			// 3. 写文件
			zipOutputStream.putNextEntry(new ZipEntry(folderName + File.separator + schemaName + File.separator + schemaName + ".qing-schema"));
			zipOutputStream.write(schemaContent);

		} else {
			// This branch always writes the property file, because the ID and original name must
			// be stored there.
			String uuid = UUID.randomUUID().toString();

			// 保存原名称
			zipOutputStream.putNextEntry(new ZipEntry(folderName + File.separator + uuid + File.separator + "qing-schema.xml"));
			ExportSchemaProperty schemaProperty = new ExportSchemaProperty();
			schemaProperty.setId(uuid);
			schemaProperty.setName(schemaName);

			// 保存默认图选属性
			if (schemaBO.IsDefault()) {
				schemaProperty.setIsDefault("true");
			}

			// 保存引用属性
			if (outSideRef != null && outSideRef.size() > 0) {
				schemaProperty.setReference(ImportUtil.createRefMap(outSideRef));
			}
			IXmlElement propertyElement = schemaProperty.toXml();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XmlUtil.save(propertyElement, baos);
			zipOutputStream.write(baos.toByteArray());

			zipOutputStream.putNextEntry(new ZipEntry(folderName + File.separator + uuid + File.separator + uuid + ".qing-schema"));
			zipOutputStream.write(schemaContent);
		}
	}
}
