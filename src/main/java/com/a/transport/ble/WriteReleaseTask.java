/*
 * Clears writeBusy, posted on each write callback or 100 ms after each chunk, so the next write
 * can start.
 */
package com.a.transport.ble;

final class WriteReleaseTask implements Runnable {

  private GattManager manager;

  WriteReleaseTask(GattManager manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    manager.writeBusy = false;
  }
}
