/*
 * Checks web-service credentials against the single user name and password injected from the
 * properties example.ws.user and example.ws.password. When both match, it returns a UserId built
 * from the user name.
 */
package example;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.platform.security.UserId;
import com.melsatro.bo.webconnect.core.webservice.server.security.username.AuthenticationProvider;

/** Accepts the one user of example.properties. */
public class ExampleAuthenticationProvider implements AuthenticationProvider {
    private String user;
    private String password;

    @Override
    public UserId authenticate(String userName, String password) {
        // The injected values are the receivers of equals, so a null user name or password from
        // the request fails the check with the authorization exception instead of a
        // NullPointerException.
        if (!user.equals(userName) || !this.password.equals(password)) {
            // The message carries only the user name, never the password.
            throw new UserAuthorizationException("wrong user name or password, userName=" + userName);
        }
        return new UserId(userName, userName);
    }

    @Inject
    public void setUser(@Property("example.ws.user") String user) {
        this.user = user;
    }

    @Inject
    public void setPassword(@Property("example.ws.password") String password) {
        this.password = password;
    }
}
