// Stand-in for Samsung's device SDK base interface (com.samsung.android.sdk.SsdkInterface), which no
// registry serves: the members that D2D implements.
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface {
	void initialize(Context context) throws SsdkUnsupportedException;

	boolean isFeatureEnabled(int feature);

	int getVersionCode();

	String getVersionName();
}
