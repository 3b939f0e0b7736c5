// Stands in for the QQ open SDK (sign-in service, not served): an error handed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
}
