/*
 * Combines two location sources: a TileCache built from local paths and a TilingEngine built from
 * authentication plus tiling parameters, each created lazily on the next get. The setters validate
 * their input and store invalid values as null, which disables the matching source; when a value
 * changes, they drop the component that depends on it so the next get rebuilds it. get asks the
 * engine first and falls back to the tile index only when no locations were produced. postTilingRQ
 * does nothing until a get has created the engine.
 */
package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.SkyhookLogger;
import com.fenbetia.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TilingManager {
    private WPSAuthentication authentication;
    private List<String> localPaths;
    private TilingParams tilingParameters;

    private final SkyhookLogger log = SkyhookLogger.getLogger(TilingManager.class);

    // the components are created lazily
    private TileCache tileIndex;
    private TilingEngine engine;


    /**
     * Runs the same validation as the setters; since no component exists yet, their reset steps
     * have nothing to drop.
     */
    public TilingManager(WPSAuthentication authentication, List<String> localPaths, TilingParams tilingParameters) {
        super();
        setAuthentication(authentication);
        setTilingParameters(tilingParameters);
        setLocalPaths(localPaths);
    }


    /**
     * Each component is built only if it is missing and its inputs survived validation: the index
     * needs only localPaths, while the engine needs both authentication and parameters. Building
     * the engine also scans the tile directory for saved tiles.
     */
    private void createComponents() {
        if (tileIndex == null && localPaths != null) {
            tileIndex = new TileCache(authentication);

            for (String path : localPaths) {
                tileIndex.add(path);
            }
        }

        if (engine == null && authentication != null && tilingParameters != null) {
            engine = new TilingEngine(authentication, tilingParameters);
        }
    }


    private void clearTileIndex() {
        tileIndex = null;
    }


    /**
     * An interrupted shutdown is only logged, and the reference is cleared either way so the next
     * createComponents builds a fresh engine.
     */
    private void stopEngine() {
        try {
            if (engine != null) {
                engine.shutdown();
            }
        } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("interrupted", e);
            }
        }

        engine = null;
    }


    public void get(ScanData scan, ArrayList<ApLocation> output) {
        createComponents();

        // try in the engine
        if (engine != null) {
            engine.get(scan, output);

            // Any entry in output, including one the caller passed in, ends the lookup here, so
            // the tile index is consulted only when output is still empty.
            if (!output.isEmpty()) {
                return;
            }
        }

        // try in the tile index
        if (tileIndex != null) {
            // The index is queried once per scanned access point, so the fallback can append one
            // location for each MAC it knows, or none.
            for (AccessPoint ap : scan.getAPs()) {
                Pair<ApFile, ApLocation> tileEntry = tileIndex.get(ap.getMAC());

                if (tileEntry != null) {
                    // create a location result with this pseudo-tile
                    output.add(tileEntry.second);
                }
            }
        }
    }


    /**
     * Reports whether a source could be built, not whether one exists yet; components appear only
     * on get.
     */
    public boolean isEnabled() {
        return localPaths != null ||
            (authentication != null &&
                tilingParameters != null);
    }


    public void postTilingRQ() {
        if (engine != null) {
            engine.postTilingRQ();
        }
    }


    /**
     * The equals test covers the case where both values are set; the reference test below fires
     * only when exactly one is null. Both components take authentication, so both are reset before
     * the new value is checked, which means switching to an unusable value still stops the engine.
     */
    public void setAuthentication(WPSAuthentication authentication) {
        // if we change the authentication, or the authentication information, we need to recreate components
        if ((this.authentication != null && authentication != null)) {
            if (!this.authentication.equals(authentication)) {
                clearTileIndex();
                stopEngine();
            }
        } else if (this.authentication != authentication) {
            clearTileIndex();
            stopEngine();
        }

        this.authentication = authentication;

        if (this.authentication == null ||
            this.authentication.getUsername() == null || this.authentication.getUsername().length() == 0 ||
            this.authentication.getRealm() == null || this.authentication.getRealm().length() == 0) {
            log.debug("tiling is disabled (no authentication)");
            this.authentication = null;
        }
    }


    /**
     * Only the tile index depends on the paths, so only it is reset; an empty list is stored as
     * null, disabling local lookup.
     */
    public void setLocalPaths(List<String> localPaths) {
        // if we change the local paths, we need to recreate the tile index
        if (this.localPaths != null && localPaths != null) {
            if (!this.localPaths.equals(localPaths)) {
                clearTileIndex();
            }
        } else if (this.localPaths != localPaths) {
            clearTileIndex();
        }

        this.localPaths = localPaths;

        if (this.localPaths == null || this.localPaths.isEmpty()) {
            log.debug("local file usage is disabled");
            this.localPaths = null;
        }
    }


    /**
     * Only the engine depends on these parameters. If the per-session limit exceeds the total, for
     * example 2,000,000 against 1,000,000, a new TilingParams is built with the total, 1,000,000,
     * in both size positions.
     */
    public void setTilingParameters(TilingParams tilingParameters) {
        // if we change the tiling parameters, we need to recreate the engine
        if (this.tilingParameters != null && tilingParameters != null) {
            if (!this.tilingParameters.equals(tilingParameters)) {
                stopEngine();
            }
        } else if (this.tilingParameters != tilingParameters) {
            stopEngine();
        }

        this.tilingParameters = tilingParameters;

        if (this.tilingParameters == null ||
            this.tilingParameters.getPath() == null || this.tilingParameters.getPath().length() == 0) {
            log.debug("tiling is disabled (no path for tiles)");
            this.tilingParameters = null;
        } else {
            if (!new File(this.tilingParameters.getPath()).isDirectory()) {
                log.warn("tiling is disabled (invalid path \"" + this.tilingParameters.getPath() + "\" for tiles)");
                this.tilingParameters = null;
            } else {
                // constrain max data size per session
                if (this.tilingParameters.getMaxDataSizePerSession() > this.tilingParameters.getMaxDataSizeTotal()) {
                    log.warn("maxDataSizePerSession " + this.tilingParameters.getMaxDataSizePerSession() + " is greater than maxDataSizeTotal " + this.tilingParameters.getMaxDataSizeTotal() + ", will be reduced to match");
                    this.tilingParameters = new TilingParams(this.tilingParameters.getPath(),
                            this.tilingParameters.getMaxDataSizeTotal(),
                            this.tilingParameters.getMaxDataSizeTotal(),
                            this.tilingParameters.getListener());
                } else {
                    log.debug("tiling is enabled");
                }
            }
        }
    }
}
