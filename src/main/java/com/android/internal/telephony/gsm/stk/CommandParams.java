package com.android.internal.telephony.gsm.stk;

import android.graphics.Bitmap;

/**
 * Container for the parameters of a proactive command.
 */
class CommandParams {
    CommandDetails cmdDet;

    CommandParams(CommandDetails cmdDet) {
        this.cmdDet = cmdDet;
    }

    /**
     * Returns true only when the icon was stored. These parameters hold no text to carry an icon,
     * so none is stored here; subclasses with texts override this.
     */
    boolean setIcon(Bitmap icon) {
        return false;
    }
}
