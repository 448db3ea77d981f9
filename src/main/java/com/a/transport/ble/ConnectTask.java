/*
 * Scheduled by scheduleConnect. It starts another attempt only while neither connectedStatus nor
 * connectedToServer is set, so a link that is up ends the chain.
 */
package com.a.transport.ble;

final class ConnectTask implements Runnable {
  private GattManager manager;

  ConnectTask(GattManager manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    if (!GattManager.connectedStatus && !manager.connectedToServer) {
      manager.scheduleConnect();
    }
  }
}
