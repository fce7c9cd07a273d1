/*
 * Strategy contract that supplies an integer data limit for subject extraction.
 */
package com.dornemex.abi.preparedata.strategy;

import com.dornemex.abi.common.strategy.ICustomStrategy;

public interface ISubjectPrepareDataLimitStrategy extends ICustomStrategy{
	
	int getDataLimit();
}
