// Stand-in for the exception of Samsung's device SDK (com.samsung.android.sdk.SsdkUnsupportedException):
// thrown by SsdkInterface.initialize when the device cannot run the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
}
