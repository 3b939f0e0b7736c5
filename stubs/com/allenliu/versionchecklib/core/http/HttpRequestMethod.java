// Stands in for AllenVersionChecker's request methods (com.allenliu.versionchecklib, not served).
package com.allenliu.versionchecklib.core.http;

public enum HttpRequestMethod {
    /** The params go as a form body. */
    POST
}
