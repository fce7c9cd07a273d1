/*
 * Gives the generators that turn a publish record and its model book into a workbench data source
 * a shared constructor and a helper for attaching a card. Subclasses build the data source's
 * tables and set its id and type, then call buildCard, which attaches one card derived from the
 * model book.
 */
package com.dornemex.abi.workbench.reference.datasource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.workbench.model.gpt.WorkbenchCard;
import com.dornemex.abi.workbench.model.gpt.WorkbenchDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPublishDataSourceGenerator {

    protected UserContext userContext;
    protected ITransactionManagement tx;
    protected IDBExecutor dbExecutor;

    public AbstractPublishDataSourceGenerator(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    public abstract WorkbenchDataSource createPublishDataSource(String refUid, PublishPO publishPO, ModelBook modelBook)
            throws AbstractException, SQLException;

    /**
     * The tables of ds must be set before this call, because the card's used, dimension and
     * measure tables are picked from them. The card takes refUid as its id and the publish
     * record's name as its name.
     */
    protected void buildCard(String refUid, PublishPO publishPO, ModelBook modelBook, WorkbenchDataSource ds) {
        WorkbenchCard card = DataSourceBuilder.buildCardFromModelBook(modelBook, ds);
        // A null card, which the builder returns for a null model book, leaves the existing cards
        // of ds untouched.
        if (card != null) {
            card.setId(refUid);
            card.setName(publishPO.getName());
            List<WorkbenchCard> cards = new ArrayList<>(1);
            cards.add(card);
            ds.setCards(cards);
        }
    }
}
