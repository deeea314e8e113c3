package com.fenbetia.wps;

import android.content.Context;

final class WpsContextClient extends _firmwaref {
	WpsContextClient(Context anAppContext) {
		// The context wrapper is fully qualified because the superclass has the same simple name.
		super(new com.fenbetia._firmwaref(anAppContext));
	}
}
