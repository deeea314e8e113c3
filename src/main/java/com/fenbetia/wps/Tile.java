/*
 * Identifies a tile by a quad key and a level, with a source string that is either a file path or
 * a URL, chosen by the factory used. Position tests compare quad keys by prefix: a tile whose key
 * is a prefix of another's covers that area. Equality and hashing use all four fields.
 */
package com.fenbetia.wps;

final class Tile
{
    private final String quadKey;
    private final int level;

    private final boolean isFile;

    private final String source;

    private Tile(String quadKey,
                 int level,
                 String source,
                 boolean isFile)
    {
        this.quadKey = quadKey;
        this.source = source;
        this.isFile = isFile;
        this.level = level;
    }

    static Tile forFile(String quadKey,
                        int level,
                        String filePath)
    {
        return new Tile(quadKey,
                        level,
                        filePath,
                        /* isFile= */true);
    }

    static Tile forUrl(String quadKey,
                       int level,
                       String url)
    {
        return new Tile(quadKey,
                        level,
                        url,
                        /* isFile= */false);
    }

    String quadKey()
    {
        return quadKey;
    }

    /**
     * Overlap means the shorter key is a prefix of the longer, e.g. "12" and "123" overlap, "12"
     * and "13" do not, and equal keys always overlap.
     */
    boolean overlaps(final Tile other)
    {
        if (this.quadKey.length() <= other.quadKey.length())
        {
            return other.quadKey.startsWith(this.quadKey);
        }

        return this.quadKey.startsWith(other.quadKey);
    }

    int level()
    {
        return level;
    }

    /**
     * For example "12" contains "123", but neither "12" nor "13" is contained in "12".
     */
    boolean contains(final Tile other)
    {
        // only a strictly longer quad key starting with this one is contained
        if (this.quadKey.length() >= other.quadKey.length()) return false;
        return other.quadKey.startsWith(this.quadKey);
    }

    /**
     * The source field holds either kind of value, so asking for the other kind throws rather than
     * returning the wrong string.
     */
    String url()
    {
        if (isFile)
        {
            throw new UnsupportedOperationException("can't get the URL for a file");
        }

        return source;
    }

    String filePath()
    {
        if (!isFile)
        {
            throw new UnsupportedOperationException("can't get the file path for a URL");
        }

        return source;
    }

    @Override
    public boolean equals(final Object o)
    {
        // A non-Tile argument fails the cast, which is caught and yields false.
        try
        {
            if (o != null)
            {
                final Tile t = (Tile)o;

                return (isFile == t.isFile &&
                        quadKey.equals(t.quadKey) &&
                        level == t.level &&
                        source.equals(t.source));
            }
        }
        catch (ClassCastException e) { }

        return false;
    }

    @Override
    public int hashCode()
    {
        // The flag is folded in as 0 or 1 after a fixed seed, then every field equals() compares
        // is combined, so equal tiles hash equally.
        int result = isFile ? 0 : 1, p = 37;

        result = 37 * 17 + result;

        result = p * result + quadKey.hashCode();
        result = p * result + level;
        result = p * result + source.hashCode();

        return result;
    }

    @Override
    public String toString()
    {
        // Same "quadKey_level" form the tile store uses in its log lines.
        return quadKey + "_" + level;
    }
}
