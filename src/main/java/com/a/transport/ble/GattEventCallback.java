/*
 * Handles callbacks for the manager's GATT and drives its connection sequence through the
 * manager's package fields. The sequence runs link up, then service discovery, then choosing the
 * write and notify characteristics, then writing the notification descriptor, and only that
 * write's callback sets connectedStatus and reports onConnected. Each failure path increments
 * status133Count and posts ReconnectTask while the count is below 4, so connect(), which zeroes
 * it, gets at most three reconnects. Write callbacks release writeBusy.
 */
package com.a.transport.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * Bluetooth GATT event callback.
 */
final class GattEventCallback extends BluetoothGattCallback {

  private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private GattManager manager;

  GattEventCallback(GattManager manager) {
    super();
    this.manager = manager;
  }

  @Override
  public final void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
    // A link that is up is not yet "connected": connectedStatus stays false until notifications
    // are enabled. The pending ConnectTask and RetryTask are cancelled here.
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      manager.manualDisconnect = false;
      manager.connectedToServer = true;
      GattManager.connectedStatus = false;

      manager.connectHandler.removeCallbacks(manager.connectRunnable);
      manager.lastConnectTime = System.currentTimeMillis();
      manager.retryHandler.removeCallbacks(manager.retryRunnable);

      // Discovery needs a success status and a gatt that closeGatt has not nulled. Anything else
      // counts as a failure.
      if (status == BluetoothGatt.GATT_SUCCESS && manager.gatt != null) {
        manager.gatt.discoverServices();
      } else {
        manager.status133Count++;

        // Removing before posting keeps at most one ReconnectTask queued.
        if (manager.status133Count < 4) {
          manager.reconnectHandler.removeCallbacks(manager.reconnectRunnable);
          manager.reconnectHandler.post(manager.reconnectRunnable);
        }
      }

    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      // Measured from lastConnectTime, which is set at link-up and at the descriptor write.
      long timeSinceConnect = System.currentTimeMillis() - manager.lastConnectTime;

      manager.connectedToServer = false;

      // Status 133 skips this block and is counted as a failure. A disconnect with GATT_SUCCESS
      // ends here with no retry.
      if (status != 133) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          return;
        }
        // An established connection older than 1 s that drops is reported and reset, not retried.
        // notifyDisconnected must run before resetConnection, because it reports only while
        // connectedStatus is still true.
        if (GattManager.connectedStatus && timeSinceConnect > 1000) {
          manager.disconnectGatt();
          manager.notifyDisconnected();
          manager.resetConnection();
          return;
        }
      }

      // Reached for status 133, for drops within 1 s, and for drops before setup finished.
      manager.status133Count++;

      if (manager.status133Count < 4) {
        manager.reconnectHandler.removeCallbacks(manager.reconnectRunnable);
        manager.reconnectHandler.post(manager.reconnectRunnable);
      }
    }
  }

  @Override
  public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
    // The gatt may have been closed and nulled since discovery started.
    if (manager.gatt == null) {
      return;
    }
    // Statuses 129 and 133 are handled like success here.
    if (status == BluetoothGatt.GATT_SUCCESS || status == 129 || status == 133) {

      UUID characteristicUUID = null;
      UUID descriptorUUID = null;
      BluetoothGattCharacteristic discoverCharacteristic = null;
      BluetoothGattCharacteristic notifyCharacteristic = null;
      boolean isWriteOnly = false;

      // The ffe1 characteristic is preferred for writing; the search stops at the ffe2 characteristic.
      for (BluetoothGattService bleService : manager.gatt.getServices()) {
        for (BluetoothGattCharacteristic bleCharacteristic : bleService.getCharacteristics()) {

          if (discoverCharacteristic == null) {
            discoverCharacteristic = bleService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
          }
          // Characteristics without descriptors are passed over. Each descriptor sets
          // notifyCharacteristic to its owner, so the last one visited before the loops end or
          // break is used. writeChar takes the ffe1 characteristic once a visited service had it,
          // and otherwise the notify characteristic.
          for (BluetoothGattDescriptor bleDescriptor : bleCharacteristic.getDescriptors()) {
            descriptorUUID = bleDescriptor.getUuid();
            characteristicUUID = bleCharacteristic.getUuid();

            notifyCharacteristic = bleService.getCharacteristic(characteristicUUID);
            if (discoverCharacteristic != null) {
              manager.writeChar = discoverCharacteristic;

              if (bleCharacteristic.getUuid().toString().equals("0000ffe2-0000-1000-8000-00805f9b34fb")) {
                isWriteOnly = true;
                break;
              }
            } else manager.writeChar = notifyCharacteristic;
          }

          if (isWriteOnly) break;
        }
        if (isWriteOnly) break;
      }

      // With no characteristic carrying a descriptor, nothing is enabled, and this path never sets
      // connectedStatus.
      if (notifyCharacteristic == null || descriptorUUID == null) return;

      manager.gatt.setCharacteristicNotification(notifyCharacteristic, true);
      // Notifications are switched on at the client configuration descriptor, wherever it stands
      // among the characteristic's descriptors.
      BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
      // descriptorUUID was recorded together with notifyCharacteristic, so the fallback belongs to
      // that same characteristic.
      if (descriptor == null) descriptor = notifyCharacteristic.getDescriptor(descriptorUUID);
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      if (manager.gatt != null) {
        manager.gatt.writeDescriptor(descriptor);
      }
    }
  }

  /**
   * Reads are not used.
   */
  @Override
  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
  }

  @Override
  public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    // The value may be null; listeners receive it as it is.
    if (manager.context instanceof GattManager.ConnectionListener) {
      ((GattManager.ConnectionListener) manager.context).onData(characteristic.getValue());
    }
  }

  /**
   * Completes setup: pending connect and reconnect tasks are cancelled, and connectedToServer is
   * cleared, so from here ConnectTask depends on connectedStatus.
   */
  @Override
  public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    manager.connectHandler.removeCallbacks(manager.connectRunnable);
    manager.reconnectHandler.removeCallbacks(manager.reconnectRunnable);
    manager.connectedToServer = false;
    manager.lastConnectTime = System.currentTimeMillis();

    // Statuses up to 3 count as success. Higher values take the shared failure and reconnect path.
    if (status <= 3) {
      GattManager.connectedStatus = true;

      if (manager.context instanceof GattManager.ConnectionListener) {
        ((GattManager.ConnectionListener) manager.context).onConnected();
      }
    } else {
      manager.status133Count++;
      if (manager.status133Count < 4) {
        manager.reconnectHandler.removeCallbacks(manager.reconnectRunnable);
        manager.reconnectHandler.post(manager.reconnectRunnable);
      }
    }
  }

  /**
   * Releases writeBusy at once, replacing the 100 ms fallback posted by writeChunk. The status is
   * not examined.
   */
  @Override
  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    manager.writeHandler.removeCallbacks(manager.writeResetRunnable);
    manager.writeHandler.post(manager.writeResetRunnable);
  }

  @Override
  public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    // An MTU change triggers a new service discovery.
    manager.gatt.discoverServices();
  }
}
