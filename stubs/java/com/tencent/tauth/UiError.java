// Stand-in for the QQ SDK (com.tencent.tauth), which can't be had: the app only receives it in onError.
package com.tencent.tauth;

/**
 * Empty here; the SDK's UiError carries errorCode, errorMessage and errorDetail.
 */
public class UiError {
}
