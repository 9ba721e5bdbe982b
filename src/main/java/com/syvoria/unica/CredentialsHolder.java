package com.syvoria.unica;

public class CredentialsHolder {
    String host;
    String user;
    String password;

    /**
     * A new instance has all fields as empty strings, never null.
     */
    public CredentialsHolder() {
        host = "";
        user = "";
        password = "";
    }
}
