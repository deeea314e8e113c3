package com.fenbetia.wps;

/**
 * This class is used to represent the tiling parameters passed in to the location call.
 * 
 */

public final class TilingParams
{
    /**
     * The path to use for caching data downloaded during the tiling step.
     */

    private final String path;

    /**
     * The maximum data size in bytes that a tiling session is allowed to use.
     */

    private final long maxDataSizePerSession;

    /**
     * The maximum data size in bytes that can be used with the lifetime of the TilingManager.
     */

    private final long maxDataSizeTotal;

    /**
     * The listener used to receive tile download events.
     */

    private final TilingListener listener;

    /**
     * Constructs the TilingParams instance.
     * 
     * @param path
     *            location where the TilingManager should download data to
     * @param maxDataSizePerSession
     *            the maximum data size in bytes that a tiling session may use
     * @param maxDataSizeTotal
     *            the maximum data size in bytes that TilingManager may use during its lifetime
     * @param listener
     *            the TilingListener
     * @see #maxDataSizePerSession
     * @see #maxDataSizeTotal
     */

    public TilingParams(final String path,
                        final long maxDataSizePerSession,
                        final long maxDataSizeTotal,
                        final TilingListener listener)
    {
        this.path = path;
        this.maxDataSizePerSession = maxDataSizePerSession;
        this.maxDataSizeTotal = maxDataSizeTotal;
        this.listener = listener;
    }

    /**
     * Tests for equality.
     * 
     * @param obj
     *            the Object against which to compare
     * @return true if obj represents the same data as this TilingParams
     */

    @Override
    public boolean equals(final Object obj)
    {
        boolean result = false;

        if (obj != null) {
            try {
                final TilingParams tilingParams = (TilingParams) obj;

                result = (path != null && tilingParams.path != null ? path.equals(tilingParams.path)
                        : path == tilingParams.path) && (maxDataSizePerSession == tilingParams.maxDataSizePerSession)
                        && (maxDataSizeTotal == tilingParams.maxDataSizeTotal);
            } catch (final ClassCastException ex) {
            }
        }

        return result;
    }

    /**
     * Returns the TilingListener that will be notified of tiling progress.
     * 
     * @return gets the TilingListener that will be notified of tiling progress
     */

    public TilingListener getListener()
    {
        return listener;
    }

    /**
     * Returns the maximum number of bytes that tiling may use with a single session.
     * 
     * @return the maximum number of bytes that tiling may use with a single session
     */

    public long getMaxDataSizePerSession()
    {
        return maxDataSizePerSession;
    }

    /**
     * Returns the maximum number of bytes that tiling may use for the lifetime of the TilingManager.
     * 
     * @return the maximum number of bytes that tiling may use for the lifetime of the TilingManager
     */

    public long getMaxDataSizeTotal()
    {
        return maxDataSizeTotal;
    }

    /**
     * Returns the path (directory) where a TilingManager may cache data.
     * 
     * @return where a TilingManager may cache data
     */

    public String getPath()
    {
        return path;
    }

    /**
     * Returns a hash value for this TilingParams.
     * 
     * @return a hash value for this TilingParams
     */

    @Override
    public int hashCode()
    {
        int result = (629 + (path == null ? 0 : path.hashCode()));
        result = 37 * result + (int) (maxDataSizePerSession ^ (maxDataSizePerSession >>> 32));
        result = 37 * result + (int) (maxDataSizeTotal ^ (maxDataSizeTotal >>> 32));

        return result;
    }
}
