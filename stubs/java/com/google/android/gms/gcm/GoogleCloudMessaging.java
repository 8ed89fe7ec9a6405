// Stand-in for Google Cloud Messaging's client (not served by any registry; a push service is not
// rebuilt): the scope for InstanceID tokens.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
