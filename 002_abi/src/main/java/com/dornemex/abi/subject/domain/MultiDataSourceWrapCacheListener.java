/*
 * Listens to a MultiDataSourceWrap and mirrors each change into the shared MultiFileDataSource,
 * which is stored back into the user session cache after every update. It records either join data
 * files or join progress. The session is captured once in the constructor, so every callback
 * writes to the session that was current when the listener was built.
 */
package com.dornemex.abi.subject.domain;

import com.dornemex.abi.common.cache.MultiFileDataSource;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;
import com.dornemex.abi.filesystem.manager.api.IFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MultiDataSourceWrapCacheListener implements MultiDataSourceWrap.CacheListener {
    private MultiFileDataSource multiFileDataSource;
    private IUserSession qingSession;

    public MultiDataSourceWrapCacheListener(MultiFileDataSource multiFileDataSource) {
        this.multiFileDataSource = multiFileDataSource;
        this.qingSession = SessionUtil.getUserSessionImpl();
    }

    @Override
    public void addCache(Set<String> entityNameSet, IDataSourceVisitor dataSourceVisitor, IFile... dataFiles) {

        // Only file names are kept, in argument order; the capacity of 3 is just a size hint and
        // the list grows for more files.
        List<String> dataFileNames = new ArrayList<>(3);
        for (IFile qsFile : dataFiles) {
            dataFileNames.add(qsFile.getName());
        }

        multiFileDataSource.addCacheJoinDataFiles(entityNameSet, dataFileNames.toArray(new String[0]));

        // The data source is stored again after each change, so the session cache holds the
        // updated object.
        qingSession.setCache(multiFileDataSource);
    }

    @Override
    public void cacheJoinProgress(DynamicJoinProgress dynamicJoinProgress) {

        multiFileDataSource.setDynamicJoinProgress(dynamicJoinProgress);

        qingSession.setCache(multiFileDataSource);
    }
}
