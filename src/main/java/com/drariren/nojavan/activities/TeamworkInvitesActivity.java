package com.drariren.nojavan.activities;

/**
 * Declares no members and extends no Android component class.
 */
public class TeamworkInvitesActivity {
}
