// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not served):
// only the scope constant SmartPaper uses.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
