// Stands in for the QQ open SDK (sign-in service, not served): the token Tencent hands to UserInfo.
package com.tencent.connect.auth;

public class QQToken {
}
