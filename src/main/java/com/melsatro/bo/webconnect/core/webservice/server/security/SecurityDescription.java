/*
 * Holds per-endpoint security settings shared by the interceptors in this package, as one ordered
 * action list and single-value read-only holders that each interceptor reads when a request
 * arrives.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security;

import com.melsatro.bo.webconnect.core.platform.security.access.Permission;
import com.melsatro.bo.webconnect.core.util.ReadOnly;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.util.ArrayList;
import java.util.List;

public class SecurityDescription {
  //order is preserved; actions are joined in this order into the action text
  public final List<SecurityAction> inboundSecurityActions = new ArrayList<SecurityAction>();
  public final ReadOnly<Permission> requiredPermission = new ReadOnly<Permission>();
  /**
   * When unset, WSSecurityInInterceptor uses five minutes for both past and future timestamp
   * tolerance.
   */
  public final ReadOnly<TimeLength> timestampCreatedTimeAcceptanceRange = new ReadOnly<TimeLength>();
  public final ReadOnly<Boolean> allowExternalIncomingCalls = new ReadOnly<Boolean>();
  public final ReadOnly<Boolean> useAuthCache = new ReadOnly<Boolean>();
}
