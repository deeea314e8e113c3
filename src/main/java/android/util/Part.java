/*
 * Parses and holds the MIME headers of one part of a multipart body. parseHeader reads the header
 * bytes one at a time from the stream held by a MultiPartStream and splits each line at its first
 * colon. It lowercases the name and stores recognised values in the public fields, pulling the
 * boundary, start and start-info parameters out of content-type. It returns at the blank line that
 * ends the headers, or when the stream ends. isMultiPart then checks the parsed type, and Chunk is
 * a byte buffer with a fill count.
 */
package android.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class Part {

	public static final int CR = 13;
	public static final int LF = 10;
	private static final String CONTENT_TYPE = "content-type";
	private static final String CONTENT_LOCATION = "content-location";
	private static final String CONTENT_ID = "content-id";
	private static final String CACHE_CONTROL = "cache-control";
	private static final String CONTENT_TRANSFER_ENCODING = "content-transfer-encoding";
	private static final String CONTENT_DISPOSITION = "content-disposition";
	private static final String CONTENT_ENCODING = "content-encoding";
	private static final String CONTENT_LEN = "content-length";
	private static final String CONN_DIRECTIVE = "connection";
	private static final String LAST_MODIFIED = "last-modified";
	private static final String EXPIRES = "expires";
	private static final String REFRESH = "refresh";

	// hashCode() values of the header names above, usable as switch labels
	private static final int HASH_CONTENT_TYPE = 785670158;
	private static final int HASH_CONTENT_TRANSFER_ENCODING = -1007298399;
	private static final int HASH_CONTENT_LOCATION = -2010061175;
	private static final int HASH_CONTENT_ID = 264504047;
	private static final int HASH_CACHE_CONTROL = -208775662;
	private static final int HASH_CONTENT_DISPOSITION = -1267267485;
	private static final int HASH_CONTENT_ENCODING = 2095084583;
	private static final int HASH_LAST_MODIFIED = 150043680;
	private static final int HASH_EXPIRES = -1309235404;

	private static final String LOGTAG = "Part";

	private static final String START = "start=";

	private static final String BOUNDARY = "boundary=";

	private static final String STARTINFO = "start-info=";

	// Instance variables
	public String mContentType;

	public String mContentLocation; // Url

	public String mBoundary;

	public String mContentDisposition;

	public String mContentTransferEncoding;

	public String mContentId; // Content-ID

	public String mExpires;

	public String mUrl;

	public String mcharset; // character encoding scheme

	public String mCacheControl;

	public String mLastModified;

	public int mLength; // length of the body of the part

	/**
	 * The two lists are always appended together, so index i of the names pairs with index i of
	 * the values. Repeated headers are kept in arrival order.
	 */
	public ArrayList<String> mExtraHeaderNames = new ArrayList<String>(6);// to store extra header names if any
	public ArrayList<String> mExtraHeaderValues = new ArrayList<String>(6);// to store extra header values if any

	public String mStart;

	public String mStartInfo;

	public byte[] data = null;
	
	public boolean isPresentable = false;

	/**
	 * Sets only the boundary and content type; the other string fields start null.
	 */
	public Part(String bound, String cType) {
		mUrl = null;
		mContentType = cType;
		mBoundary = bound;
		mContentDisposition = null;
		mContentTransferEncoding = null;
		mContentLocation = null;
		mcharset = null;
		mContentId = null;
		mExpires = null;
	}

	public Part() {
	}

	/**
	 * parseHeader lowercases the type only when it has parameters, so the comparison lowercases it
	 * here. Padding spaces are accepted only for the mixed and related subtypes.
	 */
	public boolean isMultiPart() {
		return mContentType != null && (mContentType.trim().toLowerCase().equals("multipart/mixed")
				|| mContentType.trim().toLowerCase()
						.equals("multipart/related") || mContentType
				.toLowerCase().equals("multipart/alternative"));
	}

	/* Part header parser code */
	void parseHeader(MultiPartStream ms) {
		// transferBuf collects the characters of the current line and transferBufPos is its fill
		// count. isCRLF is true only right after a line ending, because storing any ordinary
		// character clears it. isEndOfHeaders marks a doubled ending seen directly after a line.
		char[] transferBuf = new char[256];
		int pos, rc = -1, tmpVal = -1, transferBufPos = 0;
		boolean isCRLF = false;
		boolean isEndOfHeaders = false;
		String val;
		Log.v(LOGTAG, "Entered parseHeader");

		try {
			rc = ms.in.read();
		} catch (IOException e) {
			e.printStackTrace();
		}
		while (rc != -1) {
			if (rc == CR || rc == LF) { // end of a header line
				// Because isCRLF is cleared by every stored character, this arm fires only when a
				// line ending follows another with nothing between them, which is the blank line.
				if ((rc == CR || rc == LF) && isCRLF) {
					// empty line: end of the headers, consume the LF of a CRLF
					Log.v(LOGTAG, "REACHED CRLF CRLF");
					// The byte after the CR is read and discarded as its LF without being checked.
					if (rc == CR) {
						try {
							ms.in.read();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return;
				}

				if (rc == CR || rc == LF) {
					try {
						// Peeks one byte to classify the ending: CR LF is one ending, CR CR or LF
						// LF ends the headers, and anything else is pushed back to start the next
						// line.
						tmpVal = ms.in.read(); // read the next value
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (rc == CR) {
						Log.v(LOGTAG, "REACHED CR");

						if (tmpVal == LF) {
							isCRLF = true;
							Log.v(LOGTAG, "REACHED LF");
						} else if (tmpVal == CR) {
							Log.v(LOGTAG, "REACHED CR");
							isEndOfHeaders = true;
						} else {
							isCRLF = true;
							try {
								ms.in.unread(tmpVal);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else if (rc == LF) {
						Log.v(LOGTAG, "REACHED LF");

						if (tmpVal == LF) {
							Log.v(LOGTAG, "REACHED LF");
							isEndOfHeaders = true;
						} else {
							isCRLF = true;
							try {
								ms.in.unread(tmpVal);
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}

				}
				// Only the characters filled so far are used, so the zeroed tail of the buffer
				// never enters the line.
				String s = new String(transferBuf, 0, transferBufPos);
				Log.v(LOGTAG, "Header  = " + s + "header length = "
						+ s.length());

				pos = s.indexOf(':');
				// Lines without a colon are dropped. The next byte is read here because continue
				// skips the read at the bottom of the loop.
				if (pos == -1) {
					// if colon does not exist continue with parsing headers
					try {
						rc = ms.in.read();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (isCRLF) { // point to next buffer
						Arrays.fill(transferBuf, '\0');
						transferBufPos = 0;
					}

					continue;
				}
				Log.v(LOGTAG, "Position = " + pos);
				String hdrNameStr = s.substring(0, pos).trim()
						.toLowerCase();
				if (hdrNameStr.length() == 0) {
					// if header name is empty continue with parsing headers
					try {
						rc = ms.in.read();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (isCRLF) {
						Arrays.fill(transferBuf, '\0');
						transferBufPos = 0;
					}
					continue;
				}
				// Moves past the colon and any spaces. trim then removes trailing whitespace from
				// the value.
				pos = pos + 1;
				Log.v(LOGTAG, "Position = " + pos);
				// now skip to the first character of the value
				while (pos < s.length() && s.charAt(pos) == ' ')
					pos++;

				val = s.substring(pos).trim();
				Log.v(LOGTAG, "Value  = " + val + "ValueLength = "
						+ val.length());

				// Equal hashes do not prove equal strings, so each case checks the name again with
				// equals.
				switch (hdrNameStr.hashCode()) {
				case HASH_CONTENT_TYPE:
					if (hdrNameStr.equals(CONTENT_TYPE)) {
						// The type is lowercased only in this branch. The parameters are then
						// searched anywhere in the value, in no fixed order.
						int valPos = val.indexOf(';');
						if (valPos != -1) {
							// Content-type field has parameters
							mContentType = val.substring(0, valPos).toLowerCase();
							Log.v(LOGTAG, "Content-Type  = " + mContentType);
							StringBuilder partBuf;

							// Example: for boundary="abc", partBuf is boundary="abc" (length 14).
							// The value starts at 10 after the '=' and the quote. The scan stops
							// at 13, the quote loop backs it up to 12, and substring(10, 13) gives
							// abc.
							int bPos = val.indexOf(BOUNDARY);

							if (bPos != -1) {
								partBuf = new StringBuilder(val.substring(bPos, val
										.length()));
								Log.v(LOGTAG, "Boundary String  = "
										+ partBuf.toString());
								int bValpos = partBuf.indexOf("=");
								bValpos++;
								int bValEndPos;
								Log.v(LOGTAG, "Boundary String Length  = "
										+ partBuf.length());

								while (partBuf.charAt(bValpos) == '\"'
										|| partBuf.charAt(bValpos) == ' ')
									bValpos++;

								bValEndPos = bValpos;
								while (partBuf.charAt(bValEndPos) != ';'
										&& partBuf.charAt(bValEndPos) != '\r'
										&& partBuf.charAt(bValEndPos) != '\n'
										&& partBuf.charAt(bValEndPos) != ' ') {
									Log
											.v(
													LOGTAG,
													"Boundary String Char At Start Position  = "
															+ partBuf
																	.charAt(bValEndPos));
									bValEndPos++;
									// The scan stops at the last index, so charAt never runs past
									// the end. That last character is kept unless it is a quote or
									// a delimiter.
									if (bValEndPos == (partBuf.length() - 1)) {
										break;
									}
								}

								// Steps back off the delimiter so that bValEndPos is the last
								// character of the value.
								if (partBuf.charAt(bValEndPos) == ';' || partBuf.charAt(bValEndPos) == '\r'
										|| partBuf.charAt(bValEndPos) == '\n') {
									bValEndPos--;
								} else if (partBuf.charAt(bValEndPos) == ' ') {
									bValEndPos--;
								}
								while (partBuf.charAt(bValEndPos) == '\"') {
									bValEndPos--;
								}
								String tmpBoundary = partBuf.substring(bValpos,
										bValEndPos + 1);

								mBoundary = tmpBoundary;
								Log.v(
										LOGTAG,
										"Boundary Final Value  = "
												+ tmpBoundary);

							}

							// multi-part/related sub-part may have these fields
							bPos = val.indexOf(START);

							// Example: for start="<root>", the value starts at 7 ('<'). The scan
							// stops at 13 (the quote), which is backed up to 12 ('>'). bValpos
							// then becomes 8, so substring(8, 12) gives root and mStart becomes
							// cid:root, the same cid: form that mContentId uses.
							if (bPos != -1) {
								partBuf = new StringBuilder(val.substring(bPos, val.length()));

								int bValpos = partBuf.indexOf("=");
								bValpos++;
								int bValEndPos;

								while (partBuf.charAt(bValpos) == '\"' || partBuf.charAt(bValpos) == ' ')
									bValpos++;

								bValEndPos = bValpos;

								while (partBuf.charAt(bValEndPos) != ';' && partBuf.charAt(bValEndPos) != '\r'
										&& partBuf.charAt(bValEndPos) != '\n' && partBuf.charAt(bValEndPos) != ' ') {
									Log.v(LOGTAG, "START String Char At Start Position  = "
											+ partBuf.charAt(bValEndPos));
									bValEndPos++;
									if (bValEndPos == (partBuf.length() - 1))
										break;
								}

								if (partBuf.charAt(bValEndPos) == ';' || partBuf.charAt(bValEndPos) == '\r'
										|| partBuf.charAt(bValEndPos) == '\n')
									bValEndPos--;
								else if (partBuf.charAt(bValEndPos) == ' ')
									bValEndPos--;

								while (partBuf.charAt(bValEndPos) == '\"')
									bValEndPos--;

								// drop the enclosing angle brackets
								bValpos++;
								String tmpStart = "cid:" + partBuf.substring(bValpos, bValEndPos);
								mStart = tmpStart;

								Log.v(LOGTAG, "Start Field Final Value  = " + tmpStart);

							}

							// multi-part/related sub-part may have these fields
							bPos = val.indexOf(STARTINFO);

							if (bPos != -1) {
								partBuf =  new StringBuilder(val.substring(bPos, val.length()));

								int bValpos = partBuf.indexOf("=");
								bValpos++;
								int bValEndPos;

								while (partBuf.charAt(bValpos) == '\"'
										|| partBuf.charAt(bValpos) == ' ')
									bValpos++;

								bValEndPos = bValpos;

								while (partBuf.charAt(bValEndPos) != ';'
										&& partBuf.charAt(bValEndPos) != '\r'
										&& partBuf.charAt(bValEndPos) != '\n'
										&& partBuf.charAt(bValEndPos) != ' ') {
									Log
											.v(
													LOGTAG,
													"START-INFO String Char At Start Position  = "
															+ partBuf
																	.charAt(bValEndPos));
									bValEndPos++;
									if (bValEndPos == (partBuf.length() - 1))
										break;
								}

								if (partBuf.charAt(bValEndPos) == ';'
										|| partBuf.charAt(bValEndPos) == '\r'
										|| partBuf.charAt(bValEndPos) == '\n')
									bValEndPos--;
								else if (partBuf.charAt(bValEndPos) == ' ')
									bValEndPos--;

								while (partBuf.charAt(bValEndPos) == '\"')
									bValEndPos--;

								// drop the enclosing angle brackets
								bValpos++;
								String tmpstartInfo = "cid:" + partBuf.substring(bValpos, bValEndPos);
								mStartInfo = tmpstartInfo;

								Log.v(
										LOGTAG,
										"Start-Info Field Final Value  = "
												+ tmpstartInfo);

							}

						} else {
							// Without parameters the value is stored as sent, with its case
							// unchanged.
							mContentType = val;

						}
					}
					break;
				case HASH_CONTENT_LOCATION:
					if (hdrNameStr.equals(CONTENT_LOCATION)) {
						Log.v(LOGTAG, "CONTENT_LOCATION = " + val);

						mContentLocation = val;
					}
					break;
				case HASH_CONTENT_ID:
					// Example: <img1@x> becomes cid:img1@x, while a value without brackets only
					// gets the prefix.
					if (hdrNameStr.equals(CONTENT_ID)) {
						// store the ID without its angle brackets, if it has them, as a cid: reference
						String contentId = "cid:"+ (val.startsWith("<") && val.endsWith(">") ? val.substring(1, val.length() - 1) : val);
						Log.v(LOGTAG, "CONTENT_ID = " + contentId);
						mContentId = contentId;
					}
					break;
				case HASH_CONTENT_TRANSFER_ENCODING:
					if (hdrNameStr.equals(CONTENT_TRANSFER_ENCODING)) {
						Log.v(LOGTAG, "CONTENT_TRANSFER_ENCODING = " + val);
						mContentTransferEncoding = val;
					}
					break;
				case HASH_CONTENT_DISPOSITION:
					if (hdrNameStr.equals(CONTENT_DISPOSITION)) {
						mContentDisposition = val;

					}
					break;
				// Expires, cache-control and last-modified fall through to default, so their
				// values are also appended to the extra lists, as is every unrecognised header.
				// The other known headers break before default.
				case HASH_EXPIRES:
					if (hdrNameStr.equals(EXPIRES)) {
						Log.v(LOGTAG, "EXPIRES = " + val);
						mExpires = val;
					}
					// falls through
				case HASH_CACHE_CONTROL:
					if (hdrNameStr.equals(CACHE_CONTROL)) {
						Log.v(LOGTAG, "CACHE_CONTROL = " + val);
						mCacheControl = val;
					}
					// falls through
				case HASH_LAST_MODIFIED:
					if (hdrNameStr.equals(LAST_MODIFIED)) {
						Log.v(LOGTAG, "LAST_MODIFIED = " + val);
						mLastModified = val;
					}
					// falls through
				default:
					mExtraHeaderNames.add(hdrNameStr);// stores header names into arraylist
					mExtraHeaderValues.add(val);// stores header values into arraylist

					break;

				} // switch ends here

				// The doubled line ending was already consumed together with this line, so the
				// headers end once it is stored.
				if (isEndOfHeaders) {
					return;
				}

				if (isCRLF) { // point to next
					// buffer and reset the
					// length counter
					Arrays.fill(transferBuf, '\0');
					transferBufPos = 0;
				}
			}

			else {
				// Doubles the buffer, for example from 256 to 512 characters, so a long header
				// line is not cut.
				if (transferBufPos == transferBuf.length) {
					transferBuf = Arrays.copyOf(transferBuf, transferBuf.length * 2);
				}
				transferBuf[transferBufPos++] = (char) rc;
				isCRLF = false;
			}

			try {
				// A read error is treated as the end of the stream, which ends the loop.
				rc = ms.in.read();
			} catch (IOException e) {
				e.printStackTrace();
				rc = -1;
			}

		}
	}

	/**
	 * Inner byte buffer: mLength counts the bytes in use and isFull is a flag for callers. The
	 * constructor sizes the array and starts it empty and not full.
	 */
	public class Chunk {
		public byte[] mArray;
		public int mLength;
		public boolean isFull;

		public Chunk(int length) {
			mArray = new byte[length];
			mLength = 0;
			isFull = false;
		}
	}
}
