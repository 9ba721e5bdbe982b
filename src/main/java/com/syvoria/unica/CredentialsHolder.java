/*
 * A serializable value holder whose three string fields all start out empty.
 */
package com.syvoria.unica;

public class CredentialsHolder implements java.io.Serializable {
    String name;
    String zoneNumber;
    String mailNumber;

    public CredentialsHolder() {
        name = "";
        zoneNumber = "";
        mailNumber = "";
    }
}
