package com.melsatro.bo.webconnect.core.ldap.extension;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.ControlFactory;

/**
 * Turns the password policy response control into a PasswordPolicyResponseControl. JNDI loads it
 * by class name from the control factories list, and tries the next factory when this one returns
 * null.
 */
public class CustomControlFactory extends ControlFactory {

    @Override
    public Control getControlInstance(Control control) throws NamingException {
        if (PasswordPolicyControl.OID.equals(control.getID())) {
            return new PasswordPolicyResponseControl(control.getEncodedValue());
        }
        return null;
    }
}
