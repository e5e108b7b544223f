/*
 * Unity callbacks where purchase and restore results share one shape (code, product id, message,
 * purchase JSON, signature) and updateProducts carries the product list as JSON.
 */
package com.branozo.onesdk;

/**
 * Implemented on the Unity side; receives billing results.
 */
public interface IUnityPurchase {
    void purchaseComplete(int code, String sku, String msg, String json, String signature);

    void restoreComplete(int code, String sku, String msg, String json, String signature);

    void updateProducts(String productsJson);
}
