package com.android.internal.telephony.gsm.stk;

/**
 * The details of a proactive command, handed to the parameters built for it.
 */
class CommandDetails {
}
