package com.fenbetia.wps;

import java.io.IOException;

/**
 * This exception indicates that we encountered an {@link IOException} or equivalent.
 */
public final class WpsIOException
  extends IOException
{

}
