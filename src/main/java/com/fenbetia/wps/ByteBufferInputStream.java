package com.fenbetia.wps;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A InputStream backed by a NIO {@link ByteBuffer}.
 * 
 */
public class ByteBufferInputStream
  extends InputStream
{

  private final ByteBuffer buffer;

  private final int start;

  /**
   * Construct a {@link ByteBufferInputStream} with a portion of the given {@link ByteBuffer}.
   * 
   * @param buffer
   *          A direct ByteBuffer.
   * @param start
   *          The start position of the buffer.
   * @param length
   *          The length of the stream.
   */
  public ByteBufferInputStream( final ByteBuffer buffer, final int start, final int length )
  {
    assert buffer.isDirect();
    this.start = start;
    this.buffer = buffer.asReadOnlyBuffer();
    ( (Buffer)this.buffer ).position( this.start );
    ( (Buffer)this.buffer ).limit( start + length );
    assert this.buffer.isDirect();
  }

  /** {@inheritDoc} */
  @Override
  public int available()
  {
    return buffer.remaining();
  }

  /**
   * @return The limit of this stream.
   */
  public int limit()
  {
    return buffer.limit() - start;
  }

  /** {@inheritDoc} */
  @Override
  public int read()
  {
    try {
      return buffer.get() & 0xff;
    }
    catch( BufferUnderflowException bue ) {
      return -1;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void reset()
  {
    ( (Buffer)buffer ).position( start );
  }

  /** {@inheritDoc} */
  @Override
  public long skip( final long n )
  {
    final long skipped = Math.min( available(), n );
    ( (Buffer)buffer ).position( (int)( buffer.position() + skipped ) );
    return skipped;
  }

}
