/*
 * Runs on its own thread and writes a packet longer than 20 bytes in 20-byte chunks, then the
 * remainder. For 45 bytes, i is 2, so 0–19 and 20–39 are written, then 40–44.
 */
package com.a.transport.ble;

import android.os.SystemClock;

import com.a.transport.HexUtil;

final class ChunkWriteTask implements Runnable {
  private GattManager manager;
  private byte[] data;

  ChunkWriteTask(GattManager manager, byte[] packet) {
    this.manager = manager;
    this.data = packet;
  }

  @Override
  public final void run() {
    int i = data.length / 20;

    for (int j = 0; j < i; j++) {
      manager.writeChunk(HexUtil.copyRange(data, j * 20, (j + 1) * 20));

      // Waits until WriteReleaseTask clears the flag, through the write callback or the 100 ms
      // fallback posted by writeChunk, then claims it again for the next chunk.
      while (manager.writeBusy) {
        SystemClock.sleep(2);
      }

      manager.writeBusy = true;
    }

    if (data.length % 20 != 0) {
      manager.writeChunk(HexUtil.copyRange(data, i * 20, data.length));
    }
  }
}
