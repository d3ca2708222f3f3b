/* Stand-in for the Fabric SDK's Kit (crash reporting service, not rebuilt here): a marker base class. */
package io.fabric.sdk.android;

public abstract class Kit {
}
