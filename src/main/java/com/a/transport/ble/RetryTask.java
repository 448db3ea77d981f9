/*
 * Fires 5 s after connectGatt unless link-up cancels it first. It stops further retry timers until
 * the next connect() and counts a failure, reconnecting while the count is below 4.
 */
package com.a.transport.ble;

final class RetryTask implements Runnable {

  private GattManager manager;

  RetryTask(GattManager manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    manager.retryEnabled = false;
    manager.status133Count++;

    if (manager.status133Count < 4) {
      manager.reconnectHandler.removeCallbacks(manager.reconnectRunnable);
      manager.reconnectHandler.post(manager.reconnectRunnable);
    }
  }
}
