/*
 * Buffers output in a 65000-byte buffer and, while tracking is on and a listener is set, passes
 * each written array range to the listener's processRange before buffering it.
 */
package com.torvilin.jdbc.advantage;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FlushTrackingStream extends BufferedOutputStream
{
  private Rc4Cipher listener = null;
  private boolean tracking = false;

  public FlushTrackingStream(OutputStream out)
  {
    super(out, 65000);
  }

  void startTracking()
  {
    this.tracking = true;
  }

  void setListener(Rc4Cipher cipher)
  {
    this.listener = cipher;
  }

  @Override
  public void flush()
    throws IOException
  {
    super.flush();
  }

  void stopTracking()
  {
    this.tracking = false;
  }

  @Override
  public void write(byte[] data, int offset, int length)
    throws IOException
  {
    Rc4Cipher current = this.listener;
    // Only this array overload is intercepted; single-byte writes bypass the listener.
    if ((current != null) && (this.tracking))
      current.processRange(data, offset, length);
    super.write(data, offset, length);
  }
}
