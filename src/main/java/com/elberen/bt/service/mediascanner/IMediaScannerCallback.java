package com.elberen.bt.service.mediascanner;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Told by MediaScannerEngine when the files of a scanFiles call have been scanned.
 */
public interface IMediaScannerCallback {
    void onResultsAvailable(ArrayList<String> fileNames, ArrayList<Uri> uris);
}
