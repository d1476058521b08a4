/*
 * Runs one scripted session and prints it: starts the local game server on a free port, points the
 * game.server property at it, launches the app through its launcher intent, then calls the
 * Unity-facing methods in order, ending with logout and quit. After each call, report drains
 * queued work and prints only what that call produced.
 */
package com.quarovik.iuugame360;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start: launches the app as Android does and calls it as the Unity game would, printing what it did. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private MainActivity activity;
    /**
     * Counts of Unity messages and toasts already printed, so each report shows only what the
     * latest call added.
     */
    private int messages;
    private int toasts;

    @Test
    public void play() throws Exception {
        HttpServer server = GameServer.start(0);
        System.setProperty("game.server", "http://127.0.0.1:" + server.getAddress().getPort());
        activity = MainActivityTest.launch();
        ShadowLog.stream = System.out;
        activity._initTGameSDK();
        report("_initTGameSDK()");
        // Comes before any login, so this purchase is expected to be refused with a toast.
        activity._buyTGameSDK("yuanbao", "order-1", "6", "");
        report("_buyTGameSDK before login");
        activity._loginTGameSDK();
        report("_loginTGameSDK()");
        activity._setUserInfo("12", "1000", "60", "1", "Luffy", "S1", "1", "u1");
        report("_setUserInfo(level 12, ...)");
        activity._setUmengTag("12", "3");
        report("_setUmengTag(12, 3)");
        activity._buyTGameSDK("yuanbao", "order-2", "6", "");
        report("_buyTGameSDK(yuanbao, order-2, 6 cny)");
        activity._openOfficeUrl();
        report("_openOfficeUrl()");
        activity._logoutTGameSDK();
        report("_logoutTGameSDK()");
        activity._escapeTGameSDK();
        report("_escapeTGameSDK()");
        server.stop(0);
    }

    private void report(String call) throws Exception {
        MainActivityTest.idle();
        System.out.println("== " + call);
        // Only messages past the count saved by the previous report are printed.
        for (String message : UnityPlayer.messages.subList(messages, UnityPlayer.messages.size())) {
            System.out.println("   to Unity:   " + message);
        }
        messages = UnityPlayer.messages.size();
        // Only the latest toast text is printed, so if one call showed two toasts the first is not
        // listed.
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("   toast:      " + ShadowToast.getTextOfLatestToast());
        }
        toasts = ShadowToast.shownToastCount();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("   started:    " + started.getAction() + " " + started.getData());
        }
        System.out.println("   finishing:  " + activity.isFinishing());
    }
}
