/*
 * Card management service whose only job is to supply its domain, built from the inherited
 * context, transaction, DB executor and schedule engine.
 */
package com.dornemex.abi.publish.target.card;

import com.dornemex.abi.publish.target.card.domain.AbstractCardManageDomain;
import com.dornemex.abi.publish.target.card.domain.CardManageDomain;

/**
 * 应用发布-大屏卡片，卡片管理服务
 */
public class CardManageService extends AbstractCardManageService {

    private AbstractCardManageDomain cardManageDomain;

    @Override
    protected AbstractCardManageDomain getPublishManageDomain() {
        // Created on the first call and then reused, so it captures the inherited fields as they
        // are at that moment.
        if (cardManageDomain == null) {
            cardManageDomain = new CardManageDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return cardManageDomain;
    }
}
