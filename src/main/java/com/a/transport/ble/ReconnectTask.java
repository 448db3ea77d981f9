/*
 * Posted by the failure paths. It cancels the pending ConnectTask and closes the gatt, so
 * connectGatt always opens a new connection and re-arms its timers.
 */
package com.a.transport.ble;

final class ReconnectTask implements Runnable {
  private GattManager manager;

  ReconnectTask(GattManager manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    manager.connectHandler.removeCallbacks(manager.connectRunnable);
    manager.connectedToServer = false;
    manager.closeGatt();
    manager.connectGatt();
  }
}
