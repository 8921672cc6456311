package com.bridero.services;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * The adapter BrideroSyncService binds. The app's data is synced by Download_Service, so a sync the
 * system starts has nothing more to do.
 */
final class SyncAdapter extends AbstractThreadedSyncAdapter {
    SyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    }
}
