// Stand-in for Crashlytics (served by no registry here): a Fabric kit that records nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * None of the real kit's static methods, such as logException, are here.
 */
public class Crashlytics extends Kit {
}
