package com.ralvenix.EnvisionPayment;

/**
 * Values kept for the whole session.
 */
public class SessionVars
{
    public static String strTenantId;
    public static String strEmployeeId;
    public static String strReturnActivity;
}
