/*
 * Reads and updates a ConfigDO per unionId, changing either the visited view type or the agreement
 * status.
 */
package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.config.AgreementStatusEnum;
import com.dornemex.abi.lightapp.model.config.ConfigDO;
import com.dornemex.abi.lightapp.model.config.VisitedViewTypeEnum;

/**
 * 应用配置相关服务接口类
 */
public interface ConfigService {

    ConfigDO findByUnionId(String unionId);

    void updateConfig(String unionId, VisitedViewTypeEnum visitedViewType);

    void updateAgreementStatus(String unionId, AgreementStatusEnum agreementStatus);
}
