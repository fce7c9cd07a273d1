package com.dornemex.abi.data.model.designtime;

/**
  * Class UnionEntityType: 联合实体(Union)类型.
  */
public enum UnionEntityType {

    /**
     * 底层联合实体.
     */
    NOT_BIZ,

    /**
     * 业务联合实体.
     */
    BIZ;
}
