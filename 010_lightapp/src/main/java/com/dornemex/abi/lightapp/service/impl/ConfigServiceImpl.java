/*
 * Reads and writes the single configuration record kept per unionId. Both update methods go
 * through loadOrCreate, so the first write for a new unionId creates the record. Each then changes
 * only its own field and saves the whole record back.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.dornemex.abi.lightapp.model.config.AgreementStatusEnum;
import com.dornemex.abi.lightapp.model.config.ConfigDO;
import com.dornemex.abi.lightapp.model.config.VisitedViewTypeEnum;
import com.dornemex.abi.lightapp.repository.ConfigRepository;
import com.dornemex.abi.lightapp.service.ConfigService;

/**
 * 用户配置服务：可访问视图类型与协议状态，每个unionId一条
 */
public class ConfigServiceImpl implements ConfigService {

    private ConfigRepository configRepository;

    /**
     * Creates the repository on the first call and reuses it afterwards.
     */
    private ConfigRepository getConfigRepository() {
        if (configRepository == null) {
            configRepository = new ConfigRepository();
        }
        return configRepository;
    }

    @Override
    public ConfigDO findByUnionId(String unionId) {
        return getConfigRepository().findByUnionId(unionId);
    }

    @Override
    public void updateConfig(String unionId, VisitedViewTypeEnum visitedViewType) {
        ConfigDO configDO = loadOrCreate(unionId);
        configDO.setVisitedViewType(visitedViewType);
        getConfigRepository().saveOrUpdate(configDO);
    }

    @Override
    public void updateAgreementStatus(String unionId, AgreementStatusEnum agreementStatus) {
        ConfigDO configDO = loadOrCreate(unionId);
        configDO.setAgreementStatus(agreementStatus);
        getConfigRepository().saveOrUpdate(configDO);
    }

    /**
     * A new record starts with AGREED_AGREEMENT. So updateConfig on a first-time user also saves
     * that agreement status, while updateAgreementStatus overwrites it straight away. Nothing is
     * written here; callers must save.
     */
    private ConfigDO loadOrCreate(String unionId) {
        ConfigDO configDO = findByUnionId(unionId);
        if (configDO == null) {
            configDO = new ConfigDO();
            configDO.setUnionId(unionId);
            configDO.setAgreementStatus(AgreementStatusEnum.AGREED_AGREEMENT);
        }
        return configDO;
    }
}
