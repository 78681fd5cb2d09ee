/*
 * Names the inbound WS-Security actions an endpoint can require; each holds the word joined into
 * WSS4J's action text and an int value.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security;

public enum SecurityAction {
  TIMESTAMP("Timestamp", 32),
  USER_NAME("UsernameToken", 1),
  SIGNATURE("Signature", 2),
  ENCRYPT("Encrypt", 4);

  final String action;
  final int value;

  SecurityAction(String action, int value) {
    this.action = action;
    this.value = value;
  }

  public String action() {
    return action;
  }

  public int value() {
    return value;
  }
}
