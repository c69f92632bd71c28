package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA OAID SDK, which no package registry serves: hands out the device's OAID.
 */
public interface IdSupplier {
    String getOAID();
}
