/*
 * An activity subclass with no members of its own, so only Activity's own behaviour runs.
 */
package com.ralvenix.EnvisionPayment;

import android.app.Activity;

public class CaptureSignature extends Activity
{
}
