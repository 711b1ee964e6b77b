/*
 * Product record whose fields are fixed once built, except the price, which setProductPrice can
 * change after the config has been read.
 */
package com.garlavel.config.model;

/**
 * 内购商品信息：商品ID、名称、描述、价格(元)以及是否为非消耗型商品。
 */
public class IFIapInfo {
    private String productID = "";
    private String productName = "";
    private String productDescription = "";
    /**
     * Stays 0 when the configuration gave no price.
     */
    private float productPrice = 0;
    private boolean managed = false;

    public IFIapInfo(String productID, String productName, String productDescription, float productPrice, boolean managed) {
        this.productID = productID;
        this.productName = productName;
        this.productDescription = productDescription;
        this.productPrice = productPrice;
        this.managed = managed;
    }

    public String getProductID() {
        return productID;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public float getProductPrice() {
        return productPrice;
    }

    /**
     * The only mutable field; a change reaches every holder of this object, including the cached
     * product table, until the next init replaces that table.
     */
    public void setProductPrice(float productPrice) {
        this.productPrice = productPrice;
    }

    // 非消耗型商品（如去广告），已拥有时不能重复购买
    public boolean Ismanaged() {
        return managed;
    }
}
