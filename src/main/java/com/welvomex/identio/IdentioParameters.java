/*
 * Holds the account, credentials and subscription that IdentioClient copies into its request
 * documents.
 */
package com.welvomex.identio;

public class IdentioParameters
{
    public String    account;
    public String    app;
    public String    username;
    public String    password;
    public String    passphrase;
    public String    subscription;
}
