package com.fenbetia;

/**
 * An Environment object passes environment-specific information, such as the Android Context
 * object, to the library.
 */

public interface Environment
{
}
