/*
 * Starts MainActivity under Robolectric and checks two things. First, it becomes
 * UnityPlayer.currentActivity, keeps its package name, and points at a network security config
 * whose root tag is network-security-config. Second, each onRequestPermissionsResult call reaches
 * the game as one message built from the outcome and the request code. The messages are read back
 * through Sent, in order.
 */
package com.galviren.haskmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.galviren.haskmusic.metronome.resources.R;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAsTheCurrentActivityWithTheNetworkSecurityConfig() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("com.galviren.haskmusic", activity.getPackageName());
        // The manifest must name this resource as the config, not merely ship it.
        assertEquals(R.xml.network_security_config, activity.getApplicationInfo().networkSecurityConfigRes);
        XmlResourceParser config = activity.getResources().getXml(R.xml.network_security_config);
        // The parser starts before the document, so it skips ahead to the first start tag, which
        // is the root element.
        while (config.next() != XmlPullParser.START_TAG) {
        }
        assertEquals("network-security-config", config.getName());
    }

    @Test
    public void answersAPermissionRequestWithItsCode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onRequestPermissionsResult(3, new String[] {"p"}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(4, new String[] {"p"}, new int[] {PackageManager.PERMISSION_DENIED});
        // With no results at all, the request still counts as denied: code 5 gives
        // "PERMISSION_DENIED;5".
        activity.onRequestPermissionsResult(5, new String[0], new int[0]);

        assertEquals(Arrays.asList("PERMISSION_GRANTED;3", "PERMISSION_DENIED;4", "PERMISSION_DENIED;5"),
                Sent.messages());
    }
}
