/*
 * Before each test it points java.io.tmpdir at the app's cache directory and starts the service
 * with the START action. It then registers a receiver that keeps every cache broadcast, in arrival
 * order, in sent. Tests send commands through start and read the results with sent(action).
 * Robolectric only records the IntentServices that the cache starts, so tests run them by hand
 * with runNext or run. After each test the receiver is removed, the service is destroyed and
 * tmpdir is put back.
 */
package com.valnetor.tariq.ramadan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the cache service: creates it, binds to it, runs the services that it
 * starts and records the broadcasts that it sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheHost {

    /**
     * Prefix that tests add to short extra names such as FROM_URI or FILENAME.
     */
    static final String EXTRA = "com.valnetor.tariq.ramadan.extra.";
    /**
     * Read once, when the class loads, so that stopService can restore the JVM's own value after
     * startService changes it.
     */
    private static final String TMP = System.getProperty("java.io.tmpdir");

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> sent = new ArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void startService() {
        // Android points java.io.tmpdir, where the cache map keeps its files, at the app's cache.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The first start uses start id 1. Every later command goes through start with id 2.
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.valnetor.tariq.ramadan.AudioCache.action.START")).create().startCommand(0, 1);
        // The binder is cast unchecked, which is why the method suppresses the warning.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_STATUS_CHANGE,
                AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_CANCELLED, AudioCacheService.ACTION_ERROR,
                AudioCacheService.ACTION_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        // A broadcast that carries the default category matches only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * LocalBroadcastManager outlives a test: its receivers must go with the test.
     */
    @After
    public void stopService() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        // Restored last, after destroy, which may still need the cache directory.
        System.setProperty("java.io.tmpdir", TMP);
    }

    Intent command(String action) {
        return new Intent("com.valnetor.tariq.ramadan.AudioCache.action." + action);
    }

    void start(Intent intent) {
        // Delivers the intent to the same service instance, then drains the looper so that
        // broadcasts sent in reply reach sent.
        controller.withIntent(intent).startCommand(0, 2);
        idle();
    }

    static void idle() {
        // LocalBroadcastManager delivers through the main looper, so nothing reaches recorder
        // until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the service that was started next, as Android would, and delivers what it broadcast.
     */
    <T extends IntentService> T runNext(Class<T> type) throws Exception {
        // Each call removes one record from Robolectric's list. When no service was started this
        // is null, and the test fails on the next line.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return run(type, intent);
    }

    <T extends IntentService> T run(Class<T> type, Intent intent) throws Exception {
        T started = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is called on the test thread rather than on the IntentService worker
        // thread. getDeclaredMethod finds it only if type itself overrides it.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, intent);
        idle();
        return started;
    }

    /**
     * The broadcasts of that action sent so far.
     */
    List<Intent> sent(String action) {
        // Keeps the order in which the broadcasts arrived, so get(0) is the earliest one.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
