/*
 * Stand-in for the EZVIZ (萤石) Open SDK demo's camera list screen; the camera service is not here.
 */
package com.videogo.ui.cameralist;

import android.app.Activity;

public class EZCameraListActivity extends Activity {
}
