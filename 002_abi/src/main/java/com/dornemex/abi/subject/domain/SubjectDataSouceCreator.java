/*
 * Creates multi-file data sources for subject analysis, reusing MultiFileDataSourceCreator and
 * changing only how a Box is fixed: it is passed to FixProcesser.fixBoxForAnalysis with the user
 * context.
 */
package com.dornemex.abi.subject.domain;

import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.datasource.MultiFileDataSourceCreator;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.runtime.process.FixProcesser;

public class SubjectDataSouceCreator extends MultiFileDataSourceCreator {

    public SubjectDataSouceCreator(UserContext userContext, String tag, ThemeDataSource themeDataSource) {
        super(userContext,themeDataSource);
    }

    @Override
    protected void fixBox(Box box) {
        FixProcesser.fixBoxForAnalysis(userContext,box);
    }
}
