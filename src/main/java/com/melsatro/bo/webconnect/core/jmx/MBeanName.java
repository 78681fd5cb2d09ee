/*
 * Builds and holds a JMX object name string of the form domain:key,key from a domain and ordered
 * keys. Equality and hash code use only that string. Two names built from the same parts in the
 * same order are equal, and a different key order gives a different name.
 */
package com.melsatro.bo.webconnect.core.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public final class MBeanName {

    private final String objectName;

    public MBeanName(String domain, MBeanNameKey... keys) {
        this.objectName = createObjectName(domain, keys);
    }

    String createObjectName(String domain, MBeanNameKey[] keys) {
        StringBuilder builder = new StringBuilder();
        builder.append(domain).append(":");

        int index = 0;
        // Commas go only between keys. For domain d and keys whose toSubObjectName gives a and b,
        // the result is d:a,b; with no keys it is just d:, which ObjectName rejects.
        for (MBeanNameKey key : keys) {
            if (index > 0) {
                builder.append(",");
            }
            builder.append(key.toSubObjectName());
            index++;
        }

        return builder.toString();
    }

    ObjectName createObjectName() throws MalformedObjectNameException {
        return new ObjectName(this.objectName);
    }

    public String objectName() {
        return this.objectName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MBeanName)) {
            return false;
        }

        MBeanName name = (MBeanName) o;
        return this.objectName.equals(name.objectName);

    }

    @Override
    public int hashCode() {
        return this.objectName.hashCode();
    }
}
