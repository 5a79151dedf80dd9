// Stand-in for the MSA OAID SDK, which no registry serves: the listener that DeviceInfoUtil::OnSupport fits.
package com.bun.miitmdid.interfaces;

public interface SupportListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
