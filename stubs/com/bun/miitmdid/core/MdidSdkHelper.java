// Stand-in for the MSA OAID SDK, which no registry serves: it reads the OAID that this device keeps
// in the Settings.Secure entry "oaid".
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.interfaces.SupportListener;

public class MdidSdkHelper {
    /** The init code when the device has no OAID. */
    public static final int NOT_SUPPORTED = 1;

    public static int InitSdk(Context context, boolean isLogOn, SupportListener listener) {
        final String oaid = Settings.Secure.getString(context.getContentResolver(), "oaid");
        final boolean supported = !TextUtils.isEmpty(oaid);
        listener.OnSupport(supported, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return supported;
            }

            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return supported ? 0 : NOT_SUPPORTED;
    }
}
