/*
 * Owns one BluetoothGatt and the state for connecting, retrying and writing. connect() validates
 * the address and resets counters, then scheduleConnect posts ConnectTask at growing delays and
 * calls connectGatt, which arms the 5 s RetryTask and the connect-flag timeout before connecting.
 * GattEventCallback and the task classes change the package fields directly. The no-argument
 * Handlers bind to the constructing thread's Looper, so the manager has to be built on a Looper
 * thread, where every posted task then runs. Events reach the context only when it implements
 * ConnectionListener.
 */
package com.a.transport.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

/**
 * Helper class to handle BLE connection.
 */
public final class GattManager {
  /**
   * Listener to receive events.
   */
  public interface ConnectionListener {
    void onData(byte[] bytes);

    void onConnected();

    void onDisconnected();

    /**
     * Called when send accepts a packet, before the write has finished.
     */
    void onWriteDone(byte[] sent);
  }

  BluetoothGatt gatt;
  BluetoothGattCharacteristic writeChar;

  /**
   * While connecting is true, connect() ignores calls. ConnectFlagResetTask or resetConnection
   * clears it.
   */
  boolean connectedToServer = false, connecting = false;

  private String address = "";
  private BluetoothDevice device;
  private BluetoothAdapter adapter;
  /**
   * True when connect() received the same address as last time, which lets connectGatt reuse the
   * existing gatt.
   */
  private boolean sameDevice;

  long lastConnectTime = 0;
  /**
   * Set by send and ChunkWriteTask, cleared by WriteReleaseTask. While it is set, send drops
   * packets.
   */
  public boolean writeBusy = false;
  /**
   * Failure counter shared by every retry path. Only connect() resets it, and the retry paths stop
   * posting ReconnectTask once it reaches 4.
   */
  int status133Count = 0;
  Handler connectHandler = new Handler();
  Runnable connectRunnable = new ConnectTask(this);
  private Handler timeoutHandler = new Handler();
  private Runnable timeoutRunnable = new ConnectFlagResetTask(this);

  private int connectAttempt = 1;
  /**
   * RetryTask clears this, so the 5 s retry timer is armed again only after the next connect().
   */
  boolean retryEnabled = true;
  Handler retryHandler = new Handler();
  Runnable retryRunnable = new RetryTask(this);

  boolean manualDisconnect = false;

  Context context;
  /**
   * Static, so all instances share it. It is set only after the notification descriptor write
   * succeeds.
   */
  public static boolean connectedStatus;

  Handler writeHandler = new Handler();
  Runnable writeResetRunnable = new WriteReleaseTask(this);

  Handler reconnectHandler = new Handler();
  Runnable reconnectRunnable = new ReconnectTask(this);
  private BluetoothGattCallback gattCallback = new GattEventCallback(this);

  /**
   * Constructor.
   * <p>Obtains the Bluetooth adapter of the device.</p>
   *
   * @param context Caller context
   */
  public GattManager(Context context) {
    // The adapter stays null without a BluetoothManager, and connect() then does nothing.
    this.context = context;

    BluetoothManager bluetoothMgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothMgr != null) {
      adapter = bluetoothMgr.getAdapter();
    }
  }

  /**
   * The 100 ms fallback release keeps writeBusy from staying set if no write callback arrives.
   * Exceptions, such as a null writeChar, are swallowed, and the chunk is lost.
   */
  final void writeChunk(byte[] bytes) {
    writeHandler.removeCallbacks(writeResetRunnable);
    writeHandler.postDelayed(writeResetRunnable, 100);

    try {
      writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
      writeChar.setValue(bytes);
      gatt.writeCharacteristic(writeChar);
    } catch (Exception ignored) {
    }
  }

  /**
   * Delays by attempt with a gatt present: 1 → 1 s, 2 → 2 s with the old gatt closed so a new one
   * is opened, 3 → 3 s, and 4 or more → no further ConnectTask and the gatt closed. Without a
   * gatt, only attempt 1 posts one, after 2 s. connectGatt runs every time.
   */
  final void scheduleConnect() {
    connectHandler.removeCallbacks(connectRunnable);

    if (gatt != null) {
      if (connectAttempt == 1) {
        connectHandler.postDelayed(connectRunnable, 1000);
      } else if (connectAttempt == 2) {
        connectHandler.postDelayed(connectRunnable, connectAttempt * 1000);
        closeGatt();
      } else if (connectAttempt == 3) {
        connectHandler.postDelayed(connectRunnable, connectAttempt * 1000);
      } else {
        connectHandler.removeCallbacks(connectRunnable);
        closeGatt();
      }

    } else {
      if (connectAttempt == 1) {
        connectHandler.postDelayed(connectRunnable, 2000);
      }
    }

    connectAttempt++;

    connectGatt();
  }

  /**
   * A gatt for the same device is reconnected in place. Otherwise it is closed and a new
   * connection is opened with autoConnect false.
   */
  final void connectGatt() {

    retryHandler.removeCallbacks(retryRunnable);
    if (retryEnabled) {
      retryHandler.postDelayed(retryRunnable, 5000);
    }

    timeoutHandler.removeCallbacks(timeoutRunnable);
    timeoutHandler.postDelayed(timeoutRunnable, 5000);

    manualDisconnect = false;
    if (gatt != null) {
      if (sameDevice) {
        gatt.connect();
        return;
      } else {
        closeGatt();
      }
    }

    gatt = device.connectGatt(context, false, gattCallback);
  }

  final void disconnectGatt() {
    if (gatt != null) {
      gatt.disconnect();
    }
  }

  final void closeGatt() {
    if (gatt != null) {
      gatt.close();
    }
    // Nulling the field makes the callbacks' null checks skip work on a closed gatt.
    gatt = null;
  }

  /**
   * Pending ReconnectTask, timeout and write tasks are not cancelled here.
   */
  final void resetConnection() {
    connectHandler.removeCallbacks(connectRunnable);
    retryHandler.removeCallbacks(retryRunnable);

    connecting = false;
    connectedStatus = false;
  }

  /**
   * Reports only while connectedStatus is true, so callers must run this before resetConnection.
   */
  final void notifyDisconnected() {
    if (context instanceof ConnectionListener) {
      if (connectedStatus) ((ConnectionListener) context).onDisconnected();
    }
  }

  /**
   * Attempts to start a connection to a BLE server.
   * If connected, {@link ConnectionListener#onConnected()} will be triggered.
   *
   * @param address BLE device address (MAC), retrievable from {@link BluetoothDevice#getAddress()}
   */
  public final void connect(String address) {
    if (adapter == null || TextUtils.isEmpty(address)) {
      return;
    }

    if (connecting) return;

    status133Count = 0;

    // Compared before address is overwritten.
    sameDevice = this.address.equals(address);
    this.address = address;
    device = adapter.getRemoteDevice(address);

    if (device == null) {
      return;
    }

    connecting = true;

    connectAttempt = 1;

    retryEnabled = true;

    scheduleConnect();
  }

  /**
   * Send a packet via the write characteristic.
   */
  public final void send(byte[] packet) {
    // Packets are accepted only after setup completes. A busy writer drops the packet with no
    // onWriteDone. Packets of up to 20 bytes are written on the caller's thread, and longer ones
    // on a new thread.
    if (gatt != null && writeChar != null && connectedStatus) {
      try {
        if (writeBusy) return;
        writeBusy = true;

        if (packet.length > 20) {
          new Thread(new ChunkWriteTask(this, packet)).start();
        } else writeChunk(packet);

        if (context instanceof ConnectionListener) {
          ((ConnectionListener) context).onWriteDone(packet);
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Disconnects from BLE servers if connection is established
   */
  public final void disconnect() {
    // The order notify, reset, disconnect is needed so the listener hears of the disconnect before
    // connectedStatus is cleared.
    manualDisconnect = true;

    notifyDisconnected();
    resetConnection();

    disconnectGatt();
  }

  /**
   * Release allocated resources.
   */
  public final void release() {
    // Unlike disconnect, this closes and nulls the gatt.
    notifyDisconnected();
    resetConnection();

    closeGatt();
  }

}
