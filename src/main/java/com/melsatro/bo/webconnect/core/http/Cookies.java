package com.melsatro.bo.webconnect.core.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * The cookies a call ended with, copied out of its cookie store.
 */
public class Cookies {

    private final List<Cookie> cookies = new ArrayList<>();

    public Cookies(CookieStore cookieStore) {
        if (cookieStore != null)
            cookies.addAll(cookieStore.getCookies());
    }

    /**
     * Returns the value of the first cookie with that name, or null.
     */
    public String get(String name) {
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name))
                return cookie.getValue();
        }
        return null;
    }

}
