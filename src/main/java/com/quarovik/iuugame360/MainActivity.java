/*
 * Bridges the Unity game to a game-center SDK and a push agent. Unity calls the
 * underscore-prefixed methods, which build Intents for the SDK's ContainerActivity and pass them
 * to Matrix.invokeActivity with a callback. Results go back to Unity through UnitySendMessage to
 * MyMsgObj. Login and account switching both end in procGotTokenInfoResult, which stores the
 * access token, marks it valid and fetches the user record on a background AsyncTask whose reply
 * supplies userId. doSdkPay needs that shared state: it refuses unless isAccessTokenValid is set,
 * and it reads accessToken, userId, price, itemType and orderId, so a login must succeed and
 * _buyTGameSDK must set its fields first.
 */
package com.quarovik.iuugame360;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.tag.TagManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    String[] classNames = {"com.qent.cjopsc.UnityPlayerActivity", "com.qent.cjopsc.UnityPlayerNativeActivity"};
    public String accessToken;
    /**
     * Gate for doSdkPay. It is cleared at the start of every token result and set only when a
     * token parses as valid, or when a pay callback reports error_code -2 through 1.
     */
    public boolean isAccessTokenValid;
    public boolean isLongin = false;
    /**
     * Set by _logoutTGameSDK and cleared only when the switch-account callback fires; while it is
     * set, _loginTGameSDK does nothing, so a login request cannot start a second flow during a
     * switch.
     */
    private boolean IsSwitching = false;
    private String itemType;
    public String jsonUserInfo;
    PushAgent mPushAgent;
    /**
     * Counts finished login callbacks; only doSdkLogin's callback increments it.
     */
    public int num;
    private String orderId;
    private String price;
    private String roleCopper;
    private String roleGold;
    private String roleLevel;
    private String roleNickname;
    private String roleSex;
    public String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Matrix is initialised here, before any invokeActivity call made by the other methods.
        Matrix.init(this);
        this.mPushAgent = PushAgent.getInstance(this);
        this.mPushAgent.enable();
        UmengRegistrar.getRegistrationId(this);
        this.mPushAgent.setDebugMode(false);
    }

    public String jsonParse(String strResult) throws JSONException {
        JSONObject jsonObj = new JSONObject(strResult);
        JSONObject content_obj = jsonObj.getJSONObject("content");
        return content_obj.getString("openid");
    }

    protected void _loginTGameSDK() {
        if (!this.IsSwitching) {
            doSdkLogin(false);
        }
    }

    protected void _initTGameSDK() {
        // getLocalMacAddress never returns null, so Unity receives an empty string when Wi-Fi
        // service or connection info is unavailable.
        UnityPlayer.UnitySendMessage("MyMsgObj", "MACAddress", getLocalMacAddress());
        UnityPlayer.UnitySendMessage("MyMsgObj", "PF", "android360");
        UnityPlayer.UnitySendMessage("MyMsgObj", "VersonCode", "1.6.0.CN.AN.36");
    }

    protected void _logoutTGameSDK() {
        // Raised before the switch starts, so a login request that arrives before the switch
        // callback is ignored.
        this.IsSwitching = true;
        doSdkSwitchAccount(false);
        UnityPlayer.UnitySendMessage("MyMsgObj", "VersonCode", "1.6.0.CN.AN.36");
    }

    /**
     * Stores the order fields that getPayIntent reads; cny must be an integer string because it is
     * parsed and multiplied by 100 there.
     */
    protected void _buyTGameSDK(String ItemType, String OrderId, String cny, String ext) {
        this.itemType = ItemType;
        this.orderId = OrderId;
        this.price = cny;
        doSdkPay(false, true);
    }

    protected void _showCenterTGameSDK() {
    }

    protected void _escapeTGameSDK() {
        doSdkQuit(false);
    }

    protected void _openOfficeUrl() {
        Uri uri = Uri.parse("http://www.baidu.com");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Falls back to an empty string when any step yields null (no WifiManager, no connection info,
     * no address), so callers always get a non-null value.
     */
    private String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info != null ? info.getMacAddress() : null;
        if (mac == null) {
            mac = "";
        }
        System.out.println("mac:" + mac);
        return mac;
    }

    /**
     * Only a "which" value of "2" finishes the activity; "1", any other value, or data that fails
     * to parse leaves it running.
     */
    private IDispatcherCallback mQuitCallBack = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            try {
                JSONObject jsonRes = new JSONObject(data);
                String which = jsonRes.getString("which");
                switch (which) {
                    case "1":
                        return;
                    case "2":
                        MainActivity.this.finish();
                        return;
                    default:
                        return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode 2 finishes the activity, and requestCode is ignored, so any started
        // activity that returns 2 has this effect.
        switch (resultCode) {
            case 2:
                finish();
                return;
            default:
                return;
        }
    }

    protected void doSdkQuit(boolean isLandScape) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 2050);
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(this, intent, this.mQuitCallBack);
    }

    /**
     * Empty data is dropped without a message. error_code is read with optInt, so a missing code
     * counts as 0. Codes -2 to 1 show the code with error_msg and mark the token valid, 4010201
     * marks it invalid, and other codes show nothing. The format-error toast appears only when
     * data is not a JSON object.
     */
    protected IDispatcherCallback mPayCallBack = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            if (!TextUtils.isEmpty(data)) {
                boolean isCallBackParseOk = false;
                try {
                    JSONObject jsonRes = new JSONObject(data);
                    System.out.println("json:" + jsonRes);
                    int errorCode = jsonRes.optInt("error_code");
                    isCallBackParseOk = true;
                    switch (errorCode) {
                        case -2:
                        case -1:
                        case 0:
                        case 1:
                            MainActivity.this.isAccessTokenValid = true;
                            String error_msg = jsonRes.optString("error_msg");
                            String msg = "状态码:" + errorCode + "   状态描述：" + error_msg;
                            Toast.makeText(MainActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 4010201:
                            MainActivity.this.isAccessTokenValid = false;
                            Toast.makeText(MainActivity.this.getApplicationContext(), "AccessToken已失效，请重新登录", Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!isCallBackParseOk) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "严重错误！！接口返回数据格式错误！！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    protected void doSdkPay(boolean isLandScape, boolean isFixed) {
        // The check uses only the flag, so payment stays blocked after a failed or cancelled login
        // until a later token result succeeds.
        if (!this.isAccessTokenValid) {
            Toast.makeText(getApplicationContext(), "AccessToken已失效，请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = getPayIntent(isLandScape, isFixed);
        // function_code goes on the Intent itself, on top of the extras bundle built by
        // getPayIntent.
        intent.putExtra("function_code", 1025);
        intent.putExtra("ui_background_pictrue", "");
        Matrix.invokeActivity(this, intent, this.mPayCallBack);
    }

    protected Intent getPayIntent(boolean isLandScape, boolean isFixed) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putString("ui_background_pictrue", "");
        bundle.putString("access_token", this.accessToken);
        bundle.putString("qihoo_user_id", this.userId);
        // price is taken in whole units and converted to hundredths, for example "6" becomes
        // "600". A non-integer price throws NumberFormatException here, before any Intent is
        // launched.
        bundle.putString("amount", String.valueOf(Integer.parseInt(this.price) * 100));
        bundle.putString("rate", "10");
        bundle.putString("product_name", this.itemType);
        bundle.putString("product_id", "it:yuanbao");
        // The base address comes from the game.server system property, or the fallback host when
        // it is unset; the token URL in procGotTokenInfoResult uses the same base.
        bundle.putString("notify_uri", System.getProperty("game.server", "http://api.game-server.example") + "/api/work/android360/callback/");
        bundle.putString("app_name", "小小草帽团");
        bundle.putString("app_user_name", this.userId);
        bundle.putString("app_user_id", this.userId);
        bundle.putString("app_order_id", this.orderId);
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    protected void doSdkLogin(boolean isLandScape) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putString("ui_background_pictrue", "");
        bundle.putInt("function_code", 257);
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        // Set before the SDK returns, so it records that a login was started, not that it
        // succeeded; doSdkSwitchAccount clears it.
        this.isLongin = true;
        Matrix.invokeActivity(this, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                MainActivity.this.procGotTokenInfoResult(data);
                // Incremented on every login callback, whether the token result succeeded or not.
                MainActivity.this.num++;
            }
        });
    }

    protected void doSdkSwitchAccount(boolean isLandScape) {
        Bundle bundle = new Bundle();
        this.isLongin = false;
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putString("ui_background_pictrue", "");
        bundle.putInt("function_code", 258);
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(this, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                MainActivity.this.procGotTokenInfoResult(data);
                // Cleared after the token result is handled, including cancel and failure, so
                // login is unblocked however the switch ends.
                MainActivity.this.IsSwitching = false;
            }
        });
    }

    private void procGotTokenInfoResult(String data) {
        // Cleared first so that any path that does not reach a valid token leaves payment blocked.
        this.isAccessTokenValid = false;
        boolean isCallBackParseOK = false;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonRes = new JSONObject(data);
                // optInt gives 0 when error_code is absent, which sends a response with no code to
                // the token branch.
                int errorCode = jsonRes.optInt("error_code");
                String dataStr = jsonRes.optString("data");
                switch (errorCode) {
                    case -1:
                        Toast.makeText(this, "登陆取消", Toast.LENGTH_SHORT).show();
                        // Cancel returns early, which also skips the generic failure toast at the
                        // end.
                        return;
                    case 0:
                        TokenInfo tokenInfo = TokenInfo.parseJson(dataStr);
                        if (tokenInfo != null && tokenInfo.isValid()) {
                            isCallBackParseOK = true;
                            this.accessToken = tokenInfo.getAccessToken();
                            this.isAccessTokenValid = true;
                            // The token is appended to the query string as is, without URL
                            // encoding.
                            String tokenUrl = System.getProperty("game.server", "http://api.game-server.example") + "/api/work/android360/token/?token=" + this.accessToken;
                            // onPostExecute runs on the main thread after doInBackground finishes,
                            // so userId and the Token and OpenId messages to Unity are set only
                            // once the server replies.
                            AsyncTest account = new AsyncTest() {
                                @Override
                                protected void onPostExecute(String userinfo) {
                                    try {
                                        MainActivity.this.jsonUserInfo = userinfo;
                                        MainActivity.this.userId = jsonParse(userinfo);
                                        UnityPlayer.UnitySendMessage("MyMsgObj", "Token", MainActivity.this.accessToken);
                                        UnityPlayer.UnitySendMessage("MyMsgObj", "OpenId", MainActivity.this.userId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(MainActivity.this, "获取token失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            account.execute(tokenUrl);
                        }
                        break;
                    default:
                        // For any other code the data string is shown if present. The failure
                        // toast also follows, because isCallBackParseOK stays false.
                        if (!TextUtils.isEmpty(dataStr)) {
                            Toast.makeText(this, dataStr, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Also reached when data is empty or not JSON, and when code 0 carries a null or invalid
        // token.
        if (!isCallBackParseOK) {
            Toast.makeText(this, "获取token失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Performs one GET on a background thread. It returns the body for a 200 reply, "Error" for
     * any other status, or the initial empty string if the request throws. The connection manager
     * is shut down in every case.
     */
    class AsyncTest extends AsyncTask<String, Integer, String> {
        String result = "";

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpRequest = new HttpGet(params[0]);
                HttpResponse httpResponse = httpclient.execute(httpRequest);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    this.result = EntityUtils.toString(httpResponse.getEntity());
                    // Writes jsonUserInfo from the background thread; onPostExecute later stores
                    // the same value again.
                    MainActivity.this.jsonUserInfo = this.result;
                } else {
                    this.result = "Error";
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return this.result;
        }
    }

    protected void _setUserInfo(String Level, String Copper, String Gold, String Sex, String Nickname, String _serverName, String _serverId, String _userId) {
        this.roleLevel = Level;
        this.roleCopper = Copper;
        this.roleGold = Gold;
        this.roleSex = Sex;
        this.roleNickname = Nickname;
    }

    protected void _setUmengTag(String _lv, String _vipLevel) {
        // Joins the two values with a comma so AddTagTask can split them back, for example "12"
        // and "3" give tags ["12", "3"]. A value that itself contains a comma yields extra tags.
        new AddTagTask(_lv + "," + _vipLevel).execute();
    }

    class AddTagTask extends AsyncTask<Void, Void, String> {
        String[] tags;
        String tagString;

        public AddTagTask(String tag) {
            this.tagString = tag;
            this.tags = this.tagString.split(",");
        }

        @Override
        protected String doInBackground(Void... params) {
            String string = null;
            try {
                // Existing tags are reset before adding, so each call replaces the tag set instead
                // of adding to it.
                MainActivity.this.mPushAgent.getTagManager().reset();
                TagManager.Result result = MainActivity.this.mPushAgent.getTagManager().add(this.tags);
                Log.d("AddTagResult:", result.toString());
                string = result.toString();
                return string;
            } catch (Exception e) {
                e.printStackTrace();
                return string;
            }
        }
    }
}
