package com.fenbetia.wps;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * Callback interface for tile downloads.
 * 
 */

interface TilingCallback
{
    /**
     * The tiling step has failed.
     * 
     * @param statusCode
     *            status code
     * @param message
     *            failure message
     */

    void onTilingFailure(int statusCode, String message);

    /**
     * The tiling response was received.
     * 
     * @param tiles
     *            the tiles that need to be downloaded
     */

    void onTilingRS(LinkedList<Tile> tiles);

    /**
     * The tile download has failed.
     * 
     * @param statusCode
     *            status code
     * @param message
     *            failure message
     */

    void onTileFailure(int statusCode, String message);

    /**
     * The tile was downloaded.
     * 
     * @param tile
     *            the tile that was downloaded
     * @param content
     *            the input stream corresponding to the tile data
     */

    void onTileRS(Tile tile, InputStream content);
}
