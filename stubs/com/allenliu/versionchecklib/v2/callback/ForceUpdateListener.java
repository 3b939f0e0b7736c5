// Stands in for AllenVersionChecker's forced-update callback (com.allenliu.versionchecklib, not served).
package com.allenliu.versionchecklib.v2.callback;

public interface ForceUpdateListener {
    /** Called when the user cancels an update that is forced. */
    void onShouldForceUpdate();
}
