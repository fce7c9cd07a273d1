package com.dornemex.abi.newdashboard.handler.dsbref;

import com.dornemex.abi.preparedata.preparedatacontext.AbstractABIPrepareDataContext;

/**
 * 大屏引用准备数据上下文
 */
public class DsbRefPrepareDataContext extends AbstractABIPrepareDataContext {
}
