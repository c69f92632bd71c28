package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA OAID SDK, which no package registry serves: receives the id supplier.
 */
public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
