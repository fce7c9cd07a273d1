// Stand-in for the host platform's licence server (ILicenceChecker): no licence can be had here,
// so every check is refused with a licence error code; nothing is ever granted.
package com.dornemex.bos.qing.license;

import com.dornemex.abi.common.strategy.license.ILicenceChecker;

public class LicenceCheckerStandIn implements ILicenceChecker {

    /**
     * Licence error range 10300xx; the check is refused.
     */
    public static final int NO_LICENCE = 1030000;

    @Override
    public int checkLicence() {
        return NO_LICENCE;
    }
}
