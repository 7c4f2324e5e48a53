// Stand-in for Fabric's Kit base class (not served): a named add-on that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
