package com.fenbetia.wps;

import com.fenbetia.HasMac;
import com.fenbetia.CellEntry;
import com.fenbetia.ComparablePair;
import com.fenbetia.Pair;
import com.fenbetia.ListUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

final class LocationCache
{
  private final LruCache<ScanData, ExtendedLocation> cache;

  /**
   * Creates a LocationCache holding up to 60 entries.
   */
  public LocationCache()
  {
    this( 60 );
  }

  /**
   * Creates a LocationCache.
   * 
   * @param maximum
   *          The maximum of entries in this LocationCache.
   */
  public LocationCache( final int maximum )
  {
    cache = new LruCache<ScanData, ExtendedLocation>( maximum );
  }

  private static int droppedCount( final Collection< ? > c, final float keep )
  {
    final int size = c.size();
    // with 3 or fewer elements none may be dropped
    return size <= 3 ? 0 : (int)Math.ceil( size * ( 1.0f - keep ) );
  }

  private static Pair< Integer, Integer > cumulative( final Pair< Integer, Integer > pair )
  {
    final int pairs = pair.first.intValue();
    return Pair.create( Integer.valueOf( pairs + pair.second.intValue() ), pair.first );
  }

  private static Pair< Integer, Integer > trimmedCounts( final ScanData scandata,
      final float keep )
  {
    return Pair.create( Integer.valueOf( droppedCount( scandata.getAPs(), keep ) ), Integer
        .valueOf( droppedCount( scandata.getCells(), 1.0f ) ) );
  }

  private static Pair< Integer, Integer > distances( final ScanData thisscan,
      final ScanData otherscan )
  {
    // AP distance first, cell distance second
    return Pair.create(
        Integer.valueOf( ListUtils.distanceSorted( thisscan.getAPs(), otherscan.getAPs(),
            HasMac.COMPARATOR ) ), Integer.valueOf( ListUtils.distanceSorted(
            thisscan.getCells(), otherscan.getCells(), CellEntry.CELL_COMPARATOR ) ) );
  }

  private static boolean isWithin( final Pair< Integer, Integer > max,
      final Pair< Integer, Integer > actual )
  {
    return ( actual.first.intValue() <= max.first.intValue() )
        && ( actual.second.intValue() <= max.second.intValue() );
  }

  public void add( final ScanData scandata, final ExtendedLocation location )
  {
    // keys must be sorted
    assert ListUtils.isSorted( scandata.getAPs(), HasMac.COMPARATOR );
    assert ListUtils.isSorted( scandata.getCells(), CellEntry.CELL_COMPARATOR );

    // and free of duplicates
    assert ListUtils.elementsAreUnique( scandata.getAPs(), HasMac.COMPARATOR );
    assert ListUtils.elementsAreUnique( scandata.getCells(), CellEntry.CELL_COMPARATOR );

    cache.add( scandata, location );
  }

  /**
   * Searches this LocationCache for an exactly equal ScanData.
   * 
   * @param scandata
   *          The ScanData to use as the search key.
   * @return The CachedLocation mapped to the given key, if any exists, otherwise null.
   */
  public ExtendedLocation get( final ScanData scandata )
  {
    // keys must be sorted
    assert ListUtils.isSorted( scandata.getAPs(), HasMac.COMPARATOR );
    assert ListUtils.isSorted( scandata.getCells(), CellEntry.CELL_COMPARATOR );

    // and free of duplicates
    assert ListUtils.elementsAreUnique( scandata.getAPs(), HasMac.COMPARATOR );
    assert ListUtils.elementsAreUnique( scandata.getCells(), CellEntry.CELL_COMPARATOR );

    return cache.get( scandata );
  }

  /**
   * This finds the closest cache item that is within the given ratio.
   * 
   * @param scandata
   *          The new ScanData to be compared to each entry in the map.
   * @param probability
   *          A float between 0 and 1, noninclusive.
   * @return The CachedLocation of the closest matching entry, or null if no keys were close enough.
   */
  public ExtendedLocation get( final ScanData scandata, final float probability )
  {
    // keys must be sorted
    assert ListUtils.isSorted( scandata.getAPs(), HasMac.COMPARATOR );
    assert ListUtils.isSorted( scandata.getCells(), CellEntry.CELL_COMPARATOR );

    // and free of duplicates
    assert ListUtils.elementsAreUnique( scandata.getAPs(), HasMac.COMPARATOR );
    assert ListUtils.elementsAreUnique( scandata.getCells(), CellEntry.CELL_COMPARATOR );

    return cache.get( scandata, new LruCache.EntryFinder< ScanData, ExtendedLocation >()
    {
      @Override
      public Map.Entry< ScanData, ExtendedLocation > call(
          final Iterator< Map.Entry< ScanData, ExtendedLocation > > iter, final ScanData key )
      {
        assert ( 0.0f < probability ) && ( probability < 1.0 );

        // maximum AP and cell distances accepted for a match
        final Pair< Integer, Integer > max = trimmedCounts( scandata, probability );

        // an exact match
        final Pair< Integer, Integer > zero = Pair.create( Integer.valueOf( 0 ), Integer.valueOf( 0 ) );
        // best cumulative distance so far
        Pair< Integer, Integer > prev = Pair.create( Integer.valueOf( Integer.MAX_VALUE ), Integer
            .valueOf( Integer.MAX_VALUE ) );
        Map.Entry< ScanData, ExtendedLocation > selected = null;
        while( iter.hasNext() ) {
          final Map.Entry< ScanData, ExtendedLocation > next = iter.next();
          Pair< Integer, Integer > current = distances( scandata, next.getKey() );
          if( isWithin( max, current ) ) {
            current = cumulative( current );
            final int compared = ComparablePair.create( current.first, current.second ).compareTo( prev );
            if( compared <= 0 ) {
              // an exact match ends the search
              if( current.equals( zero ) ) { return next; }
              prev = current;
              selected = next;
            }
          }
        }
        return selected;
      }
    } );
  }
}
