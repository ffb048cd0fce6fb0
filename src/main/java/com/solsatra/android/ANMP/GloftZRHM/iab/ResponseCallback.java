/*
 * Callback that receives the response Bundle of a request sent through IABRequestHandler.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import android.os.Bundle;

abstract class ResponseCallback {
	public abstract void onResponse(Bundle res);
}
