/*
 * Stand-in for Smack's Android set-up class, which the smack 4.0.7 artifacts on the class path
 * do not include. On Android it installs what the platform lacks; on the JVM that runs the app
 * here Smack needs nothing extra (without a DNS resolver it connects to the service domain on
 * port 5222), so init only loads Smack's configuration.
 */
package org.jivesoftware.smack;

import android.content.Context;

/**
 * One-time Smack initialisation; init may be called any number of times and always returns the
 * same instance.
 */
public final class SmackAndroid {

    private static SmackAndroid instance;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            // Loading SmackConfiguration reads smack-config.xml and runs its startup classes.
            SmackConfiguration.getVersion();
            instance = new SmackAndroid();
        }
        return instance;
    }
}
