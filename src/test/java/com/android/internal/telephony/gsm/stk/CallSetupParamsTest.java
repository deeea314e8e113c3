/*
 * Checks how CallSetupParams places icons on its two TextMessage parts. With a confirmation
 * message, the first icon goes to it and the second to the call message, and after that a third
 * icon is refused; null is refused from the start. Without a confirmation message, the first icon
 * goes straight to the call message.
 */
package com.android.internal.telephony.gsm.stk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallSetupParamsTest {
    private static Bitmap icon() {
        return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void setUpCallIconsGoToConfirmationThenCall() {
        TextMessage confirm = new TextMessage();
        TextMessage call = new TextMessage();
        CommandParams params = new CallSetupParams(new CommandDetails(), confirm, call, "+4930123456");
        Bitmap first = icon();
        Bitmap second = icon();

        // A refused null does not use up a slot: first still lands on the confirmation text, not
        // on the call text.
        assertFalse(params.setIcon(null));
        assertTrue(params.setIcon(first));
        assertTrue(params.setIcon(second));
        assertFalse(params.setIcon(icon()));
        assertSame(first, confirm.icon);
        assertSame(second, call.icon);
    }

    @Test
    public void withoutConfirmationTheIconGoesToTheCallText() {
        TextMessage call = new TextMessage();
        Bitmap bitmap = icon();

        assertTrue(new CallSetupParams(new CommandDetails(), null, call, "112").setIcon(bitmap));
        assertSame(bitmap, call.icon);
    }
}
