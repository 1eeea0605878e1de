/*
 * Holds a growable FIFO of bytes: append adds arrays at the tail, while readByte and peekByte
 * return unsigned values 0–255 from the head, or -1 when too few bytes remain.
 */
package unnamed;

public final class ByteBuffer {

  private byte[] data;
  private int readPos = 0;
  private int writePos = 0;

  public ByteBuffer() {
    data = new byte[200];
  }


  public final synchronized void append(byte[] buf) {
    // Unread bytes shift to the front first, e.g. capacity 200, readPos 50, writePos 180:
    // compacting leaves 130 bytes, so appending 100 grows the array to exactly 230.
    compact();
    if (data.length - writePos < buf.length) {
      byte[] temp = new byte[writePos + buf.length];
      System.arraycopy(data, 0, temp, 0, writePos);
      data = temp;
    }
    System.arraycopy(buf, 0, data, writePos, buf.length);
    writePos += buf.length;
  }


  public final synchronized int readByte() {
    if (writePos - readPos > 0) {
      return data[readPos++] & 255;
    }
    return -1;
  }


  public final synchronized int peekByte(int offset) {
    if (writePos - readPos > offset) {
      return data[readPos + offset] & 255;
    }
    return -1;
  }


  public final int available() {
    return writePos - readPos;
  }


  private void compact() {
    if (readPos == 0) {
      return;
    }
    int avail = writePos - readPos;
    for (int i = 0; i < avail; ++i) {
      data[i] = data[i + readPos];
    }
    readPos = 0;
    writePos = avail;
  }
}
