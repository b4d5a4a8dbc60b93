/*
 * Adds an account by creating the app's authenticator service in the test process with Robolectric
 * instead of binding it through the system; without one, Robolectric's own shadow answers.
 */
package org.belrito.stubs.host;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in, on the Robolectric host, for Android's account service: adding an account asks
 * the authenticator service that the app declares for the type, and starts the screen it hands
 * back from the calling activity, as the system does. The rest is Robolectric's own shadow.
 */
@Implements(AccountManager.class)
public class ShadowAccountManagerService extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // The service is found by the app's package alone, ignoring accountType, whereas Android
        // uses the authenticator registered for that type.
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        if (info == null) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
        }
        Result future = new Result(callback, handler);
        try {
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, bind).create().get();
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    Intent intent = value.getParcelable(AccountManager.KEY_INTENT);
                    if (intent != null && activity != null) {
                        activity.startActivity(intent);
                    } else {
                        future.deliver(value);
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Every error code, a cancel included, becomes an AuthenticatorException here;
                    // Android turns some codes into other exceptions, such as
                    // OperationCanceledException or IOException.
                    future.fail(new AuthenticatorException(errorMessage));
                }
            }, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options);
        } catch (Exception e) {
            future.fail(e);
        }
        return future;
    }

    private static final class Result extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;

        Result(AccountManagerCallback<Bundle> callback, Handler handler) {
            super(() -> null);
            this.callback = callback;
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        void deliver(Bundle value) {
            set(value);
        }

        void fail(Exception e) {
            setException(e);
        }

        @Override
        protected void done() {
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            try {
                return get();
            } catch (InterruptedException | ExecutionException e) {
                throw new AuthenticatorException(e);
            }
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            try {
                return get(timeout, unit);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                throw new AuthenticatorException(e);
            }
        }
    }
}
