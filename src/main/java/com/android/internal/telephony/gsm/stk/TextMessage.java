package com.android.internal.telephony.gsm.stk;

import android.graphics.Bitmap;

/**
 * A text of a proactive command, with the icon shown beside it (null until one is set).
 */
class TextMessage {
    Bitmap icon = null;
}
