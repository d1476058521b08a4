// Stand-in for the 360 game SDK's ContainerActivity (sign-in and billing can't be had here): a plain Activity.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
