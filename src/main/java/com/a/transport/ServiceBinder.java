/*
 * Binder returned from onBind so a bound client can fetch the Service instance and call it
 * directly.
 */
package com.a.transport;

import android.app.Service;
import android.os.Binder;

public class ServiceBinder extends Binder {

  private Service service;

  public ServiceBinder(Service service) {
    this.service = service;
  }

  public Service getService() {
    return service;
  }
}
