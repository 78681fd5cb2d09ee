/*
 * Accepts a request that carries a UsernameToken or a signature, whichever the client chose, along
 * with every other inbound action the service declares.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security.policy;

import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityAction;
import com.melsatro.bo.webconnect.core.webservice.server.security.WebServiceSecurityException;

import java.util.List;

import org.apache.wss4j.dom.WSConstants;

public class PasswordOrSignaturePolicy extends ClientSecurityActionPolicy {
    @Override
    protected void validateClientSecurityActions(List<SecurityAction> serverDeclaredActions,
                                                 List<Integer> clientActions) throws WebServiceSecurityException {
        // client must provide either UsernameToken (action 1) or signature (action 2)
        if (!clientActions.contains(WSConstants.UT) && !clientActions.contains(WSConstants.SIGN)) {
            logger.log(PasswordOrSignaturePolicy.class, "client did not provide UsernameToken or Signature");
            throw new InvalidRequestException("neither UsernameToken nor Signature was provided");
        }

        // remaining server declared actions must be provided by client, except UsernameToken and signature
        for (SecurityAction action : serverDeclaredActions) {
            // Skipping both lets a client that sent only one of them pass. For example, with
            // USER_NAME and SIGNATURE declared and only a signature present, the request is
            // accepted.
            if (SecurityAction.USER_NAME.equals(action) || SecurityAction.SIGNATURE.equals(action))
                continue;
            if (!clientActions.contains(action.value())) {
                logger.log(MatchActionPolicy.class, "client did not provide required security action, action=" + action.action());
                throw new InvalidRequestException("required security action was not provided, action=" + action.action());
            }
        }
    }
}
