/*
 * Runs the app from the command line. System properties choose the device qualifiers, seed
 * Settings.Secure entries and list the static utility calls to make. Each call is resolved by
 * reflection, invoked, and printed with its result. After that, any new permission request is
 * answered according to -Danswer, the main looper and the AsyncTask pool are drained, and the game
 * messages logged since the last print are echoed.
 */
package com.galviren.haskmusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) starts MainActivity, then the game's part is played by making
 * each call of -Dcalls as Unity's AndroidJavaClass.CallStatic does. Outside surefire's default
 * includes; run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index into the UnitySendMessage log of the first entry not yet printed. It carries over
     * between calls, so each message is printed exactly once.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        // The format is "name=value,name=value". The split limit of 2 keeps later "=" signs in the
        // value, so "oaid=a=b" stores "a=b" under oaid. Entries without "=" are skipped.
        for (String setting : System.getProperty("settings", "").split(",")) {
            String[] pair = setting.split("=", 2);
            if (pair.length == 2) {
                Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), pair[0], pair[1]);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest answered = null;
        // Calls are separated by ";" and words by whitespace, as in "AndroidUtil.requestPermission
        // android.permission.CAMERA 8".
        for (String call : System.getProperty("calls", "").split(";")) {
            List<String> words = Arrays.asList(call.trim().split("\\s+"));
            // An empty call, such as one from a trailing ";" or an unset property, splits to a
            // single empty word and is skipped.
            if (words.get(0).isEmpty()) {
                continue;
            }
            List<String> args = words.subList(1, words.size());
            Method method = find(words.get(0), args.size());
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Arguments are converted by the parameter type. Integer.valueOf throws on text
                // that isn't a number, and Boolean.valueOf gives false for anything but "true".
                values[i] = type == int.class ? Integer.valueOf(args.get(i))
                        : type == boolean.class ? Boolean.valueOf(args.get(i)) : args.get(i);
            }
            // The null receiver means only static methods can be called.
            Object result = method.invoke(null, values);
            System.out.println(words.get(0) + "(" + String.join(", ", args) + ") -> "
                    + (method.getReturnType() == void.class ? "void" : result));

            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The shadow keeps returning the last request, so comparing against the one already
            // answered stops it from being answered again after later calls.
            if (request != null && request != answered) {
                answered = request;
                // Any other value of -Danswer, including none, denies.
                boolean grant = "grant".equals(System.getProperty("answer"));
                if (grant) {
                    // Granting on the application shadow makes later permission checks see the
                    // grant, not just the callback.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            // Idles the main looper until the background tasks that the call started are done.
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            shadowOf(Looper.getMainLooper()).idle();
            // The pool's counts include every task it has ever taken. The loop therefore waits
            // until every submitted task has completed, idling the main looper between 20 ms
            // sleeps so that work handed back to it also runs.
            while (background.getCompletedTaskCount() < background.getTaskCount()) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            printMessages();
        }
    }

    /**
     * A name such as "DeviceInfoUtil.getUUID" is looked up in the utils package. It returns the
     * first public method with that name and argument count, and getMethods has no set order, so
     * overloads with equal counts are ambiguous. A name without "." throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Method find(String name, int argCount) throws ClassNotFoundException {
        String[] parts = name.split("\\.");
        for (Method method : Class.forName("com.galviren.haskmusic.utils." + parts[0]).getMethods()) {
            if (method.getName().equals(parts[1]) && method.getParameterCount() == argCount) {
                return method;
            }
        }
        throw new IllegalArgumentException("no public static " + name + " with " + argCount + " arguments");
    }

    private void printMessages() {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < sent.size(); printed++) {
            System.out.println("  game got " + sent.get(printed).msg);
        }
    }
}
