package com.telderen.djbukankalengkalengoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: it creates the services the app starts and
 * binds (one instance per class, as Android keeps them), hands each started intent to its
 * service, and gives the media player media info for every data source.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, created on first use, as Android keeps one instance.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Incremented for each started intent, so the first start gets id 1.
	 */
	private int startId;

	Host() {
		// The support library's LocalBroadcastManager is a static singleton: drop earlier tests' receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Reported as mounted so that code checking external storage state finds it usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports a 60000 ms track, so the shadow player can prepare any URL or
		// path.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// AudioService binds the cache service as it is created, so the cache service comes first.
		bindable(AudioCacheService.class);
		bindable(AudioService.class);
	}

	/** Binds every intent the app binds with: each class with no action, AudioService also with its actions. */
	private void bindable(Class<? extends Service> cls) {
		Service service = service(cls);
		ComponentName name = new ComponentName(app, cls);
		// Robolectric answers a bind by its intent, so each action the app binds with needs its
		// own entry.
		String[] actions = cls == AudioService.class
				? new String[] { null, "com.telderen.djbukankalengkalengoffline.audio.action.START", ((AudioService) service).getPlayAction() }
				: new String[] { null };
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			// Only create(). onStartCommand comes later, from pump.
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
		}
		return (T) controller.get();
	}

	<T extends Activity> ActivityController<T> launch(Class<T> cls) {
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		settle();
		return controller;
	}

	/** Runs every intent started so far, then the main looper. */
	void pump() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists bound intents with the started ones: the app binds its two bound
			// services with no action or with audio.action.START, and starts them with other actions.
			String name = intent.getComponent().getClassName();
			boolean bindable = name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
			// These are bind intents. Passing them to onStartCommand would run the services' start
			// handling for a bind.
			if (bindable && (intent.getAction() == null || intent.getAction().endsWith("audio.action.START"))) {
				continue;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		// Runs what the services and receivers posted to the main thread, after every start intent
		// has been handled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds, for at most thirty seconds. */
	void until(BooleanSupplier condition) {
		// The deadline is checked only between pumps, so one pump that blocks can run past it.
		long end = System.currentTimeMillis() + 30000;
		pump();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep();
			pump();
		}
	}

	/** Pumps until a quarter second passes with nothing new to run. */
	void settle() {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 10000;
		while (System.currentTimeMillis() - quietSince < 250 && System.currentTimeMillis() < end) {
			// Measured before pump. Any pending intent or looper task restarts the quarter second,
			// and the 10-second cap ends a loop that never goes quiet.
			boolean busy = shadowOf(app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle();
			pump();
			if (busy) {
				quietSince = System.currentTimeMillis();
			}
			sleep();
		}
	}

	private static void sleep() {
		try {
			// 20 ms gives the server and download threads time to progress between pumps.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Managed dialogs as Android runs them, for every test (robolectric.properties): Robolectric's
	 * ShadowActivity calls onPrepareDialog only when it creates a dialog and leaves a removed one showing.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				// onPrepareDialog runs on every show of an existing dialog, before super shows it,
				// as Android does.
				ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
						ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			}
			return super.showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				// Dismissed before super removes it, so a removed dialog does not stay on screen.
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}
}
