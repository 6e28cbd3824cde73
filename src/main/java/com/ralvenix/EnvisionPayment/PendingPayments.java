/*
 * An activity subclass with no members of its own, so it behaves exactly as Activity does.
 */
package com.ralvenix.EnvisionPayment;

import android.app.Activity;

public class PendingPayments extends Activity
{
}
