package com.fenbetia.wps;

/**
 * defines objects that can be aborted
 */
public interface Abortable
  extends Runnable
{
  /**
   * aborts this object
   */
  void abort();
}
