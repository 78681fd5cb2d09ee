/*
 * Requires every inbound action the service declares to appear among the client's action codes.
 * Extra client actions are allowed, and an empty declaration accepts any request.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security.policy;

import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityAction;
import com.melsatro.bo.webconnect.core.webservice.server.security.WebServiceSecurityException;

import java.util.List;

public class MatchActionPolicy extends ClientSecurityActionPolicy {
    @Override
    protected void validateClientSecurityActions(List<SecurityAction> serverDeclaredActions,
                                                 List<Integer> clientActions) throws WebServiceSecurityException {
        // all server declared actions must be provided by client
        for (SecurityAction action : serverDeclaredActions) {
            // The first missing action stops the check. For example, if actions A and B are
            // declared and the client sends only A's code, the request is rejected naming B.
            if (!clientActions.contains(action.value())) {
                logger.log(MatchActionPolicy.class, "client did not provide required security action, action=" + action.action());
                throw new InvalidRequestException("required security action was not provided, action=" + action.action());
            }
        }
    }
}
