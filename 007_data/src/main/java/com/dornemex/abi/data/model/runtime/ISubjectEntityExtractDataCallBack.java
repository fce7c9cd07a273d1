/*
 * Callbacks that an entity extraction calls out to. They derive a unique key for an entity of a
 * source, get a writer or visitor object for an output path, and register the produced file under
 * a unique entity code. They also resolve a source entity from a design-time object, and set and
 * clear a flag keyed by source id, entity id and start transaction id.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.file.qs.QSFileWriteException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.filesystem.manager.api.IFile;

import java.sql.SQLException;

public interface ISubjectEntityExtractDataCallBack {
	String getEntityUniqueKey(AbstractSource source, Entity subjectEntity);

	/**
	 * The result is typed as Object, so the caller must cast it to the writer or visitor it
	 * expects.
	 */
	Object getQSFileWriterOrVisitor(UserContext userContext, AbstractSource source, Entity subjectEntity,
			String entityOutPath, EntityExtractContext eeContext)
			throws AbstractIntegratedException, SQLException;

	void addQSFile(UserContext userContext, IFile qsFile, AbstractSource source, Entity subjectEntity,
			String uniqueEntityCode);

	Entity getSourceEntity(DesigntimeDataObject tu, Entity entity);

	void setConvertingQSFlagToCache(String sourceID, String entityId, String startTxId)
			throws LockRequireException, InterruptedException;

	void removeConvertingQSFlagFromCache(String sourceID, String entityId, String startTxId)
			throws LockRequireException, InterruptedException;

	void initReadQingFileVisitor(AbstractEntity entity, EntityExtractContext eeContext)
			throws QSFileWriteException;

}
