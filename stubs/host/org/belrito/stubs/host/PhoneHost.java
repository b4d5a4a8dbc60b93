// Stand-in, on the Robolectric host, for the part of a phone that Android and the device play and
// Robolectric leaves out; shared by the tests and the start (registered in robolectric.properties):
// each service the app starts runs (created once, each command delivered as a copy through a parcel,
// destroyed when it stops and created anew on the next start), the phone is on a connected Wi-Fi
// network with its type name,
// the app's task is in front while one of its activities is resumed, and it has a back and a front
// camera, an ANDROID_ID and playable tones and ringtone.
package org.belrito.stubs.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PhoneHost {

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static final Map<String, Integer> LAST_START_IDS = new HashMap<>();
    private static int lastStartId;

    private PhoneHost() {
    }

    /** The framework's Application: as the app starts, the phone around it is set up. */
    @Implements(Application.class)
    public static class ShadowPhoneApplication extends ShadowApplication {

        @RealObject
        private Application application;

        @Implementation
        protected void onCreate() {
            SERVICES.clear();
            LAST_START_IDS.clear();
            // Robolectric resets only its own shadows between runs: the XSI channel starts empty as at a fresh start
            ShadowXsiManager.reset();
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            ReflectionHelpers.setField(wifi, "mExtraInfo", "\"belrito\"");
            ShadowConnectivityManager network = Shadow.extract(application.getSystemService(ConnectivityManager.class));
            network.setActiveNetworkInfo(wifi);
            network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(1, front);

            // A new random ID at each start, unlike Android, which keeps the same ID for the app
            // across starts.
            Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
                    Long.toHexString(new SecureRandom().nextLong()));
            // Every source lasts 10 ms and prepares at once, unlike a phone, where the length is
            // that of the tone or ringtone played.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));

            ShadowActivityManager tasks = Shadow.extract(application.getSystemService(ActivityManager.class));
            tasks.setTasks(Collections.emptyList());
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                    task.topActivity = activity.getComponentName();
                    task.baseActivity = activity.getComponentName();
                    tasks.setTasks(Collections.singletonList(task));
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    tasks.setTasks(Collections.emptyList());
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    /**
     * Android's context: a started service runs on the main thread, a stopped one is destroyed. The service gets the
     * intent as the system passed it on: a copy through a parcel, made when it was started.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowPhoneContext extends ShadowContextImpl {

        @Implementation
        protected ComponentName startService(Intent service) {
            ComponentName name = super.startService(service);
            Parcel parcel = Parcel.obtain();
            service.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent command = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            command.setExtrasClassLoader(RuntimeEnvironment.getApplication().getClassLoader());
            new Handler(Looper.getMainLooper()).post(() -> deliver(command));
            return name;
        }

        @Implementation
        protected boolean stopService(Intent service) {
            boolean stopped = super.stopService(service);
            Intent command = new Intent(service);
            new Handler(Looper.getMainLooper()).post(() -> {
                ServiceController<? extends Service> running = SERVICES.remove(serviceName(command));
                if (running != null) {
                    running.destroy();
                }
            });
            return stopped;
        }
    }

    /** A service that stops itself is destroyed, as Android does (stopSelf(id) only for its latest start). */
    @Implements(Service.class)
    public static class ShadowPhoneService extends ShadowService {

        @RealObject
        private Service service;

        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            stopped(service, -1);
        }

        @Implementation
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stopped(service, startId);
        }

        @Implementation
        protected boolean stopSelfResult(int startId) {
            super.stopSelfResult(startId);
            stopped(service, startId);
            // Answers true for any start id, unlike Android, which answers false and keeps the
            // service running when startId is not its latest start.
            return true;
        }
    }

    /** IntentService's shadow is a service's shadow too (Robolectric's own adds only test accessors). */
    @Implements(IntentService.class)
    public static class ShadowPhoneIntentService extends ShadowPhoneService {
    }

    private static void stopped(Service service, int startId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String name = service.getClass().getName();
            ServiceController<? extends Service> running = SERVICES.get(name);
            if (running != null && running.get() == service
                    && (startId < 0 || startId == LAST_START_IDS.get(name))) {
                SERVICES.remove(name);
                running.destroy();
            }
        });
    }

    private static String serviceName(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            return component.getClassName();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    private static void deliver(Intent intent) {
        String name = serviceName(intent);
        if (name == null) {
            return;
        }
        ServiceController<? extends Service> running = SERVICES.get(name);
        if (running == null) {
            try {
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            SERVICES.put(name, running);
        }
        // One counter numbers the starts of all services, unlike Android, which counts each
        // service's starts on its own.
        LAST_START_IDS.put(name, ++lastStartId);
        running.withIntent(intent).startCommand(0, lastStartId);
    }
}
