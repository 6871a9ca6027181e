package com.lorvadex.android.ssm.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class ContactSyncService extends Service {

    private static final String TAG = ContactSyncService.class.getSimpleName();

    private Handler handler;

    public ContactSyncService() {
        // Created on the thread that constructs the service; the removeAccount callback is posted
        // to it.
        this.handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand received");

        if(intent != null) {

            AccountManager accountManager = AccountManager.get(getApplicationContext());
            // Same name and type in both branches, so remove acts on the account that add created.
            Account account = new Account("SpacesContactSync", "com.lorvadex.android.contactsync");

            // 0 adds the account and 1 removes it. A missing extra gives -1 and, like any other
            // value, does nothing.
            int actionType = intent.getIntExtra("com.lorvadex.android.intent.extra.action_type", -1);

            switch(actionType) {
                case 1:
                    accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> booleanAccountManagerFuture) {
                            while(!booleanAccountManagerFuture.isDone()) {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            Log.d(TAG, "Remove Account isDone");
                        }
                    }, handler);

                    break;
                case 0:
                    Log.d(TAG, "addAccountExplicitly");
                    accountManager.addAccountExplicitly(account, "password", null);
                    ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
                    break;
            }

        }

        // Not restarted after being killed, so no pending start is redelivered.
        return START_NOT_STICKY;

    }

}
