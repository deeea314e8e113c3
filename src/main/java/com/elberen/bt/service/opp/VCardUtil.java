/*
 * Imports contacts from a received vCard file into the contacts provider and reports the outcome
 * of each entry to whichever listeners are set. The file is parsed twice: a first pass counts
 * entries and estimates the character set, and a second pass builds each entry and hands it to
 * EntryCommitter. When the first pass finds more than one entry, the file is also split into
 * numbered single-entry files whose names are reported with each result. Per-call state (path,
 * duplicate action, entry count, temp-file naming) is kept in instance fields that the inner
 * committer reads, so one instance should handle one import at a time.
 */
package com.elberen.bt.service.opp;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.pim.vcard.ContactStruct;
import android.pim.vcard.EntryHandler;
import android.pim.vcard.VCardBuilder;
import android.pim.vcard.VCardBuilderCollection;
import android.pim.vcard.VCardConfig;
import android.pim.vcard.VCardDataBuilder;
import android.pim.vcard.VCardEntryCounter;
import android.pim.vcard.VCardParser;
import android.pim.vcard.VCardParser_V21;
import android.pim.vcard.VCardParser_V30;
import android.pim.vcard.VCardSourceDetector;
import android.pim.vcard.exception.VCardException;
import android.pim.vcard.exception.VCardNestedException;
import android.pim.vcard.exception.VCardVersionException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class VCardUtil {
    public static final String LOG_TAG = "VCardUtil";

    /**
     * Public and mutable; while true, storeVCard logs how long the counting pass took.
     */
    public static boolean DEBUG = true;

    /** Skip the new entry and keep the existing one. */
    private static final int DUP_ACTION_NONE = 0x00;

    /** Duplicate both existing one and new one. */
    private static final int DUP_ACTION_CREATE_NEW = 0x01;

    /** Update existing one using new one. */
    private static final int DUP_ACTION_UPDATE = 0x02;

    /**
     * Expected to hold one of the DUP_ACTION_* values; any other value makes onEntryCreated
     * neither store nor report an entry that matches an existing contact by name.
     */
    private int mDuplicateAction;

    /**
     * Result codes passed as the first argument of onOpStoreVcard; the two RES_DUP_STORED_* codes
     * are sent only when the entry matched an existing contact and the store call returned a
     * positive id.
     */
    private static final int RES_STORE_FAILED = 0x00;
    private static final int RES_STORED = 0x01;
    private static final int RES_DUP_NOT_STORED = 0x02;
    private static final int RES_DUP_STORED_NEW = 0x03;
    private static final int RES_DUP_STORED_UPDATED = 0x04;

    /**
     * Set only by the matching public storeVCard overload; onEntryCreated notifies this and
     * mOppEventLoop whenever each is non-null, so a listener left from an earlier call is notified
     * too.
     */
    private IOppEventHandler mEventHandler;

    private OppEventLoop mOppEventLoop;
    /**
     * ContentResolver object used to query, insert and update the contact
     * database provider.
     */
    private ContentResolver mContentResolver;

    /**
     * Entry count from the counting pass; above 1 it turns on file splitting and per-entry temp
     * file names.
     */
    private int mNumOfVCards;

    private String mVcardFilePath;
    private String mTempVCardFilePrefix;
    private String mTempVCardFileSuffix;
    /**
     * Advanced once per committed entry so that the nth entry is reported with the nth split file
     * name.
     */
    private int mTempVCardCount;

    /**
     * Sets the event-loop listener, then runs the shared import.
     */
    public void storeVCard(Context context, OppEventLoop oppEventLoop, String vCardFileName, int duplicateAction) {
        mOppEventLoop = oppEventLoop;
        storeVCard(context, vCardFileName, duplicateAction);
    }

    /**
     * Sets the handler listener, then runs the shared import.
     */
    public void storeVCard(Context context, IOppEventHandler eventHandler, String vCardFileName, int duplicateAction) {
        mEventHandler = eventHandler;
        storeVCard(context, vCardFileName, duplicateAction);
    }

    /**
     * Splits mVcardFilePath into one file per entry, named prefix + count + suffix with count
     * starting at 1; for example "/x/in.vcf" yields "/x/in_1.vcf", "/x/in_2.vcf" and so on.
     */
    private void initAggregateVCardProcessing() {
        int count = 0;
        int extensionIndex = mVcardFilePath.lastIndexOf(".");
        // The prefix and suffix are only set when a dot exists after the first character;
        // otherwise they keep their earlier values.
        if (extensionIndex > 0) {
            mTempVCardFileSuffix = mVcardFilePath.substring(extensionIndex);
            mTempVCardFilePrefix = mVcardFilePath.substring(0, extensionIndex) + "_";
        }

        BufferedReader reader = null;
        PrintWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(mVcardFilePath));
            String line;
            while ((line = reader.readLine()) != null) {
                // Markers are matched case-insensitively and anywhere within the line, not only at
                // its start.
                String uppercasedline = line.toUpperCase();
                if (uppercasedline.contains("BEGIN:VCARD")) {
                    count += 1;
                    try {
                        // A BEGIN line seen while a file is still open closes that file and starts
                        // the next one, so a nested card starts a new numbered file.
                        if (writer != null) {
                            writer.close();
                        }
                        writer = new PrintWriter(new FileWriter(mTempVCardFilePrefix + count + mTempVCardFileSuffix));
                        writer.println(line);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error writing to vcard file", e);
                    }
                } else if (uppercasedline.contains("END:VCARD")) {
                    if (writer != null) {
                        try {
                            writer.println(line);
                            writer.close();
                            writer = null;
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Error closing vcard file", e);
                        }
                    }
                } else {
                    // Lines outside a BEGIN/END pair have no open writer and are dropped.
                    if (writer != null) {
                        try {
                            writer.println(line);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Error writing to vcard file", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error reading  vcard file", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Runs the counting pass, then the storing pass; the storing pass runs only if the counting
     * pass parsed the file.
     */
    private void storeVCard(Context context, String vCardFileName, int duplicateAction) {
        mContentResolver = context.getContentResolver();
        mVcardFilePath = vCardFileName;
        mDuplicateAction = duplicateAction;
        List<String> errorFileNameList = new LinkedList<String>();
        long before = System.currentTimeMillis();
        try {
            if (vCardFileName != null) {
                final VCardEntryCounter counter = new VCardEntryCounter();
                final VCardSourceDetector detector = new VCardSourceDetector();
                // A single parse feeds both the counter and the charset detector.
                VCardBuilderCollection builderCollection = new VCardBuilderCollection(
                        Arrays.asList(counter, detector));

                boolean parsingAvailable;

                // Currently only one file exists at all.
                try {
                    // With throwNestedException true a nested vCard surfaces as
                    // VCardNestedException, and the catch below retries with the counter as the
                    // builder and the detector given to the parser instead.
                    parsingAvailable = readOneVCardFile("iso-8859-1", builderCollection, null,
                            true, null);
                } catch (VCardNestedException e) {
                    boolean afterReferred = false;
                    try {
                        // Nested exceptions are not rethrown on this retry; they are turned into a
                        // false result instead.
                        parsingAvailable = readOneVCardFile("iso-8859-1", counter,
                                detector, afterReferred, null);
                    } catch (VCardNestedException e1) {
                        parsingAvailable = false;
                        Log.e(LOG_TAG, "Must not reach here. " + e1);
                    }
                }

                if (DEBUG) {
                    long timeForCountingVEvents = System.currentTimeMillis() - before;
                    Log.d(LOG_TAG, "time for counting the number of vCard entries: "
                            + timeForCountingVEvents + " ms");
                }

                if (parsingAvailable) {
                    // The estimated charset is passed to the storing pass so that both passes
                    // decode the file the same way.
                    String estimatedCharset = detector.getEstimatedCharset();
                    mNumOfVCards = counter.getCount();
                    // The split runs before the storing pass, so the temp files exist by the time
                    // their names are reported for each entry.
                    if (mNumOfVCards > 1) {
                        initAggregateVCardProcessing();
                    }
                    Log.i(LOG_TAG, "Parsing one vcard............");
                    boolean result = doActuallyReadOneVCard(mContentResolver, null, estimatedCharset,
                            detector, errorFileNameList);
                    Log.i(LOG_TAG, "Done parsing one vcard......Result = " + result
                            + "......");
                } else {
                    Log.e(LOG_TAG, "Error parsing VCard!!!");
                }
            }
        } finally {
            // The list is only filled when readOneVCardFile receives it, and every call here
            // passes null.
            if (errorFileNameList != null && !errorFileNameList.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                boolean first = true;
                for (String fileName : errorFileNameList) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(", ");
                    }
                    builder.append(fileName);
                }
            }
        }
    }

    /**
     * Builds a VCardDataBuilder using the estimated charset as both source and target charset,
     * attaches an EntryCommitter, and parses the file again so that each finished entry is stored;
     * returns false only when parsing fails.
     */
    private boolean doActuallyReadOneVCard(ContentResolver resolver, Account account,
            String sourceCharset, VCardSourceDetector detector, List<String> errorFileNameList) {
        Locale.getDefault().getLanguage();
        final int vcardType = VCardConfig.getVCardTypeFromString("default");
        final VCardDataBuilder builder = (sourceCharset != null ? new VCardDataBuilder(
                sourceCharset, sourceCharset, false, vcardType, account)
                : new VCardDataBuilder(null, null, false, vcardType, account));
        // When no charset was estimated the builder is built with nulls, but the parser still
        // needs a charset, so iso-8859-1 is used for reading.
        if (sourceCharset == null) {
            sourceCharset = "iso-8859-1";
        }
        builder.addEntryHandler(new EntryCommitter());

        // False means nested cards come back as a false result rather than an exception, so the
        // catch below is not expected to run.
        boolean isReferred = false;
        try {
            if (!readOneVCardFile(sourceCharset, builder, detector, isReferred, null)) {
                Log.e(LOG_TAG, "*********CANT READ VCARD***********");
                return false;
            }
        } catch (VCardNestedException e) {
            Log.e(LOG_TAG, "Never reach here.");
        }
        return true;
    }

    /**
     * Parses mVcardFilePath into the builder, first as vCard 2.1 and then as 3.0, and returns true
     * only when one of them finishes without an error.
     */
    private boolean readOneVCardFile(String sourceCharset, VCardBuilder builder,
            VCardSourceDetector detector, boolean throwNestedException, List<String> errorFileNameList)
            throws VCardNestedException {
        FileInputStream is = null;
        try {
            final VCardParser parser;
            boolean canceled = false;
            try {
                is = new FileInputStream(mVcardFilePath);
                parser = new VCardParser_V21(detector);
                try {
                    // The canceled flag is always false here, so parsing runs to the end of the
                    // stream.
                    parser.parse(is, sourceCharset, builder, canceled);
                } catch (VCardVersionException e1) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    is = new FileInputStream(mVcardFilePath);
                    try {
                        final VCardParser parser2 = new VCardParser_V30();
                        parser2.parse(is, sourceCharset, builder, canceled);
                    } catch (VCardVersionException e2) {
                        // A file that neither parser accepts is turned into a VCardException and
                        // handled by the catch below, giving false.
                        throw new VCardException("vCard with unspported version.");
                    }
                }
                return true;
            } catch (IOException e) {
                Log.e(LOG_TAG, "IOException was emitted: " + e.getMessage());
                if (errorFileNameList != null) {
                    errorFileNameList.add(mVcardFilePath);
                }
                return false;
            } catch (VCardException e) {
                // Nested-card errors go to the caller only when it asked for them; every other
                // parse error just gives false.
                if (e instanceof VCardNestedException && throwNestedException) {
                    throw (VCardNestedException) e;
                }
                if (errorFileNameList != null) {
                    errorFileNameList.add(mVcardFilePath);
                }
                return false;
            } catch (Throwable e) {
                Log.e(LOG_TAG, "ERROR PARSING VCARD!!!!", e);
            }
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Receives each built contact from the parser, checks for an existing contact with the same
     * full name, and then adds, skips or updates it according to mDuplicateAction, reporting one
     * result code per entry.
     */
    private class EntryCommitter implements EntryHandler {

        static final String LOG_TAG = "vcard.EntryComitter";

        /**
         * Commit time in milliseconds, added up over entries and logged at the end of parsing when
         * performance logging is on.
         */
        long mTimeToCommit;

        public void onParsingStart() {
        }

        public void onParsingEnd() {
            if (VCardConfig.showPerformanceLog()) {
                Log.d(LOG_TAG, String.format("time to commit entries: %d ms", mTimeToCommit));
            }
        }

        /**
         * Inserts the contact and returns the numeric id from the last segment of the returned
         * Uri; a thrown error, a null Uri or a non-numeric segment all give -1.
         */
        private int addContact(ContactStruct contact) {
            Uri uri = null;
            try {
                uri = contact.addNew(mContentResolver);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Error add new contact", e);
            }
            if (uri != null) {
                final String id = uri.getLastPathSegment();
                try {
                    return Integer.parseInt(id);
                } catch (Throwable e) {
                    // non-numeric id is treated as failure
                }
            }
            return -1;
        }

        /**
         * Same result rules as addContact, but updates the contact with the given id instead of
         * inserting a new one.
         */
        private int updateContact(ContactStruct contact, int id) {
            Uri uri = null;
            try {
                uri = contact.update(mContentResolver, id);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Error update  contact", e);
            }
            if (uri != null) {
                final String resultId = uri.getLastPathSegment();
                try {
                    return Integer.parseInt(resultId);
                } catch (Throwable e) {
                    // non-numeric id is treated as failure
                }
            }
            return -1;
        }

        /**
         * The reported file name is the original path for a single-entry file, or the matching
         * numbered split file when the file had more than one entry.
         */
        public void onEntryCreated(ContactStruct currentContact) {
            long start = System.currentTimeMillis();
            String filename = mVcardFilePath;
            String cName = currentContact.getFullName();
            if (mNumOfVCards > 1) {
                mTempVCardCount++;
                filename = mTempVCardFilePrefix + mTempVCardCount + mTempVCardFileSuffix;
            }
            int id = 0;
            try {
                // An id of 0 or less means no contact with this name was found, including when the
                // lookup throws.
                id = currentContact.getContactIdWithName(mContentResolver, cName);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to get contact with name ", e);
            }
            if (id <= 0) {
                id = addContact(currentContact);
                // The first argument is RES_STORED for a positive id and RES_STORE_FAILED
                // otherwise, and the id, possibly -1, is passed on as well.
                if (mOppEventLoop != null) {
                    mOppEventLoop.onOpStoreVcard(id > 0 ? RES_STORED : RES_STORE_FAILED, filename,
                            cName, id);
                }
                if (mEventHandler != null) {
                    mEventHandler.onOpStoreVcard(id > 0 ? RES_STORED : RES_STORE_FAILED, filename,
                            cName, id);
                }

            } else {
                switch (mDuplicateAction) {
                // The existing contact's id is reported, and the new entry is not written.
                case DUP_ACTION_NONE: {
                    // Duplicate, so skip it
                    if (mOppEventLoop != null) {
                        mOppEventLoop.onOpStoreVcard(RES_DUP_NOT_STORED, filename, cName, id);
                    }
                    if (mEventHandler != null) {
                        mEventHandler.onOpStoreVcard(RES_DUP_NOT_STORED, filename, cName, id);
                    }
                }
                    return;
                // Stores a second contact with the same name; on success the new id replaces the
                // matched one in the report.
                case DUP_ACTION_CREATE_NEW: {
                    id = addContact(currentContact);
                    if (mOppEventLoop != null) {
                        mOppEventLoop.onOpStoreVcard(id > 0 ? RES_DUP_STORED_NEW
                                : RES_STORE_FAILED, filename, cName, id);
                    }
                    if (mEventHandler != null) {
                        mEventHandler.onOpStoreVcard(id > 0 ? RES_DUP_STORED_NEW
                                : RES_STORE_FAILED, filename, cName, id);
                    }
                }
                    return;
                // Overwrites the matched contact and reports the id returned by the update, or
                // RES_STORE_FAILED with -1.
                case DUP_ACTION_UPDATE: {
                    id = updateContact(currentContact, id);
                    if (mOppEventLoop != null) {
                        mOppEventLoop.onOpStoreVcard(id > 0 ? RES_DUP_STORED_UPDATED
                                : RES_STORE_FAILED, filename, cName, id);
                    }
                    if (mEventHandler != null) {
                        mEventHandler.onOpStoreVcard(id > 0 ? RES_DUP_STORED_UPDATED
                                : RES_STORE_FAILED, filename, cName, id);
                    }
                    break;
                }
                }
                // Only the update path and unmatched mDuplicateAction values reach this line; the
                // other duplicate cases return first, and newly added entries skip it, so their
                // time is not counted.
                mTimeToCommit += System.currentTimeMillis() - start;
            }
        }
    }
}
