package com.melsatro.bo.webconnect.core.platform;

/**
 * Identifier of an action, a REST module or a web service. Used as a map key, so it compares by
 * value.
 */
public final class ActionId {
    public final String value;

    public ActionId(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ActionId)) {
            return false;
        }
        ActionId other = (ActionId) o;
        return value == null ? other.value == null : value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
