/*
 * Checks that the WS-Security results for a request contain the inbound security actions the
 * service requires. The public method collects the action code from each WSS4J engine result. It
 * passes those codes, with the actions declared in the injected service description, to a rule
 * that each subclass supplies. Any failure leaves as a WebServiceSecurityException. Both setters
 * must run before validation, since the logger and the service description are read there.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security.policy;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityAction;
import com.melsatro.bo.webconnect.core.webservice.server.security.WebServiceSecurityException;

import java.util.ArrayList;
import java.util.List;

import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSSecurityEngineResult;

public abstract class ClientSecurityActionPolicy {
    protected Logger logger;
    private ServiceDescription serviceDescription;

    public void validateClientSecurityActions(List<WSSecurityEngineResult> securityResults) throws InvalidRequestException {
        try {
            // A null list is rejected at once. An empty list is not: it goes on to the subclass
            // rule with no client actions.
            if (securityResults == null) {
                logger.log(MatchActionPolicy.class, "client did not provide any security header");
                throw new InvalidRequestException("security header was not provided");
            }
            List<Integer> clientActions = new ArrayList<Integer>();
            for (WSSecurityEngineResult result : securityResults) {
                // Order is kept and duplicates stay; the subclass rules shown only test
                // membership, so neither matters.
                Integer action = (Integer) result.get(WSSecurityEngineResult.TAG_ACTION);
                clientActions.add(action);
            }
            validateClientSecurityActions(serviceDescription.securityDescription.inboundSecurityActions, clientActions);
        } catch (Exception e) {
            throw new WebServiceSecurityException(WSConstants.INVALID_SECURITY, e.getMessage(), e);
        }
    }

    /**
     * Signals a violation by throwing InvalidRequestException.
     */
    protected abstract void validateClientSecurityActions(List<SecurityAction> serverDeclaredActions,
                                                          List<Integer> clientActions)
            throws InvalidRequestException;

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Inject
    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }
}
