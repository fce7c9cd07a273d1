/*
 * Options for opening an analysis by single sign-on. The product type may be null and is then left
 * out of the url; landscape defaults to false.
 */
package com.dornemex.abi.lightapp.thirdapp;

import com.dornemex.abi.lightapp.model.analysis.ProductType;

/**
 * 单点登录打开分析时的场景：来源产品与是否横屏
 */
public class SSOScene {

    private ProductType productType;

    private boolean landscape;

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
}
