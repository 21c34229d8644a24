/*
 * Handles two action strings on the IntentService worker thread: one broadcasts the stored ROM
 * list to the sync app, and the other clears the ROM list's search flag.
 */
package com.dormevex.common;

import android.app.IntentService;
import android.content.Intent;

public class DbxConnectService extends IntentService {
    /**
     * Both action names are prefixed with this class's full name.
     */
    private static final String QUERY_ROMLIST = DbxConnectService.class.getName() + ".QUERY_ROMLIST";
    private static final String QUERY_SET_SEARCH_FLAG = DbxConnectService.class.getName() + ".QUERY_SET_SEARCH_FLAG";

    public DbxConnectService() {
        super(DbxConnectService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (action.equals(QUERY_ROMLIST)) {
            DbxConnect.sendRomListIntent(this);
        } else if (action.equals(QUERY_SET_SEARCH_FLAG)) {
            RomListActivity.setSearchFlag(this, false);
        }
    }
}
