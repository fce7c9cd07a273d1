package com.dornemex.abi.common.strategy.license;

import com.dornemex.abi.common.strategy.ICustomStrategy;

/**
 * Checks the product licence.
 */
public interface ILicenceChecker extends ICustomStrategy {

    /**
     * @return 0 when licensed, else the error code of the refusal
     */
    int checkLicence();
}
