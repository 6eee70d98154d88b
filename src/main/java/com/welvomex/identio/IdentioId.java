/*
 * Names a login by account, app and username together with the kind of login; IdentioClient builds
 * a Native id and a Device id from its parameters.
 */
package com.welvomex.identio;

public class IdentioId {
    public enum LoginType
    {
        Device,
        Facebook,
        Native
    }

    public String account;
    public String app;
    public String username;
    public LoginType type;

    public IdentioId(String account, String app, String username, LoginType type) {
        this.app = app;
        this.type = type;
        this.account = account;
        this.username = username;
    }

}
