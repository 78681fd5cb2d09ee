/*
 * Maps one row of int_action_config: a composite key of application name and action id, and an
 * enabled flag. ConfigurationId holds the key. Its equals and hashCode both compare the two
 * strings and treat null as equal to null, which Hibernate relies on when it compares embedded
 * ids.
 */
package com.melsatro.bo.webconnect.core.action.config;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Per-application switch of one action. ActionConfigurationRepository queries it by the paths
 * "id.appName", "id.actionId" and "enable", so the field names must stay as they are.
 */
@Entity(name = "com.melsatro.webconnect.action.config.ActionConfiguration")
@Table(name = "int_action_config")
public class ActionConfiguration {

    @EmbeddedId
    private ConfigurationId id;

    /**
     * The numeric_boolean type stores true as 1 and false as 0.
     */
    @Column(name = "enabled", nullable = false)
    @Type(type = "numeric_boolean")
    private boolean enable;

    public ConfigurationId getId() {
        return id;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Composite key: one row per application and action.
     */
    @Embeddable
    public static class ConfigurationId implements Serializable {

        private static final long serialVersionUID = -3546273961834709458L;

        /**
         * The application name lives in the column action_module, not in a column named after the
         * field.
         */
        @Column(name = "action_module", nullable = false, length = 50)
        private String appName;

        @Column(name = "action_id", nullable = false, length = 50)
        private String actionId;

        public String getAppName() {
            return appName;
        }

        public String getActionId() {
            return actionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ConfigurationId)) {
                return false;
            }
            ConfigurationId other = (ConfigurationId) o;
            // Uses the null-aware helper below, so keys with missing fields compare without
            // throwing.
            return equals(appName, other.appName) && equals(actionId, other.actionId);
        }

        private static boolean equals(String a, String b) {
            // A null is equal only to null. For example, two keys with the same app name and a
            // null action id are equal.
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public int hashCode() {
            int result = appName == null ? 0 : appName.hashCode();
            // A null field adds 0, matching equals. Example: with both fields null the hash is
            // 31*0+0 = 0. Equal keys therefore always hash alike.
            return 31 * result + (actionId == null ? 0 : actionId.hashCode());
        }
    }
}
