// Stand-in for Fabric's Kit (served by no registry here): a kit that Fabric.with accepts.
package io.fabric.sdk.android;

/**
 * Declares none of the abstract methods that Fabric's Kit requires, such as getIdentifier,
 * getVersion and doInBackground.
 */
public abstract class Kit {
}
