/*
 * Base class that forwards events to one optional AdEventListener and drops them silently when
 * none is set. The two-argument form passes error code 0 and a null result.
 */
package com.mitetix.admixer.common.core;

abstract class EventDispatcher {
  protected AdEventListener listener;

  public void setListener(AdEventListener listener) {
    this.listener = listener;
  }

  public void dispatchEvent(int event, int status, int errorCode, Object result) {
    if (this.listener == null) return;
    this.listener.handleSingleEvent(event, status, errorCode, result);
  }

    public void dispatchEvent(int event, int status) {
        if (this.listener == null) return;
        this.listener.handleSingleEvent(event, status, 0, null);
    }
}
