/*
 * Builds a subject-type data source from the subject's designed model. It checks that the theme
 * for the publish tag id exists and loads the box by space id and tag id. It then turns the box's
 * entities, relations and sources into the data source before attaching the card from the model
 * book. Both domain helpers are created lazily and reused by the instance.
 */
package com.dornemex.abi.workbench.reference.datasource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.manage.domain.ThemeDomain;
import com.dornemex.abi.manage.domain.impl.SubjectManageDomain;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.workbench.exception.SubjectModelNotDefinedException;
import com.dornemex.abi.workbench.exception.ThemeNotFoundException;
import com.dornemex.abi.workbench.model.gpt.SceneType;
import com.dornemex.abi.workbench.model.gpt.SourceType;
import com.dornemex.abi.workbench.model.gpt.WorkbenchDataSource;

import java.sql.SQLException;

public class SubjectPublishDataSourceGenerator extends AbstractPublishDataSourceGenerator {

    /**
     * These stay null until the getters below first create them, so use the getters rather than
     * the fields.
     */
    private ThemeDomain themeDomain;
    private SubjectManageDomain subjectManageDomain;

    public SubjectPublishDataSourceGenerator(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    public ThemeDomain getThemeDomain() {
        if (themeDomain == null) {
            this.themeDomain = new ThemeDomain(userContext, dbExecutor);
        }
        return themeDomain;
    }

    public SubjectManageDomain getSubjectManageDomain() {
        if (subjectManageDomain == null) {
            // Built from the generator's context, transaction and executor, with null passed as
            // the fourth argument.
            this.subjectManageDomain = new SubjectManageDomain(userContext, tx, dbExecutor, null);
        }
        return subjectManageDomain;
    }

    @Override
    public WorkbenchDataSource createPublishDataSource(String refUid, PublishPO publishPO, ModelBook modelBook) throws AbstractException, SQLException {
        // Any other publish source type yields null before any lookup is made.
        if (PublishSourceEnum.subject != publishPO.getPublishSourceType()) {
            return null;
        }
        // The theme and the subject model are both looked up by the tag id.
        ThemePO themePO = getThemeDomain().getThemeByID(publishPO.getTagId());
        if (themePO == null) {
            throw new ThemeNotFoundException();
        }
        // A missing box, or one without entities, fails with an exception, so buildDataSourceFrom
        // always receives at least one entity.
        Box box = getSubjectManageDomain().loadModel(publishPO.getSpaceId(), publishPO.getTagId());
        if (box == null || CollectionUtils.isEmpty(box.getEntities())) {
            throw new SubjectModelNotDefinedException();
        }
        WorkbenchDataSource ds = new WorkbenchDataSource();
        ds.setId(publishPO.getTagId());
        ds.setSceneType(SceneType.workbench);
        ds.setSourceType(SourceType.subject);
        // The card is built after this step because its tables are picked from these box-derived
        // tables. User-created meta fields that are absent from the box's entities therefore show
        // up in the card's user-created list.
        DataSourceBuilder.buildDataSourceFrom(box, ds);

        buildCard(refUid, publishPO, modelBook, ds);

        // The id and source type are set again after buildCard, with the same values as above.
        ds.setId(publishPO.getTagId());
        ds.setSourceType(SourceType.subject);

        return ds;
    }
}
