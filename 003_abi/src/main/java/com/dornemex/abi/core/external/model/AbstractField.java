/*
 * Holds the full name of a dimension, measure or filter field, read and written through one getter
 * and setter pair.
 */
package com.dornemex.abi.core.external.model;

abstract class AbstractField {
    private String field;

    /**
     * 得到维度/度量的全名
     *
     * @return 全名
     */
    public String getFieldFullName() {
        return field;
    }

    public void setFieldFullName(String field) {
        this.field = field;
    }
}
