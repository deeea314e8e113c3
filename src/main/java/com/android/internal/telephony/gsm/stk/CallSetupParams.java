package com.android.internal.telephony.gsm.stk;

import android.graphics.Bitmap;

/**
 * Container for Call setup command parameters.
 *
 */
class CallSetupParams extends CommandParams {
    TextMessage confirmMsg;
    TextMessage callMsg;
    String address = null;

    /**
     * Either message may be null; setIcon skips a null one.
     */
    CallSetupParams(CommandDetails cmdDet, TextMessage confirmMsg,
            TextMessage callMsg, String address) {
        super(cmdDet);
        this.confirmMsg = confirmMsg;
        this.callMsg = callMsg;
        this.address = address;
    }

    /**
     * Returns true only when the icon was stored. A null icon changes nothing, and an icon never
     * replaces one already set.
     */
    @Override
    boolean setIcon(Bitmap icon) {
        if (icon == null) {
            return false;
        }

        // The retrieved icon is applied only once, either to 'confirmMsg'
        // or, if that one already has an icon, to 'callMsg'.
        if (confirmMsg != null && confirmMsg.icon == null) {
            confirmMsg.icon = icon;
            return true;
        } else if (callMsg != null && callMsg.icon == null) {
            callMsg.icon = icon;
            return true;
        }

        return false;
    }
}
