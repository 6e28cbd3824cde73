/*
 * An activity subclass that declares no members, so everything comes from Activity itself.
 */
package com.ralvenix.EnvisionPayment;

import android.app.Activity;

public class MyActivity extends Activity
{
}
