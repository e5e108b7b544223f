/*
 * Subclasses implement three hooks, which the host activity calls in lifecycle order: create,
 * resume and destroy.
 */
package com.branozo.onesdk;

/**
 * Billing client as the host activity drives it through its lifecycle.
 */
public abstract class BillingClient {

    public abstract void create();

    public abstract void resume();

    public abstract void destroy();
}
