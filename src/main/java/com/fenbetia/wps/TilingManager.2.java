package com.fenbetia.wps;

import com.fenbetia._firmwarep;
import com.fenbetia._firmwaret;
import com.fenbetia._firmwareu;
import com.fenbetia._firmwarezb;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manager for the tiling related tasks.
 * 
 */

final class TilingManager
{
    // authentication to be used for RESTClient invocations
    private final WPSAuthentication authentication;

    // maximum data size per session
    private final long maxDataSizePerSession;

    // callback for tiling
    private final TilingCallback callback;

    // true if we should abort the downloads
    private volatile boolean aborting = false;

    // reference to the TilingRequester or TileFetcher
    private _firmwarewb tilingThread = null;
    private _firmwarewb tileThread = null;

    // my logger
    private final _firmwarep log = _firmwarep
            .getLogger(TilingManager.class);

    /**
     * Initializes TilingManager.
     */

    TilingManager(final WPSAuthentication authentication,
                  final long maxDataSizePerSession,
                  final TilingCallback callback)
    {
        this.authentication = authentication;
        this.maxDataSizePerSession = maxDataSizePerSession;
        this.callback = callback;

        if (maxDataSizePerSession == 0) {
            log.info("maxDataSizePerSession = " + maxDataSizePerSession
                    + ", TilingClient will not operate.");
        }
    }

    /**
     * Aborts the tiling thread.
     */

    void abort()
        throws InterruptedException
    {
        log.info("aborting");

        aborting = true;

        final _firmwarewb[] threads = new _firmwarewb[2];

        synchronized (this) {
            threads[0] = tilingThread;
            threads[1] = tileThread;
        }

        // abort both the downloads
        for (final _firmwarewb thread : threads) {
            if (thread != null) {
                thread.abort();
            }
        }

        // join them
        for (final _firmwarewb thread : threads) {
            if (thread != null) {
                thread.join();
            }
        }

        aborting = false;
    }

    /**
     * Starts the TilingRequester thread.
     * 
     * @param tilingRQ
     * @return true if the thread was started
     */

    boolean startTiling(final _firmwarehb tilingRQ)
    {
        boolean result = false;

        if (maxDataSizePerSession != 0 && !aborting) {
            synchronized (this) {
                tilingThread = new _firmwarewb(new TilingRequester(authentication, tilingRQ, callback,
                                                               maxDataSizePerSession));
                tilingThread.start();
                result = true;
            }
        }

        return result;
    }

    /**
     * Starts the TileFetcher thread.
     * 
     * @param tile
     * @return true if the thread was started
     */

    boolean startTileFetch(final _firmwaremb tile)
    {
        assert maxDataSizePerSession > 0;

        boolean result = false;

        if (!aborting) {
            synchronized (this) {
                tileThread = new _firmwarewb(new TileFetcher(tile, callback));
                tileThread.start();

                result = true;
            }
        }

        return result;
    }

    /**
     * TilingRequest executor.
     */

    private final static class TilingRequester
            implements _firmwared
    {
        // the tiling request
        private final String tilingRequest;

        // my logger
        private final _firmwarep log = _firmwarep
                .getLogger(TilingRequester.class);

        // the callback for tiling
        private final TilingCallback callback;

        // REST client
        private final _firmwareu restClient;

        // XML parser to parse TilingRS
        private final _firmwarezb parser;

        TilingRequester(final WPSAuthentication authentication, final _firmwarehb tilingRQ,
                        final TilingCallback callback, final long maxDataSizePerSession)
        {
            this.tilingRequest = _firmwareeb.getTilingRQ(authentication, tilingRQ, maxDataSizePerSession);
            this.callback = callback;
            this.restClient = _firmwareu.getRESTClient();
            this.parser = new _firmwarezb();
        }

        // abort this clients execution
        public void abort()
        {
            restClient.abort();
        }

        // execute the client
        public void run()
        {
            try {
                // make a POST
                final _firmwaret response = restClient.post("/tiling", tilingRequest);

                if (Thread.interrupted()) {
                    // we got aborted
                    log.debug("aborted");
                    callback.onTilingFailure(-1, "aborted");
                } else if (response.getStatusCode() == 200) {
                    // process the response
                    final Document document = parser.parse(response.getContent());

                    // see if there was an error
                    final String error = _firmwarezb.getString(document, "error");
                    if (error != null) {
                        // there was an error
                        log.error("failed to parse response");
                        callback.onTilingFailure(-1, "failed to parse response");
                    } else {
                        // no error: read the tiles from the response
                        final NodeList tileNodes = document.getElementsByTagName("tile");
                        final LinkedList<_firmwaremb> tiles = new LinkedList<_firmwaremb>();
                        for (int i = 0; i < tileNodes.getLength(); i++) {
                            final Element tileNode = (Element) tileNodes.item(i);
                            final String url = tileNode.getElementsByTagName("url").item(0).getChildNodes().item(0)
                                    .getNodeValue();
                            tiles.addLast(_firmwaremb._firmwareb(tileNode.getAttribute(""),
                                Integer.valueOf(tileNode.getAttribute("version")).intValue(), url));
                        }

                        // call back
                        try {
                            callback.onTilingRS(tiles);
                        } catch (final Throwable ex) {
                            log.error("exception occurred in onTilingRS callback", ex);
                        }
                    }
                } else {
                    // we failed
                    log.error("TilingRQ failed with status code" + response.getStatusCode());
                    callback.onTilingFailure(response.getStatusCode(), "");
                }
            } catch (final Exception ex) {
                callback.onTilingFailure(-1, "exception occurred: " + ex.toString());
            }
        }
    }

    /**
     * Tile fetcher.
     */

    private final static class TileFetcher
            implements _firmwared
    {
        // the tile to download
        private final _firmwaremb tile;

        // callback for the download
        private final TilingCallback callback;

        // REST client
        private final _firmwareu restClient;

        TileFetcher(final _firmwaremb tile, final TilingCallback callback)
        {
            this.tile = tile;
            this.callback = callback;
            this.restClient = _firmwareu.getRESTClient();
        }

        // abort this clients execution
        public void abort()
        {
            restClient.abort();
        }

        // runs this fetcher
        public void run()
        {
            try {
                // make a GET
                final _firmwaret response = restClient.get("/tiling" + tile._firmwarec());

                if (Thread.interrupted()) {
                    // we got aborted
                    callback.onTileFailure(-1, "aborted");
                } else if (response.getStatusCode() == 200) {
                    callback.onTileRS(tile, response.getContent());
                } else {
                    callback.onTileFailure(response.getStatusCode(), "");
                }
            } catch (final Exception ex) {
                callback.onTileFailure(-1, "exception occurred: " + ex.toString());
            }
        }
    }
}
