package com.lorvadex.android.ssm.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.policy.IKeyguardService;

import java.lang.reflect.InvocationTargetException;

/**
 * Wrapper class for keyguard related IPC.
 */
public class Keyguard {

    private final Context context;
    KeyguardConnection connection;

    /**
     * Set asynchronously by onServiceConnected and cleared on disconnect; null until the system
     * delivers the connection.
     */
    IKeyguardService service = null;

    /**
     * Constructor.
     * 
     * @param context
     *            Parent context
     */
    public Keyguard(Context context) {
        this.context = context;
        bind();
    }

    /**
     * Binds the keyguard service.
     */
    public void bind() {
        if (connection == null) {
            connection = new KeyguardConnection();
            Intent intent = new Intent();
            intent.setClassName("com.android.systemui",
                    "com.android.systemui.keyguard.KeyguardService");
            Log.d("ssm.Keyguard",
                    "BINDING SERVICE: com.android.systemui.keyguard.KeyguardService");
            // Binds as the owner user whatever the caller's user.
            if (!context.bindServiceAsUser(intent, connection,
                    Context.BIND_AUTO_CREATE, UserHandle.OWNER)) {
                Log.e("ssm.Keyguard", "Failed to bind to keyguard service");
                // Cleared so a later bind() can try again.
                connection = null;
            }
        } else {
            Log.d("ssm.Keyguard", "Service already bound");
        }
    }

    /**
     * Notifies the keyguard service that the keyguard is done.
     * 
     * @param authenticated
     *            passed to the keyguard service as the authenticated flag.
     * @param wakeup
     *            passed to the keyguard service as the wakeup flag.
     */
    public void dismiss(boolean authenticated, boolean wakeup) {
        // A dismiss before the connection arrives, or after a disconnect, is logged and dropped.
        if (service == null) {
            Log.e("ssm.Keyguard", "Not bound to keyguard service");
        } else {
            try {
                // SDK 35's IKeyguardService has no keyguardDone
                IKeyguardService.class.getDeclaredMethod("keyguardDone", boolean.class, boolean.class).invoke(service, authenticated, wakeup);
            } catch (NoSuchMethodException e) {
                Log.e("ssm.Keyguard", "IKeyguardService.keyguardDone(boolean, boolean) not available: " + e);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                Log.w("ssm.Keyguard", "Remote Exception", e);
            }
        }
    }

    private class KeyguardConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className,
                IBinder iBinder) {
            Log.v("ssm.Keyguard", "onServiceConnected()");
            service = IKeyguardService.Stub.asInterface(iBinder);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.v("ssm.Keyguard", "onServiceDisconnected()");
            // connection stays non-null here, so bind() will not create a new binding.
            service = null;
        }
    };

}
