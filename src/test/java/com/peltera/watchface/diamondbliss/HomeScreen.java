/*
 * Drives the whole app in one Robolectric test, in a fixed order. Options and device state come
 * first, then both widgets with the services their handlers start, then a wait for the first
 * weather reading and one minute tick. After that come widget removal, the preview and the
 * wallpaper. runStartedServices drains Robolectric's record of startService calls and keeps one
 * ServiceController per service class, so receivers and alarms set by one start outlive it. Waits
 * poll the main looper against the wall clock, because the weather fetch runs on a real background
 * thread and posts its result to the main looper.
 */
package com.peltera.watchface.diamondbliss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peltera.watchface.diamondbliss.utils.PelteraData;
import com.peltera.watchface.diamondbliss.watchface.LiveWallpaperService;
import com.peltera.watchface.diamondbliss.widgets.ClockWidgetLarge;
import com.peltera.watchface.diamondbliss.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import openweather.WeatherServer;

/**
 * The start: under Robolectric this plays the phone's part for the app. It loads the options
 * (-Dprefs=FILE), starts the weather stand-in, gives the device a location (-Dlocation=lat,lon) and a
 * battery level (-Dbattery=NN), adds both clock widgets as a launcher does, runs the services the app
 * starts, opens the live preview and sets the live wallpaper, and saves what each shows to
 * target/screens/. Run: mvn -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    static final int LARGE_WIDGET_ID = 1;
    static final int SMALL_WIDGET_ID = 2;
    /**
     * One controller per service class, so later starts reach the same instance;
     * runStartedServices removes an entry when its service stops itself.
     */
    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * The application the map belongs to; a new application clears the map.
     */
    private static Application runningIn;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("DiamondBliss_Prefs", Context.MODE_PRIVATE);
        loadOptions(prefs, System.getProperty("prefs"));
        WeatherServer server = new WeatherServer();
        // Pointing "weatherUrl" at the local server makes WeatherService fetch from it instead of
        // the resource URL.
        prefs.edit().putString("weatherUrl", server.url()).commit();
        // Defaults to 51.5,-0.12 when -Dlocation is absent; a value without a comma throws here.
        String[] latLon = System.getProperty("location", "51.5,-0.12").split(",");
        setLocation(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        // The battery broadcast is sticky and is sent before the services run, so RefreshService's
        // receiver gets it as soon as it registers.
        setBattery(Integer.parseInt(System.getProperty("battery", "76")));

        addWidget(ClockWidgetLarge.class, LARGE_WIDGET_ID);
        addWidget(ClockWidgetSmall.class, SMALL_WIDGET_ID);
        // Runs whatever services the widget handlers above asked to start.
        runStartedServices();
        PelteraData data = new PelteraData(app, "data", "DiaMoND!ThrIlLeR");
        if (prefs.getBoolean("isWeatherSwitch", false)) {
            // This waits only when weather is on. It gives up silently after 10 s, and the
            // temperature printed below then shows its default.
            idleUntil(() -> data.getLong("weatherLastChecked", 0) > 0, 10000);
        }
        // One tick makes RefreshService, if it is running, redraw the widgets with whatever was
        // stored.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Delivers the broadcast, which is queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        File screens = new File("target/screens");
        screens.mkdirs();
        save(widgetImage(LARGE_WIDGET_ID), new File(screens, "widget_large.png"));
        save(widgetImage(SMALL_WIDGET_ID), new File(screens, "widget_small.png"));
        // The defaults print when nothing was stored: 0°F and condition -1.
        System.out.println("currentTemp: " + data.getInt("currentTemp", 0) + "°F");
        System.out.println("weatherCondition: " + data.getInt("weatherCondition", -1));
        System.out.println("phoneBattery: " + prefs.getString("phoneBattery", "100%"));
        System.out.println("temp: " + prefs.getString("temp", ""));
        System.out.println("widgets saved to " + screens.getAbsolutePath());

        removeWidget(ClockWidgetLarge.class, LARGE_WIDGET_ID);
        removeWidget(ClockWidgetSmall.class, SMALL_WIDGET_ID);
        // Runs the commands the removal handlers queued, so a service that stops itself is
        // destroyed here.
        runStartedServices();
        System.out.println("weather alarm set after both widgets are removed: " + weatherAlarmSet());
        server.stop();

        showPreview(prefs, new File(screens, "preview.png"));
        showWallpaper(new File(screens, "wallpaper.png"));
    }

    /** Opens the launcher screen, lets it redraw for a second (with one tilt when glow is on), leaves it. */
    static void showPreview(SharedPreferences prefs, File file) throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is always created so the event below can be built. It is added to the
        // SensorManager only with glow on, so only then can the face find one.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        if (prefs.getBoolean("isGlowSwitch", false)) {
            shadowOf(sensors).addSensor(accelerometer);
        }
        // The flag is cleared first, so the wait below sees this activity's setup finishing and
        // not an earlier one.
        prefs.edit().putBoolean("drawWatchfaceSetup", false).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The setup runs in the background; this polls until it sets the flag or 10 s pass.
        idleUntil(() -> prefs.getBoolean("drawWatchfaceSetup", false), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Tilted by 30 degrees: the next frame shows sparkles.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {4.9f, 8.5f, 0f}).build());
        // The event's x 4.9 and y 8.5 have a length of about 9.81 m/s², one g. The 20 ms then lets
        // the next redraw run after the event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ImageView face = screen.get().findViewById(R.id.watch_face);
        save(((BitmapDrawable) face.getDrawable()).getBitmap(), file);
        // Pausing before the check makes it show the listener state once the screen is left.
        screen.pause();
        System.out.println("preview saved; accelerometer still registered after leaving it: "
                + !shadowOf(sensors).getListeners().isEmpty());
        screen.stop().destroy();
    }

    /** Sets the live wallpaper on a surface the size of the display, lets it draw, then hides it. */
    static void showWallpaper(File file) throws Exception {
        Point size = new Point();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(size);
        Bitmap surface = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        // onCreateEngine is called directly, and the engine is not attached to a window.
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        // This must come before visibility, because the draw loop locks this holder's canvas.
        engine.onSurfaceCreated(surfaceHolder(surface));
        engine.onVisibilityChanged(true);
        // 100 ms lets several frames draw at the default 20 ms; each frame paints the whole
        // surface black first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        save(surface, file);
        // Stops the draw loop and unregisters the accelerometer.
        engine.onVisibilityChanged(false);
        System.out.println("wallpaper saved");
    }

    /** Options as key=value lines: true/false as booleans, whole numbers as ints, else strings. */
    public static void loadOptions(SharedPreferences prefs, String file) throws Exception {
        // With no file, the options stay as they were.
        if (file == null || file.isEmpty()) {
            return;
        }
        Properties options = new Properties();
        try (FileReader in = new FileReader(file)) {
            options.load(in);
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : options.stringPropertyNames()) {
            String value = options.getProperty(key).trim();
            // Only lowercase "true" and "false" become booleans; "True" is kept as a string.
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                editor.putInt(key, Integer.parseInt(value));
            } else {
                editor.putString(key, value);
            }
        }
        // One commit writes all the options together.
        editor.commit();
    }

    public static void setLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted so getLastKnownLocation may return the fix set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    public static void setBattery(int level) {
        // The broadcast is sticky, so receivers registered later still get it; with scale 100 the
        // level is already the percentage.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** As a launcher adds the provider's first widget: ENABLED, then UPDATE for the new id. */
    public static void addWidget(Class<? extends AppWidgetProvider> provider, int widgetId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding makes the id appear in getAppWidgetIds for this provider, and that is the list
        // Utils.updateWidget pushes views to.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, new ComponentName(app, provider));
        // A new provider instance is made for each broadcast, as the system does for each
        // delivery.
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }

    /** As a launcher removes the provider's last widget: DELETED for its id, then DISABLED. */
    public static void removeWidget(Class<? extends AppWidgetProvider> provider, int widgetId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Removal runs in the reverse order of addWidget: DELETED for the id first, and the
        // provider-wide DISABLED last.
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    /** A surface whose canvas draws into the bitmap. */
    public static SurfaceHolder surfaceHolder(Bitmap surface) {
        // Each lockCanvas call gives a new Canvas on the same bitmap; every other call returns
        // null.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
    }

    /** Robolectric only records startService: the phone's part, each service made once and started. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric can supply a new application for each test, so controllers from an old one
        // are dropped.
        if (app != runningIn) {
            running.clear();
            runningIn = app;
        }
        // Services started while a command runs join the same queue, so this loop runs them too,
        // until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<?> controller = running.get(type);
                if (controller == null) {
                    // create runs only for the first start of a class.
                    controller = Robolectric.buildService(type, intent).create();
                    running.put(type, controller);
                }
                // Every command gets flags 0 and start id 1.
                controller.withIntent(intent).startCommand(0, 1);
                // A service that called stopSelf is destroyed and forgotten. Its onDestroy then
                // unregisters what it registered, and a later start creates it anew.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    running.remove(type);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Service runningService(Class<? extends Service> type) {
        ServiceController<?> controller = running.get(type);
        return controller == null ? null : controller.get();
    }

    public static boolean weatherAlarmSet() {
        Application app = RuntimeEnvironment.getApplication();
        // Any scheduled alarm counts, not only the weather alarm.
        return !shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty();
    }

    public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Wall-clock time is used because background threads run in real time; on timeout the
        // method just returns.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Runs what other threads posted to the main looper, such as onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Bitmap widgetImage(int widgetId) {
        ImageView view = (ImageView) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(widgetId);
        // The cast expects the root of the widget layout to be the ImageView that holds the face.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    public static void save(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
