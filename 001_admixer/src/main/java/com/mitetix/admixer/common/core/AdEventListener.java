/*
 * Receives single ad events with status, error code and result.
 */
package com.mitetix.admixer.common.core;

public interface AdEventListener {
  void handleSingleEvent(int event, int status, int errorCode, Object result);
}
