/*
 * Decides whether a text message is one of a fixed set of remote-control commands by comparing its
 * first whitespace-separated word with the sixteen command constants. As shown, both public entry
 * points return false without reading their arguments, so the only matching logic in the class is
 * the private isMTCmd check.
 */
package com.android.samsung.MobileTracker;

import android.content.Context;

import java.util.StringTokenizer;

public class MTMessageParser {

	private static final boolean DBG = false;
	private static final String TAG = "MTMessageParser";

	public static final String MT_URI = "content://com.samsung.mobileTracker.provider.MTContentProvider";

	static final String PASSWD_KEY = "passwd";

	/**
	 * The command word for this constant is PHONELOCK, so a message starting with "SETPL" does not
	 * match it; only the literal strings assigned here are recognised.
	 */
	private static final String RM_CMD_SETPL = "PHONELOCK";
	private static final String RM_CMD_SETPLD = "SETPLD";
	private static final String RM_CMD_SETPVL = "SETPVL";
	private static final String RM_CMD_RESETPVL = "RESETPVL";
	private static final String RM_CMD_HIDEUSRDATA = "HIDEUSRDATA";
	private static final String RM_CMD_UNHIDEUSRDATA = "UNHIDEUSRDATA";
	private static final String RM_CMD_DELUSRDATA = "DELUSRDATA";
	private static final String RM_CMD_SETCALLFWD = "SETCALLFWD";
	private static final String RM_CMD_DEACTCALLFWD = "DEACTCALLFWD";
	private static final String RM_CMD_SETMSGFWD = "SETMSGFWD";
	private static final String RM_CMD_RESETMSGFWD = "RESETMSGFWD";
	private static final String RM_CMD_GETLOCINFO = "GETLOCINFO";
	private static final String RM_CMD_GETPBKA = "GETPBKA";
	private static final String RM_CMD_GETPBKG = "GETPBKG";
	private static final String RM_CMD_GETPBKW = "GETPBKW";
	private static final String RM_CMD_GETPBK = "GETPBK";

	public static boolean msgFwdFlag(Context context) {
	    return false;
	}

	public static boolean messageParser(String message, Context context) {
	    return false;
	}

	/**
	 * Splits the body with StringTokenizer's default delimiters (space, tab, newline, carriage
	 * return, form feed) and stores every token, though only the first is compared. A null body
	 * returns false without tokenising.
	 */
	private static boolean isMTCmd(String messageBody) {

		if (messageBody != null) {
			StringTokenizer st = new StringTokenizer(messageBody);
			String[] msgTockens = new String[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				msgTockens[i] = st.nextToken();
				i++;
			}

			// The length check covers an empty or all-whitespace body, which yields zero tokens.
			// Matching is exact and case-sensitive: "GETPBK 1234" returns true, while "getpbk" or
			// "GETPBKX" return false, and a command word that appears later in the message is
			// ignored.
			if (msgTockens.length > 0
					&& (msgTockens[0].equals(RM_CMD_SETPL)
					|| msgTockens[0].equals(RM_CMD_SETPLD)
					|| msgTockens[0].equals(RM_CMD_SETPVL)
					|| msgTockens[0].equals(RM_CMD_RESETPVL)
					|| msgTockens[0].equals(RM_CMD_HIDEUSRDATA)
					|| msgTockens[0].equals(RM_CMD_UNHIDEUSRDATA)
					|| msgTockens[0].equals(RM_CMD_DELUSRDATA)
					|| msgTockens[0].equals(RM_CMD_GETPBKA)
					|| msgTockens[0].equals(RM_CMD_GETPBKG)
					|| msgTockens[0].equals(RM_CMD_GETPBKW)
					|| msgTockens[0].equals(RM_CMD_GETPBK)
					|| msgTockens[0].equals(RM_CMD_SETCALLFWD)
					|| msgTockens[0].equals(RM_CMD_DEACTCALLFWD)
					|| msgTockens[0].equals(RM_CMD_SETMSGFWD)
					|| msgTockens[0].equals(RM_CMD_RESETMSGFWD)
					|| msgTockens[0].equals(RM_CMD_GETLOCINFO))) {

				return true;
			}
		}
		return false;
	}
}
