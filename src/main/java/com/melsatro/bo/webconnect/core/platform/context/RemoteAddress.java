package com.melsatro.bo.webconnect.core.platform.context;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Address of the client that sent the current request. It travels in action property contexts,
 * which turn it into XML and back, hence the JAXB annotations and the no-arg constructor.
 */
@XmlRootElement(name = "remote_address")
@XmlAccessorType(XmlAccessType.FIELD)
public class RemoteAddress {

    @XmlElement(name = "address")
    private String remoteAddress;

    public RemoteAddress() {
    }

    private RemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /**
     * The address of the peer that connected, as the servlet container reports it.
     */
    public static RemoteAddress get(HttpServletRequest request) {
        return new RemoteAddress(request.getRemoteAddr());
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String toString() {
        return remoteAddress;
    }
}
