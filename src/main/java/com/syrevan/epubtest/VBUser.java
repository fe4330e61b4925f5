/*
 * Plain record of a user's book code, device id, key strings and activity dates, held in public
 * fields.
 */
package com.syrevan.epubtest;

public class VBUser{
    public int bookCode;
    public String deviceId;
    public String lastActiveDate;
    public String lastSyncDate;
    public String privateKey;
    public String publicKey;
    public String subscriptionDate;
}
