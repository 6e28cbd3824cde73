/*
 * Handles a link that opens the app: it reads tenantid, orderpaymentid and amount from the link's
 * query, stores the tenant and a "login" return target in SessionVars, and starts TakePayment with
 * those values as extras. Any failure, such as a missing amount or missing link data, shows the
 * exception message in an alert.
 */
package com.ralvenix.EnvisionPayment;

import android.content.Intent;
import android.os.Bundle;

public class UriActivity extends Utilities
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        System.out.println("Start uriactivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uri_activity);

        try
        {
            // Get the Url query parameters passed in (tenantid, orderpaymentid, amount)
            String strTenantId = getIntent().getData().getQueryParameter("tenantid");
            String strOrderPayId = getIntent().getData().getQueryParameter("orderpaymentid");
            String strAmount = getIntent().getData().getQueryParameter("amount");
            // The amount in the link uses "d" in place of the decimal point, so "12d50" becomes
            // "12.50".
            strAmount = strAmount.replace("d", ".");
            Intent myIntent = new Intent(UriActivity.this, TakePayment.class);
            myIntent.putExtra("orderpaymentid", strOrderPayId);
            myIntent.putExtra("amount", strAmount);
            myIntent.putExtra("tenantid", strTenantId);
            // TakePayment's back button reads this value, and "login" sends it to MyActivity
            // rather than the pending list.
            SessionVars.strReturnActivity = "login";
            SessionVars.strTenantId = strTenantId;
            startActivityForResult(myIntent, 1);
        }
        catch (Exception e)
        {
            Alert("Error", e.getMessage());
        }
    }
}
