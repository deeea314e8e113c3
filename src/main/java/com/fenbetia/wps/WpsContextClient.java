/*
 * Periodic location API bound to an Android environment built from the context.
 */
package com.fenbetia.wps;

import android.content.Context;

final class WpsContextClient extends AbstractPeriodicLocationApi {
	WpsContextClient(Context anAppContext) {
		super(new com.fenbetia.AndroidEnvironment(anAppContext));
	}
}
