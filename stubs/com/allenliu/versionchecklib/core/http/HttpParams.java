// Stands in for AllenVersionChecker's request parameters (com.allenliu.versionchecklib, not served).
package com.allenliu.versionchecklib.core.http;

import java.util.LinkedHashMap;

public class HttpParams extends LinkedHashMap<String, Object> {
}
