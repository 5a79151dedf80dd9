/*
 * Reads the game's messages back from the Robolectric log. UnitySendMessage logs each one as
 * "object.method: message" under UnityPlayer.TAG, and messages() strips the callback object and
 * method prefix.
 */
package com.galviren.haskmusic;

import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the game got through UnityPlayer.UnitySendMessage, in order. */
public final class Sent {
    private Sent() {
    }

    public static List<String> messages() {
        String target = Constants.CALLBACK_OBJECT + "." + Constants.CALLBACK_METHOD + ": ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // Any logged message aimed at another object or method fails the test, with that
            // message shown.
            assertTrue(item.msg, item.msg.startsWith(target));
            messages.add(item.msg.substring(target.length()));
        }
        return messages;
    }
}
