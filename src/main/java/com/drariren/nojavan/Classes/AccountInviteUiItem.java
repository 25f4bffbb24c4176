/*
 * Plain mutable holder for an account's id, avatar, name, feId and invite status.
 */
package com.drariren.nojavan.Classes;

public class AccountInviteUiItem {

    public long accountId;
    public String avatar;
    public String userName;
    public String feId;
    public int inviteStatus;

}
