/*
 * Drives MainActivity under Robolectric through the calls the Unity game makes, while Matrix
 * answers SDK requests by posting to the main looper and GameServer, a real local HTTP server,
 * turns tokens into open ids. Before each test a fresh server starts on a free port, game.server
 * is pointed at it and the recorded Unity messages are cleared. Each test then launches the
 * activity, makes its calls, drains queued work with idle and checks what reached Unity, which
 * toasts appeared and whether the activity is finishing. GameExample reuses launch and idle.
 */
package com.quarovik.iuugame360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.sun.net.httpserver.HttpServer;
import com.umeng.message.tag.TagManager;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Toast text expected whenever a purchase is attempted without a valid access token.
     */
    private static final String REFUSED = "AccessToken已失效，请重新登录";
    private HttpServer server;

    @Before
    public void startGameServer() throws Exception {
        server = GameServer.start(0);
        System.setProperty("game.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // UnityPlayer.messages is static and shared by every test in the JVM, so it is cleared
        // here to keep one test's sends out of another's counts.
        UnityPlayer.messages.clear();
    }

    @After
    public void stopGameServer() {
        server.stop(0);
    }

    /** Starts the app as Android does: the manifest's launcher entry. */
    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest instead of naming MainActivity, so the
        // tests follow the manifest's real entry point; setup then runs the activity through
        // creation to a visible, resumed state.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(context, name);
        return (MainActivity) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Lets the SDK's answers, the background tasks they start, then their results on the main thread, run. */
    static void idle() throws Exception {
        // The first pass runs answers already posted to the main looper, which may start
        // AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> background = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time, so this empty task finishes only after every
        // task queued before it; the 10 second limit makes a hung task fail the test instead of
        // blocking it.
        AsyncTask.SERIAL_EXECUTOR.execute(background);
        background.get(10, TimeUnit.SECONDS);
        // The second pass runs the results those tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sent(String method) {
        // The trailing space in the prefix keeps one method name from matching a longer one that
        // begins with it; results keep the order they were sent in.
        return UnityPlayer.messages.stream().filter(m -> m.startsWith("MyMsgObj " + method + " "))
                .map(m -> m.substring(("MyMsgObj " + method + " ").length())).toList();
    }

    private static String last(String method) {
        List<String> values = sent(method);
        // Null when nothing was sent for that method.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Test
    public void startInitialisesSdkAndEnablesPush() throws Exception {
        MainActivity activity = launch();
        assertTrue(Matrix.isInitialized(activity));
        assertTrue(activity.mPushAgent.isEnabled());
    }

    @Test
    public void initSendsMacPlatformAndVersion() throws Exception {
        launch()._initTGameSDK();
        assertEquals(1, sent("MACAddress").size());
        assertEquals(List.of("android360"), sent("PF"));
        assertEquals(List.of("1.6.0.CN.AN.36"), sent("VersonCode"));
    }

    @Test
    public void loginSendsTokenAndTheServersOpenId() throws Exception {
        MainActivity activity = launch();
        activity._loginTGameSDK();
        idle();
        String token = last("Token");
        // The expected open id is fetched again from the same server with the token Unity received
        // and parsed by the activity's own jsonParse, so the test follows whatever id GameServer
        // derives.
        URL tokenUrl = new URL(System.getProperty("game.server") + "/api/work/android360/token/?token=" + token);
        try (InputStream answer = tokenUrl.openStream()) {
            assertEquals(activity.jsonParse(new String(answer.readAllBytes())), last("OpenId"));
        }
        assertTrue(activity.isAccessTokenValid);
    }

    @Test
    public void switchAccountTakesNewTokenAndIgnoresLoginMeanwhile() throws Exception {
        MainActivity activity = launch();
        activity._loginTGameSDK();
        idle();
        String token = last("Token");
        String openId = last("OpenId");
        activity._logoutTGameSDK();
        // This login arrives before the switch-account answer has been run, and the count of two
        // tokens below shows it must be ignored while the switch is pending.
        activity._loginTGameSDK();
        idle();
        assertEquals(2, sent("Token").size());
        assertNotEquals(token, last("Token"));
        assertNotEquals(openId, last("OpenId"));
        assertEquals(List.of("1.6.0.CN.AN.36"), sent("VersonCode"));
        // Once the switch has finished, a login is accepted again and gives a third token.
        activity._loginTGameSDK();
        idle();
        assertEquals(3, sent("Token").size());
    }

    @Test
    public void loginAsksTheServerOffTheMainThreadAndShowsItsFailure() throws Exception {
        MainActivity activity = launch();
        // A bound socket that is never accepted from leaves an HTTP request waiting; the scheduled
        // close ends that wait after 5 seconds at the latest.
        ServerSocket stalled = new ServerSocket(0);
        Executors.newSingleThreadScheduledExecutor().schedule(() -> { stalled.close(); return null; }, 5, TimeUnit.SECONDS);
        System.setProperty("game.server", "http://127.0.0.1:" + stalled.getLocalPort());
        activity._loginTGameSDK();
        shadowOf(Looper.getMainLooper()).idle();
        // If the request ran on the main thread, the looper pass above would block until the
        // socket closed, so finding it still open shows the request runs in the background.
        assertFalse(stalled.isClosed());
        stalled.close();
        idle();
        assertEquals("获取token失败", ShadowToast.getTextOfLatestToast());
        // A failed lookup must send nothing to Unity, not even the token.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void loginErrorAnswersShowTheirToastsAndSendNoToken() throws Exception {
        MainActivity activity = launch();
        // procGotTokenInfoResult is private, so reflection feeds SDK answers to it directly,
        // bypassing Matrix.
        Method answer = MainActivity.class.getDeclaredMethod("procGotTokenInfoResult", String.class);
        answer.setAccessible(true);
        answer.invoke(activity, "{\"error_code\":-1}");
        assertEquals("登陆取消", ShadowToast.getTextOfLatestToast());
        answer.invoke(activity, "{\"error_code\":4009911,\"data\":\"denied\"}");
        assertTrue(ShadowToast.showedToast("denied"));
        // A blank access_token and a data field that is not an object must both count as no token.
        for (String noToken : new String[] {"{\"error_code\":0,\"data\":{\"access_token\":\"\"}}", "{\"error_code\":0,\"data\":\"x\"}"}) {
            answer.invoke(activity, noToken);
            assertEquals("获取token失败", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(UnityPlayer.messages.isEmpty());
        assertFalse(activity.isAccessTokenValid);
    }

    @Test
    public void buyIsRefusedBeforeLogin() throws Exception {
        launch()._buyTGameSDK("yuanbao", "order-1", "6", "");
        idle();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void buyAfterLoginSendsThePayIntentAndShowsItsAnswer() throws Exception {
        MainActivity activity = launch();
        activity._loginTGameSDK();
        idle();
        activity._buyTGameSDK("yuanbao", "order-7", "6", "");
        Bundle pay = activity.getPayIntent(false, true).getExtras();
        // The price "6" reaches the pay intent as "600", a hundredfold scaling.
        assertEquals("600", pay.getString("amount"));
        assertEquals("order-7", pay.getString("app_order_id"));
        assertEquals("yuanbao", pay.getString("product_name"));
        assertEquals(last("Token"), pay.getString("access_token"));
        assertEquals(last("OpenId"), pay.getString("qihoo_user_id"));
        idle();
        // Matrix answers a pay request with error_code 1, which the toast is expected to show as
        // its status.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("状态码:1 "));

        activity.mPayCallBack.onFinished("not json");
        assertEquals("严重错误！！接口返回数据格式错误！！", ShadowToast.getTextOfLatestToast());
        // After this answer the token is expected to be treated as expired, so the next purchase
        // is refused with exactly one new toast.
        activity.mPayCallBack.onFinished("{\"error_code\":4010201}");
        int toasts = ShadowToast.shownToastCount();
        activity._buyTGameSDK("yuanbao", "order-8", "6", "");
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitFinishesOnWhichTwo() throws Exception {
        MainActivity activity = launch();
        activity._escapeTGameSDK();
        // Matrix posts the quit answer (which 2) to the main looper, so nothing finishes until
        // idle runs it.
        assertFalse(activity.isFinishing());
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void officialSiteStartsViewIntent() throws Exception {
        MainActivity activity = launch();
        activity._openOfficeUrl();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.baidu.com", started.getDataString());
    }

    @Test
    public void pushTagsAreResetThenAdded() throws Exception {
        MainActivity activity = launch();
        TagManager tags = activity.mPushAgent.getTagManager();
        tags.add("old");
        activity._setUmengTag("12", "3");
        idle();
        // "old" must be gone and the new tags kept in the order given, showing a reset comes
        // before the add.
        assertEquals(List.of("12", "3"), tags.list());
    }

    @Test
    public void resultCodeTwoFinishes() throws Exception {
        MainActivity activity = launch();
        // RESULT_OK is -1 and must not finish the activity; only result code 2 does.
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        activity.onActivityResult(0, 2, null);
        assertTrue(activity.isFinishing());
    }
}
