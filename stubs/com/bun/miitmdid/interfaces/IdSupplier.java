// Stand-in for the MSA OAID SDK, which no registry serves: what DeviceInfoUtil reads of a supplier.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
