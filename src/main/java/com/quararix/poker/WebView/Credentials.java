/*
 * Holds HTTP auth credentials; isValid requires both fields non-null and non-empty.
 */
package com.quararix.poker.WebView;

public class Credentials {
    public String username;
    public String password;

    public boolean isValid() {
        return username != null && password != null &&
                !username.isEmpty() && !password.isEmpty();
    }
}
