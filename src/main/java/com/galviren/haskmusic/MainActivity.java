/*
 * Unity's player activity, extended only to forward the results of runtime permission requests to
 * Unity as text messages.
 */
package com.galviren.haskmusic;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result counts, and an empty result array, as after an interrupted
        // request, reads as denied; for example, request code 3 granted sends
        // PERMISSION_GRANTED;3.
        boolean hasPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        UnityPlayer.UnitySendMessage(Constants.CALLBACK_OBJECT, Constants.CALLBACK_METHOD,
                hasPermission ? ("PERMISSION_GRANTED;"+ requestCode) : ("PERMISSION_DENIED;"+ requestCode));
    }
}
