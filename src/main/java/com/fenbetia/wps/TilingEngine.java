package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.HasMac;
import com.fenbetia.ListUtils;
import com.fenbetia.SkyhookLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class that handles tilings and uses the downloaded tiles for
 * lookup.
 * 
 * It monitors the access points seen by the user to decide if more
 * tiles need to be downloaded.
 */

public final class TilingEngine {
    /**
     * The tiling client listener
     */

    /*
     * The tile download handler is not in the synchronized context, so
     * that no lock is held while the tile file is written.
     */

    private final TilingCallback listener = new TilingCallback() {
        /**
         * Called when the tiling client fires a tile download failure event
         * 
         * @see com.fenbetia.wps.TilingClientListener#onTileFailure
         */
        @Override
        public void onTileFailure(int reason, String message) {
            // A failed tile is not retried; the chain moves on to the next pending tile.
            // downloadNextTile takes the engine lock itself.
            log.error("TilingClient fired tile download failure (" + reason + ") " + message);

            // we have to forward it to the tiling engine as well
            downloadNextTile();
        }


        /**
         * Called when the tiling client receives a tile
         * 
         * @see com.fenbetia.wps.TilingClientListener#onTileRS
         */
        @Override
        public void onTileRS(Tile tile, InputStream is) {
            // Called without the engine lock, so writing the file does not block get. Only the
            // cache update inside saveTile locks. A save failure is logged and the next tile still
            // starts.
            log.debug("received TileRS");

            try {
                saveTile(tile, is);

                if (log.isDebugEnabled()) {
                    log.debug("downloaded tile " + tile);
                }
            } catch (IOException e) {
                log.error("failed to save tile " + tile, e);
            }

            // continue with the next tile
            downloadNextTile();
        }


        /**
         * Called when the tiling client fires a tiling failure event
         * 
         * @see com.fenbetia.wps.TilingClientListener#onTilingFailure
         */
        @Override
        public void onTilingFailure(int reason, String message) {
            // The lock makes the reset of tilingInProgress and the rollback atomic with respect to
            // get and postTilingRQ.
            log.error("TilingClient fired tiling failure (" + reason + ") " + message);

            // we have to forward it to the tiling engine as well
            synchronized (TilingEngine.this) {
                handleTilingFailure();
            }
        }


        /**
         * Called when the tiling client gets a TilingRS
         * 
         * @see com.fenbetia.wps.TilingClientListener#onTilingRS
         */
        @Override
        public void onTilingRS(LinkedList<Tile> tiles) {
            if (log.isDebugEnabled()) {
                log.debug("location server returned " + tiles.size() + " tiles");
            }

            // we have to forward it to the tiling engine as well
            synchronized (TilingEngine.this) {
                // The APs must be read before clearSnapshot below, since they belong to the
                // snapshot taken when the request was posted.
                assert tilingInProgress;
                tilingInProgress = false;

                // get a snapshot of our current scans - if the server
                // returned 0 tiles, we'll add an entry to the null
                // cache
                ArrayList<AccessPoint> aps = scanHistory.getSnapshot().getLastScan().getAPs();

                // wipe out any other data that we might be storing in the history, as it has just been handled
                scanHistory.clearSnapshot();

                // An empty reply stores this AP set in the null-tile cache so postTilingRQ skips
                // it later. The asserts mirror those in postTilingRQ, since both build the key
                // from the same sorted, unique list.
                if (tiles.isEmpty()) {
                    // make sure we add a new entry that will make
                    // this not be hit next time around
                    log.debug("adding entry to null-tile cache");
                    assert ListUtils.isSorted(aps, HasMac.COMPARATOR);
                    assert ListUtils.elementsAreUnique(aps, HasMac.COMPARATOR);
                    nullTileCache.add(new ScanData(aps, null, null), Boolean.valueOf(true));
                } else {
                    // the first tile in the list is the main tile
                    String name = tiles.getFirst().quadKey();

                    if (log.isDebugEnabled()) {
                        if (mainTile.equals(name)) {
                            log.debug("main tile remains " + mainTile);
                        } else {
                            log.debug("switching to main tile " + name + " from " + (mainTile.length() == 0 ? "unknown" : mainTile) + " as suggested by server");
                        }
                    }

                    // mark main tile
                    mainTile = name;

                    // save the list of tiles we may need to download
                    pendingTiles = new LinkedList<Tile>(tiles);
                    // Fixes the denominator for progress: completedTileCount is totalTiles minus
                    // the tiles still pending.
                    totalTiles = pendingTiles.size();

                    if (log.isDebugEnabled()) {
                        log.debug(totalTiles + " tiles to download");
                    }

                    // If a chain is already running, it takes the new list on its next callback
                    // instead of a second chain being started.
                    if (!downloading) {
                        downloading = true;
                        downloadNextTile();
                    }
                }
            }
        }
    };

    /**
     * The cache of "null results" from server. This is kept to prevent
     * the client from repeatedly trying to resolve the same location
     * returning no tiles each time.
     */
    private final LruCache<ScanData, Boolean> nullTileCache = new LruCache<ScanData, Boolean>();

    /**
     * The amount of history we buffer, in number of scans
     */
    private static final int MAC_HISTORY_SIZE = 1000;

    /**
     * The estimated TilingRQ size, in bytes, at which a request is sent
     */
    private static final int MAX_TILING_RQ_SIZE = 25600;

    /**
     * The history of access points seen and uploaded to the server
     */
    private final SnapshotBuffer scanHistory = new SnapshotBuffer(MAC_HISTORY_SIZE);

    /**
     * The tiles downloaded from the server.
     */
    private final TileStore tileCache;

    /**
     * The listener that's notified when we download tiles
     */
    private final TilingListener tilingListener;

    /**
     * The path where the tiles are saved
     */
    private String tilePath = null;

    /**
     * The main tile, i.e. the tile we're currently in
     */
    private String mainTile = "";

    /**
     * True if we have a tiling request outstanding to the server
     */
    private boolean tilingInProgress = false;

    /**
     * True if we're downloading tiles
     */
    private boolean downloading = false;

    /**
     * True if a TilingRQ is pending
     */
    private boolean tilingRQPending = false;

    /**
     * The tiles we're trying to download
     */
    private LinkedList<Tile> pendingTiles = new LinkedList<Tile>();

    /**
     * The number of tiles being downloaded
     */
    private int totalTiles = 0;

    /**
     * Our log
     */
    private final SkyhookLogger log = SkyhookLogger.getLogger(TilingEngine.class);

    /**
     * The tiling client
     */
    private final TilingClient tilingClient;


    /**
     * Constructor
     * 
     * @param authentication
     *            authentication
     * @param params
     *            tiling parameters
     */
    public TilingEngine(WPSAuthentication authentication, TilingParams params) {
        if (authentication == null || params == null || params.getPath() == null) {
            throw new IllegalArgumentException("(authentication, params, params.getPath()) = (" + authentication + "," + params + "," + (params != null ? params.getPath() : "null") + ")");
        }

        // A trailing separator lets file names be appended directly, e.g. "/data/tiles" becomes
        // "/data/tiles/".
        if (params.getPath().length() > 0 && !params.getPath().endsWith(File.separator)) {
            this.tilePath = params.getPath() + File.separator;
        } else {
            this.tilePath = params.getPath();
        }

        this.tileCache = new TileStore(authentication, params.getMaxDataSizeTotal());
        this.tilingListener = params.getListener();
        this.tilingClient = new TilingClient(authentication, params.getMaxDataSizePerSession(), listener);

        loadExistingTiles();
    }


    /**
     * Prepares for posting a tiling request to the location server
     */
    private void setTilingRQPending() {
        assert !tilingInProgress;
        tilingRQPending = true;
    }


    /**
     * Saves a tile into a file in the tile path.
     * 
     * @param tile
     *            the tile to save
     * @param is
     *            the stream to read the tile data from
     * @throws IOException
     *             on error
     */
    private void saveTile(Tile tile, InputStream is) throws IOException {
        // the file is named after the tile
        String tilefn = tilePath + tile + ".dat";

        // The file name is built from the tile, so a name that resolves outside the tile path, for
        // example through "..", is refused before any file is opened.
        if (!isInsideTilePath(new File(tilefn))) {
            throw new IOException("tile file " + tilefn + " is outside of " + tilePath);
        }

        FileOutputStream bytesOut = new FileOutputStream(tilefn);

        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                bytesOut.write(buffer, 0, read);
            }
        } finally {
            bytesOut.close();
        }

        if (log.isDebugEnabled()) {
            log.debug("tile " + tile + " successfully saved as " + tilefn);
        }

        synchronized (this) {
            // add it to the cache
            tileCache.add(Tile.forFile(tile.quadKey(), tile.level(), tilefn));
        }
    }


    /**
     * Checks whether a file resolves to a location inside the tile path.
     * 
     * @param file
     *            the file to check
     * @return true if the file is inside the tile path
     * @throws IOException
     *             on error
     */
    private boolean isInsideTilePath(File file) throws IOException {
        // Both paths are canonicalised and the base gets a trailing separator, so
        // "/data/tiles2/x.dat" does not count as inside "/data/tiles".
        String base = new File(tilePath).getCanonicalPath();

        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }

        return file.getCanonicalPath().startsWith(base);
    }


    /**
     * Load the tiles already downloaded
     */
    private void loadExistingTiles() {
        // get the files inside
        File dir = new File(tilePath);

        if (!dir.exists()) {
            log.error(tilePath + " does not exist");
        } else if (!dir.isDirectory()) {
            log.error(tilePath + " is not a directory");
        } else {
            if (log.isDebugEnabled()) {
                log.debug("looking for existing tiles in " + tilePath + "...");
            }

            String[] files = dir.list();

            if (files == null) {
                log.error("failed to enumerate files in " + tilePath);
            } else {
                // The greedy first group splits at the last underscore: "a_b_42.dat" gives name
                // "a_b" and timestamp 42. Files that don't match are ignored.
                Pattern tilePattern = Pattern.compile("(.*)_(\\d+)\\.dat");

                for (String filename : files) {
                    Matcher m = tilePattern.matcher(filename);

                    if (m.matches()) {
                        String filepath = tilePath + filename;

                        if (!(new File(filepath)).isFile()) {
                            log.warn("tile " + filepath + "is not a file?!");
                        } else {
                            log.debug("found tile " + filename);
                            tileCache.add(Tile.forFile(m.group(1), Integer.valueOf(m.group(2)).intValue(), filepath));
                        }
                    }
                }
            }
        }
    }


    /**
     * Starts the download of the next tile in the list.
     * 
     * If our cache already contains a recent enough version of this
     * tile, go to the next one.
     */
    private synchronized void downloadNextTile() {
        // Starts at most one download per call. The loop only passes over tiles that need no
        // download. The next call comes from the listener once that tile is saved or fails.
        while (!pendingTiles.isEmpty()) {
            Tile newTile = pendingTiles.getFirst();

            // what we already have in the cache right now
            Tile tile = tileCache.findOverlapping(newTile);

            // Read before removeFirst, so completed is the zero-based position of this tile. For
            // example, 5 tiles with 5 pending gives 0 of 5. It stays below total while a tile is
            // pending.
            int total = totalTiles;
            int completed = completedTileCount();

            // make sure we remove it from the list
            pendingTiles.removeFirst();

            // see whether we have this tile in our cache
            if (tile != null) {
                if (log.isDebugEnabled()) {
                    log.debug("tile intersecting " + completed + "(" + newTile + ") already in cache, " + tile);
                }

                // download it if it contains the cached tile and is not
                // older, or if the cached tile is more than two weeks
                // (in seconds) older; otherwise skip it
                if (newTile.contains(tile) && newTile.level() >= tile.level()) {
                    log.debug("new tile contains the cached tile, it can be downloaded");
                } else if (newTile.level() - tile.level() > 1209600L) {
                    log.debug("tile in cache is too old, we can replace it");
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("skipping download of tile " + newTile);
                    }

                    // skip it
                    continue;
                }
            }

            // WPS_STOP ends the chain and leaves the remaining tiles pending until the next
            // TilingRS replaces the list. With downloading false, get no longer waits on it.
            if (tilingListener != null) {
                assert completed < total;
                WPSContinuation cont = tilingListener.tilingCallback(completed, total);

                switch (cont) {
                case WPS_CONTINUE:
                    log.debug("WPS_TilingCallback returned WPS_CONTINUE for tile " + completed + " (" + newTile + ")");
                    break;

                case WPS_STOP:
                    log.debug("WPS_TilingCallback returned WPS_STOP");
                    downloading = false;
                    return;
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("downloading tile " + completed + "/" + total + " (" + newTile + ")...");
            }

            // If the client refuses the download, the chain stops with the remaining tiles still
            // pending.
            if (!tilingClient.startTileFetch(newTile)) {
                log.error("couldn't download tile " + completed + "/" + total + " (" + newTile + ")...");
                downloading = false;
            }

            return;
        }

        // finished downloading tiles
        downloading = false;
        log.debug("no more tiles to download");
    }


    /**
     * Returns the number of tiles completed in this session
     * 
     * @return the number of tiles completed in this session
     */
    private int completedTileCount() {
        // Counts tiles taken off the pending list, including skipped ones and the one currently
        // downloading.
        int remaining = pendingTiles.size();
        return totalTiles - remaining;
    }


    /**
     * Handles failure in communication with the tiling server
     */
    private void handleTilingFailure() {
        // Expects the engine lock to be held by the caller.
        log.debug("Handling failure");

        // just take back the tiling request that was made
        assert tilingInProgress;
        tilingInProgress = false;

        scanHistory.rollbackSnapshot();
    }


    /**
     * Looks up the scan in the downloaded tiles and decides whether a
     * new tiling request is needed.
     * 
     * A tiling request is made pending if the location can't be
     * determined from the current tiles, if the located tile is not
     * the main tile, or if the estimated size of the tiling request
     * built from the scan history has grown too large.
     * 
     * @param scan
     *            the latest scan
     * @param output
     *            the locations discovered locally
     */
    public synchronized void get(ScanData scan, ArrayList<ApLocation> output) {
        // Cleared on every call so only the latest scan decides whether postTilingRQ sends a
        // request.
        tilingRQPending = false;

        // return if we don't have any beacons
        if (!scan.hasBeacons()) {
            log.debug("no APs or cells scanned");
            return;
        }

        // return if tiling is disabled
        if (tilePath.length() == 0) {
            log.debug("tiling disabled");
            return;
        }

        // lookup locally
        String newTile = tileCache.mostCommonQuadKey(scan.getAPs(), output);

        // store the scan history; the tiling request is built from it
        scanHistory.add(scan);

        if (log.isDebugEnabled()) {
            log.debug("most macs were found in tile " + (newTile.length() == 0 ? "unknown" : newTile) + " (main tile is " + (mainTile.length() == 0 ? "unknown" : mainTile) + ")");
        }

        // if TilingRQ in progress -- just wait
        if (tilingInProgress) {
            log.debug("another tiling session is already in progress");
            return;
        }

        // if we are currently downloading the main tile (we should at
        // least have the subsequent one)
        if (downloading && completedTileCount() < 2) {
            // A count below 2 means the second tile has not been taken yet, so the first (main)
            // tile may still be in flight; no request is considered until then.
            log.debug("the main tile hasn't been downloaded yet");
            return;
        }

        // A scan with only cells has beacons but no APs. Such a scan never forces a request by
        // itself; only the size check below applies.
        boolean haveFix = !scan.getAPs().isEmpty();

        // we are not in any of the known tiles, so force a new tiling
        // request
        if (newTile.length() == 0 && haveFix) {
            log.debug("can't determine location from the current tiles");
            setTilingRQPending();
        } else if (!newTile.equals(mainTile) && haveFix) {
            log.debug("moved out of main tile");
            setTilingRQPending();
        } else {
            // lets estimate roughly how large the tiling request will
            // be, and if it's getting too big, lets send it
            int estimatedRQsize = RequestXml.rqSize(scanHistory.getData());

            // 25k is just an estimate
            if (estimatedRQsize >= MAX_TILING_RQ_SIZE) {
                if (log.isDebugEnabled()) {
                    log.debug("scan caches exceeded estimated TilingRQ size (" + MAX_TILING_RQ_SIZE + " bytes)");
                }
                setTilingRQPending();
            }
        }
    }


    /**
     * Posts a tiling request if no tiling session in progress
     */
    public synchronized void postTilingRQ() {
        if (!tilingRQPending) {
            log.debug("no TilingRQ pending");
            return;
        }

        tilingRQPending = false;

        assert !tilingInProgress;

        // The pending flag is already cleared, so after this return a later get must set it again.
        if (scanHistory.getData().numAPs() == 0) {
            log.debug("at least one ap is required to send TilingRQ");
            return;
        }

        // lets examine the last scan that was summarized in the data
        // of the history -- if the server did not return tiles for
        // this set of APs last time, it will not return tiles now.
        assert ListUtils.isSorted(scanHistory.getData().getLastScan().getAPs(), HasMac.COMPARATOR);
        assert ListUtils.elementsAreUnique(scanHistory.getData().getLastScan().getAPs(), HasMac.COMPARATOR);

        // lets see if this set of aps has been tiled for before, and
        // is stored in our "don't tile" cache
        if (nullTileCache.get(new ScanData(scanHistory.getData().getLastScan().getAPs(), null, null)) != null) {
            log.debug("server already returned no tiles for this set of aps, no need to re-issue TilingRQ");
            return;
        }

        // try to post the tiling session
        tilingInProgress = true;
        // tilingInProgress is set before posting, so a failure reported here or through
        // onTilingFailure finds it set. On failure the snapshot is rolled back and its scans stay
        // in the history.
        if (!tilingClient.startTiling(scanHistory.snapshot())) {
            log.debug("unable to post tiling request");
            handleTilingFailure();
        }
    }


    /**
     * Release the components and wait for them to finish.
     */
    public void shutdown() throws InterruptedException {
        // Not synchronized, so it does not wait on the engine lock.
        tilingClient.abort();
    }
}
