package com.fenbetia;

/**
 * Marks what a cached location is looked up by: equal keys find the same entries.
 */
public interface CacheKey
{
}
