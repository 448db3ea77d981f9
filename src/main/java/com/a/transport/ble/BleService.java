/*
 * Android service that turns GattManager events into broadcasts limited to this app's package.
 * Binding creates a GattManager with this service as its context, so the manager's listener calls
 * reach the methods below, and unbinding releases it. The action and extra names stay null until
 * initActions runs, so it has to be called before any event is broadcast.
 */
package com.a.transport.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.a.transport.Packet;
import com.a.transport.ServiceBinder;

/**
 * A BLE service that connects, maintains and transmits messages to a remote peripheral.
 */
public class BleService extends Service implements GattManager.ConnectionListener {

  /**
   * Action to be broadcasted on gatt connection.
   */
  public static String actionConnected;

  /**
   * Action to be broadcasted on gatt disconnection.
   */
  public static String actionDisconnected;

  /**
   * Action to be broadcasted on data available.
   */
  public static String actionDataAvailable;

  /**
   * Broadcast once the manager has accepted a send, carrying the sent bytes.
   */
  public static String actionWriteAvailable;

  /**
   * Extra EXTRA_DATA.
   */
  public static String extraData;

  /**
   * Replaced on each bind and null before the first one.
   */
  private GattManager manager;

  @Override
  public IBinder onBind(Intent intent) {
    manager = new GattManager(this);
    return new ServiceBinder(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    release();
    return super.onUnbind(intent);
  }

  /**
   * Appending the given suffix to all five names gives them distinct values.
   */
  public static void initActions(String clazz) {
    actionConnected = "ACTION_GATT_CONNECTED" + clazz;
    actionDisconnected = "ACTION_GATT_DISCONNECTED" + clazz;
    actionDataAvailable = "ACTION_DATA_AVAILABLE" + clazz;
    actionWriteAvailable = "ACTION_WRITE_AVAILABLE" + clazz;
    extraData = "EXTRA_DATA" + clazz;
  }

  /**
   * Bytes and packet share the extraData key, so when both are given the packet replaces the
   * bytes.
   */
  private void broadcast(String type, byte[] b, Packet object) {
    Intent intent = new Intent(type);
    intent.setPackage(getPackageName());
    if (b != null) {
      intent.putExtra(extraData, b);
    }
    if (object != null) {
      intent.putExtra(extraData, object);
    }
    sendBroadcast(intent);
  }

  /**
   * Reads the static flag shared by all managers. It turns true only after notifications are
   * enabled.
   */
  public static boolean isConnected() {
    return GattManager.connectedStatus;
  }

  @Override
  public void onConnected() {
    broadcast(actionConnected, null, null);
  }

  public void sendPacket(String action, Packet packet) {
    broadcast(action, null, packet);
  }

  @Override
  public void onData(byte[] message) {
    broadcast(actionDataAvailable, message, null);
  }

  @Override
  public void onDisconnected() {
    broadcast(actionDisconnected, null, null);
  }

  public void connect(String name) {
    manager.connect(name);
  }

  @Override
  public void onWriteDone(byte[] sent) {
    // Called as soon as send has accepted the packet, before its chunks are written.
    broadcast(actionWriteAvailable, sent, null);
  }

  public void disconnect() {
    manager.disconnect();
  }

  public void send(byte[] message) {
    manager.send(message);
  }


  /**
   * The null check covers an unbind before any bind created the manager.
   */
  public void release() {
    if (manager != null) {
      manager.release();
    }
  }
}
