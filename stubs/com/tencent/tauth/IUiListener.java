// Stands in for the QQ open SDK (sign-in service, not served): the listener its calls report to.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
