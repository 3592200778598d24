// Stand-in for the Fabric SDK (io.fabric.sdk.android, not served): a kit that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
