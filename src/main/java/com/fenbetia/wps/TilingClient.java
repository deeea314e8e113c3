package com.fenbetia.wps;

import com.fenbetia.SkyhookLogger;
import com.fenbetia.Response;
import com.fenbetia.RESTClient;
import com.fenbetia.XmlParser;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manager for the tiling related tasks.
 * 
 */

final class TilingClient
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
    private WorkerThread tilingThread = null;
    private WorkerThread tileThread = null;

    // my logger
    private final SkyhookLogger log = SkyhookLogger
            .getLogger(TilingClient.class);

    /**
     * Initializes TilingClient.
     */

    TilingClient(final WPSAuthentication authentication,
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

        final WorkerThread[] threads = new WorkerThread[2];

        synchronized (this) {
            threads[0] = tilingThread;
            threads[1] = tileThread;
        }

        // abort both the downloads
        for (final WorkerThread thread : threads) {
            if (thread != null) {
                thread.abort();
            }
        }

        // join them
        for (final WorkerThread thread : threads) {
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

    boolean startTiling(final LocationSamples tilingRQ)
    {
        boolean result = false;

        if (maxDataSizePerSession != 0 && !aborting) {
            synchronized (this) {
                tilingThread = new WorkerThread(new TilingRequester(authentication, tilingRQ, callback,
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

    boolean startTileFetch(final Tile tile)
    {
        assert maxDataSizePerSession > 0;

        boolean result = false;

        if (!aborting) {
            synchronized (this) {
                tileThread = new WorkerThread(new TileFetcher(tile, callback));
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
            implements Abortable
    {
        // the tiling request
        private final String tilingRequest;

        // my logger
        private final SkyhookLogger log = SkyhookLogger
                .getLogger(TilingRequester.class);

        // the callback for tiling
        private final TilingCallback callback;

        // REST client
        private final RESTClient restClient;

        // XML parser to parse TilingRS
        private final XmlParser parser;

        TilingRequester(final WPSAuthentication authentication, final LocationSamples tilingRQ,
                        final TilingCallback callback, final long maxDataSizePerSession)
        {
            this.tilingRequest = RequestXml.getTilingRQ(authentication, tilingRQ, maxDataSizePerSession);
            this.callback = callback;
            this.restClient = RESTClient.getRESTClient();
            this.parser = new XmlParser();
        }

        // abort this clients execution
        public void abort()
        {
            restClient.abort();
        }

        // execute the client
        public void run()
        {
            Response response = null;
            try {
                // make a POST
                response = restClient.post("/tiling", tilingRequest);

                if (Thread.interrupted()) {
                    // we got aborted
                    log.debug("aborted");
                    callback.onTilingFailure(-1, "aborted");
                } else if (response.getStatusCode() == 200) {
                    // process the response
                    final Document document = parser.parse(response.getContent());

                    // see if there was an error
                    final String error = XmlParser.getString(document, "error");
                    if (error != null) {
                        // there was an error
                        log.error("failed to parse response");
                        callback.onTilingFailure(-1, "failed to parse response");
                    } else {
                        // no error: read the tiles from the response
                        final NodeList tileNodes = document.getElementsByTagName("tile");
                        final LinkedList<Tile> tiles = new LinkedList<Tile>();
                        for (int i = 0; i < tileNodes.getLength(); i++) {
                            final Element tileNode = (Element) tileNodes.item(i);
                            final String url = tileNode.getElementsByTagName("url").item(0).getChildNodes().item(0)
                                    .getNodeValue();
                            tiles.addLast(Tile.forUrl(tileNode.getAttribute(""),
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
            } finally {
                // an unread response keeps its connection from the shared client's pool
                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (final Exception ex) {
                    log.error("exception while closing response", ex);
                }
            }
        }
    }

    /**
     * Tile fetcher.
     */

    private final static class TileFetcher
            implements Abortable
    {
        // the tile to download
        private final Tile tile;

        // callback for the download
        private final TilingCallback callback;

        // REST client
        private final RESTClient restClient;

        TileFetcher(final Tile tile, final TilingCallback callback)
        {
            this.tile = tile;
            this.callback = callback;
            this.restClient = RESTClient.getRESTClient();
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
                final Response response = restClient.get("/tiling" + tile.url());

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
