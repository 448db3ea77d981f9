/*
 * Clears connecting, posted 5 s after each connectGatt, so connect() accepts a new call again.
 */
package com.a.transport.ble;

final class ConnectFlagResetTask implements Runnable {

  private GattManager manager;

  ConnectFlagResetTask(GattManager manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    manager.connecting = false;
  }
}
