/*
 * Tests LDAPClient against an in-memory directory that is started once for the class, with plain
 * and TLS listeners on loopback ports. An interceptor adds a password-policy response control to
 * simple binds, chosen by the uid in the bind DN. This lets authenticate be checked for each
 * warning and error. Other tests decode raw policy control values and check self-signed
 * certificate acceptance. A last test runs a create, search, modify and delete round trip on an
 * entry. Clients come from TestInjector.instance, fed with property name/value pairs.
 */
package com.melsatro.bo.webconnect.core.ldap;

import static com.melsatro.bo.webconnect.core.support.TestInjector.instance;
import static com.unboundid.ldap.sdk.experimental.DraftBeheraLDAPPasswordPolicy10ErrorType.*;
import static com.unboundid.ldap.sdk.experimental.DraftBeheraLDAPPasswordPolicy10WarningType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.*;

import com.melsatro.bo.webconnect.core.ldap.extension.PasswordPolicyError;
import com.melsatro.bo.webconnect.core.ldap.extension.PasswordPolicyResponseControl;
import com.unboundid.ldap.listener.*;
import com.unboundid.ldap.listener.interceptor.*;
import com.unboundid.ldap.sdk.*;
import com.unboundid.ldap.sdk.experimental.DraftBeheraLDAPPasswordPolicy10ResponseControl;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

class LDAPClientTest {
    static final String PEOPLE = "ou=people,dc=example,dc=com";
    /**
     * Shared by all tests; the URLs are filled in only after listening starts, because both ports
     * are assigned then.
     */
    static InMemoryDirectoryServer server;
    static String url, ldapsUrl;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Service account that client() binds with.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // The TLS listener serves the key from this test keystore, which a default client does not
        // trust.
        String keyStore = new File(LDAPClientTest.class.getResource("/clients/tls.p12").toURI()).getPath();
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0,
                        new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "PKCS12", null), null).createSSLServerSocketFactory(), null));
        // Control by uid. warn gets 3600 seconds before expiry; grace gets 2 grace logins plus a
        // password-expired error; reset gets only a change-after-reset error, with -1 meaning no
        // warning value; locked gets an account-locked error. plain gets no control and the bind
        // result is left alone.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
                String dn = result.getRequest().getBindDN();
                DraftBeheraLDAPPasswordPolicy10ResponseControl control =
                        dn.startsWith("uid=warn,") ? new DraftBeheraLDAPPasswordPolicy10ResponseControl(TIME_BEFORE_EXPIRATION, 3600, null)
                        : dn.startsWith("uid=grace,") ? new DraftBeheraLDAPPasswordPolicy10ResponseControl(GRACE_LOGINS_REMAINING, 2, PASSWORD_EXPIRED)
                        : dn.startsWith("uid=reset,") ? new DraftBeheraLDAPPasswordPolicy10ResponseControl(null, -1, CHANGE_AFTER_RESET)
                        : dn.startsWith("uid=locked,") ? new DraftBeheraLDAPPasswordPolicy10ResponseControl(null, -1, ACCOUNT_LOCKED)
                        : null;
                if (control == null)
                    return;
                BindResult r = result.getResult();
                // Only the locked user has its result code turned into invalid credentials; the
                // others keep the server's code, so a wrong password still fails normally.
                ResultCode code = dn.startsWith("uid=locked,") ? ResultCode.INVALID_CREDENTIALS : r.getResultCode();
                // The replacement keeps the original message ID so the client can match the
                // response to its request.
                result.setResult(new BindResult(r.getMessageID(), code, null, null, null, new Control[]{control}));
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        // Five users, all with the same password, one per interceptor case.
        for (String uid : new String[]{"plain", "warn", "grace", "reset", "locked"})
            server.add("dn: uid=" + uid + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid, "userPassword: pw");
        server.startListening();
        url = "ldap://127.0.0.1:" + server.getListenPort("ldap");
        ldapsUrl = "ldaps://127.0.0.1:" + server.getListenPort("ldaps");
    }

    @AfterAll
    static void stop() {
        server.shutDown(true);
    }

    /**
     * Arguments after the class alternate property name and value; the time-out is 5000.
     */
    static LDAPClient client() {
        return instance(LDAPClient.class, "ldapClient.serverURL", url, "ldapClient.user", "cn=admin", "ldapClient.password", "secret",
                "ldapClient.timeOut", "5000");
    }

    @Test
    void ldapsAcceptsASelfSignedServerOnlyWhenAsked() {
        // Only with acceptSelfSignedCert set does the TLS handshake succeed; without it the
        // failure surfaces as LDAPException.
        LDAPClient trusting = instance(LDAPClient.class, "ldapClient.serverURL", ldapsUrl, "ldapClient.acceptSelfSignedCert", "true");
        assertFalse(trusting.authenticate(dn("plain"), "pw").hasWarning());
        LDAPClient strict = instance(LDAPClient.class, "ldapClient.serverURL", ldapsUrl);
        assertThrows(LDAPException.class, () -> strict.authenticate(dn("plain"), "pw"));
    }

    @Test
    void policyControlDecodesEdgeValues() {
        // The value named empty carries neither a warning nor an error.
        PasswordPolicyResponseControl empty = new PasswordPolicyResponseControl(new byte[]{0x30, 0});
        assertFalse(empty.hasWarning());
        assertNull(empty.getError());
        PasswordPolicyResponseControl month = new PasswordPolicyResponseControl(
                new byte[]{0x30, 7, (byte) 0xA0, 5, (byte) 0x80, 3, 0x27, (byte) 0x8D, 0});
        // 2592000 seconds is 30 days.
        assertEquals(2592000, month.getTimeBeforeExpiration());
        assertEquals(PasswordPolicyError.PASSWORD_IN_HISTORY, new PasswordPolicyResponseControl(new byte[]{0x30, 3, (byte) 0x81, 1, 8}).getError());
        // An encoding that differs from the previous one only in its last byte is rejected with
        // LDAPException.
        assertThrows(LDAPException.class, () -> new PasswordPolicyResponseControl(new byte[]{0x30, 3, (byte) 0x81, 1, 9}));
    }

    static String dn(String uid) {
        return "uid=" + uid + "," + PEOPLE;
    }

    @Test
    void authenticateReadsThePasswordPolicyControl() {
        LDAPClient client = client();
        assertFalse(client.authenticate(dn("plain"), "pw").hasWarning());

        AuthenticationWarnings warn = client.authenticate(dn("warn"), "pw");
        // A time warning leaves the grace count null.
        assertEquals(3600, warn.getTimeBeforeExpiration().toSeconds());
        assertNull(warn.getRemainingGracefulLoginTimes());

        AuthenticationWarnings grace = client.authenticate(dn("grace"), "pw");
        assertEquals(2, grace.getRemainingGracefulLoginTimes());
        assertNull(grace.getTimeBeforeExpiration());
        // A password-expired error does not set the must-change flag; only change-after-reset
        // does.
        assertFalse(grace.mustChangePasswordAfterReset());

        AuthenticationWarnings reset = client.authenticate(dn("reset"), "pw");
        // Change-after-reset alone, with no time or grace value, still counts as a warning.
        assertTrue(reset.mustChangePasswordAfterReset() && reset.hasWarning());

        LDAPUserAuthenticationException locked = assertThrows(LDAPUserAuthenticationException.class, () -> client.authenticate(dn("locked"), "pw"));
        // The failed bind's exception carries the error read from the control.
        assertEquals(PasswordPolicyError.ACCOUNT_LOCKED, locked.getPasswordPolicyError());

        LDAPUserAuthenticationException bad = assertThrows(LDAPUserAuthenticationException.class, () -> client.authenticate(dn("plain"), "wrong"));
        // A wrong password gets no control, so the policy error is null.
        assertNull(bad.getPasswordPolicyError());
        // An empty password must also fail.
        assertThrows(LDAPUserAuthenticationException.class, () -> client.authenticate(dn("plain"), ""));
    }

    /**
     * Returns an empty list when the attribute is missing, and sorts the values so multi-valued
     * order does not matter. The lookup ignores case, as the MAIL query below relies on.
     */
    static List<String> values(Entry entry, String name) {
        Attribute attribute = entry.getAttribute(name);
        return attribute == null ? List.of() : Stream.of(attribute.getValues()).map(String::valueOf).sorted().collect(Collectors.toList());
    }

    static List<Entry> find(LDAPClient client, String uid) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setSearchBaseDN(PEOPLE);
        // The uid fills the {0} placeholder. Since new* finds only its own entry and new finds
        // nothing, the value is matched literally, not as a wildcard.
        criteria.setFilter("(uid={0})", uid);
        // Only sn and mail are requested, so cn is absent from results.
        criteria.setReturningAttributes("sn", "mail");
        return client.search(criteria);
    }

    @Test
    void createsSearchesModifiesAndDeletesEntries() {
        LDAPClient client = client();
        // The asterisk in the uid tests that filter values are escaped.
        String dn = dn("new*");
        client.create(dn, List.of(new Attribute("objectClass", "top", "person", "inetOrgPerson"),
                new Attribute("uid", "new*"), new Attribute("cn", "New"), new Attribute("sn", "Old")));
        // Adds two mail values, removes one, then replaces sn, so one mail and the new sn should
        // remain.
        client.addAttributes(dn, List.of(new Attribute("mail", "a@x.com", "b@x.com")));
        client.removeAttributes(dn, List.of(new Attribute("mail", "a@x.com")));
        client.update(dn, List.of(new Attribute("sn", "Renamed")));

        List<Entry> found = find(client, "new*");
        assertEquals(1, found.size());
        assertEquals(List.of("b@x.com"), values(found.get(0), "MAIL"));
        assertEquals(List.of("Renamed"), values(found.get(0), "sn"));
        assertNull(found.get(0).getAttribute("cn"));
        assertEquals(0, find(client, "new").size());
        // An attribute given with no values removes the whole attribute.
        client.removeAttributes(dn, List.of(new Attribute("mail")));
        assertEquals(List.of(), values(find(client, "new*").get(0), "mail"), "an attribute without values is removed whole");

        client.delete(dn);
        assertEquals(0, find(client, "new*").size());
        // Creating an entry at an existing DN must fail.
        assertThrows(LDAPException.class, () -> client.create(dn("plain"), List.of(new Attribute("objectClass", "person"))));
    }
}
