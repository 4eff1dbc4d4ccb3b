/*
 * Renders a watch face with hands and small info slots into an offscreen square bitmap, then hands
 * the result to an ImageView, a home-screen widget bitmap or a live-wallpaper canvas. Setup runs
 * in a fixed order: setupEverything (preferences, paints, colors), then scaleAllImages (scale
 * factor, slot layout, scaled bitmaps), then setPaintTextSizes and onVisibilityChanged.
 * createWatchWidget runs these on the calling thread; createWatch runs them on a background task
 * whose completion starts a Handler loop that calls onDraw every updateTime milliseconds. Each
 * onDraw paints background layers, the enabled slots and the hands onto one shared Canvas, then
 * masks it to the face shape. Most switches are read from the DiamondBliss_Prefs preferences on
 * every frame, while colors are baked into Paint filters by setupOptions and only change when
 * setThemeOptions or setAmbientScreenColors runs again. An accelerometer listener flags a tilt so
 * the next frame adds random sparkles.
 */
package com.peltera.watchface.diamondbliss.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.diamondbliss.R;
import com.peltera.watchface.diamondbliss.utils.DateFormatter;
import com.peltera.watchface.diamondbliss.utils.PelteraData;
import com.peltera.watchface.diamondbliss.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The GoogleApiClient callbacks implemented here only log, except onConnected, which also clears
 * stepsRequested; all drawing state lives in the fields below and is shared by every draw path.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
  private final String TAG = "DrawWatchFace";
  /**
   * Ids that own a screen slot in the layout arrays; COMPLICATION_PHONE (3) is absent because
   * phone battery is drawn inside the WATCH slot, and the array length only sizes the SparseArrays
   * in scaleAllImages.
   */
  public static final int[] COMPLICATION_IDS = {0, 1, 2, 4, 5};
  public static final int COMPLICATION_DIGITAL = 0;
  public static final int COMPLICATION_DATE = 1;
  public static final int COMPLICATION_WATCH = 2;
  public static final int COMPLICATION_PHONE = 3;
  public static final int COMPLICATION_WEATHER = 4;
  public static final int COMPLICATION_STEP = 5;

  static final int DIGITAL_MUTE_ALPHA = 255;

  /**
   * Stores the inputs only; nothing can be drawn until createWatch or createWatchWidget has run
   * setup. screenSize is the side in pixels of the square drawing bitmap, and every position and
   * size below is derived from it. imageView may be null, in which case onDraw draws but shows
   * nothing.
   */
  public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
    this.context = context;
    this.imageView = imageView;
    this.isWidget = isWidget;
    this.screenSize = screenSize;
  }

  private boolean isWidget = false;
  private boolean isLiveWallpaper = false; //if started from livewallpaper
  /**
   * Values compared with the "screenMode" preference, whose default 0 selects OUTLINE_MODE
   * wherever it is read.
   */
  private final int OUTLINE_MODE = 0;
  private final int FULL_COLOR_MODE = 1;
  private final int GRAYSCALE_MODE = 2;

  //*************************************************************************************************
  //watchface components
  //*************************************************************************************************
  private AppWidgetManager appWidgetManager;
  private RemoteViews remoteViews;
  private ComponentName thisWidget;
  public SensorManager sensorManager;
  public Sensor accelerometerSensor;
  private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
  private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
  private Typeface DIGITAL_NORMAL_TYPEFACE;
  private Context context;
  /**
   * Wraps palletBitmap; every draw method writes into this one canvas, and the finished bitmap is
   * then copied or shown by onDraw or setLiveWallpaper.
   */
  private Canvas canvas;
  private ImageView imageView;
  private Bitmap palletBitmap;
  /**
   * Set to now at the start of each onDraw and cleared to a new zone by digitalTimeReceiver; the
   * hand angles themselves come from analogCalendar.
   */
  protected Time time;
  /**
   * Recomputed by drawBackground at the start of every frame and read by the slot and ranged-value
   * drawing, so it must be set before drawAllComplications runs.
   */
  private boolean drawAmbient;
  private float digital_mLineHeight;
  private String digital_mAmString;
  private String digital_mPmString;
  private Calendar digitalCalendar;
  private Calendar analogCalendar;
  private boolean digital_mLowBitAmbient;
  //complication items
  private SparseArray<Float> compXCenterArray;
  /**
   * Layout tables keyed by complication id and filled in scaleAllImages as fractions of the screen
   * size; get() on an id that was never put returns null, and unboxing that into a float throws,
   * so only ids from COMPLICATION_IDS may be looked up.
   */
  private SparseArray<Float> compYCenterArray;
  private SparseArray<Float> compWidthArray;
  private SparseArray<Float> compHeightArray;
  private Date date;
  /**
   * Cleared while scaleAllImages or setWeather swap bitmaps and set again afterwards; while false,
   * onDraw paints only a plain black circle.
   */
  private boolean drawClock;
  private boolean isRound;
  /**
   * Geometric middle of the square screen. The hands, diamonds and small dial turn around a
   * different point at 37.589 % of the width and 41.237 % of the height, which the drawing methods
   * compute inline.
   */
  private float mCenterX;
  private float mCenterY;
  private int screenWidth;
  private int screenHeight;
  private int screenSize;
  /**
   * Ratio of screen width to the mask drawable's width, set by setImageScale; every decoded asset
   * and the hand shadow offsets are multiplied by it.
   */
  private float scale;
  /**
   * Set only by onVisibilityChanged, for visible and hidden alike; onDraw draws nothing but the
   * mask until it is true.
   */
  private boolean isWatchfaceReady = false;

  /**
   * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once and
   * never unregistered when it is not registered, which Context.unregisterReceiver would reject
   * with an exception.
   */
  boolean digitalTimeReceiverRegistered = false;

  /**
   * Created only in SetupTask.onPostExecute and only when not a widget, so start, updateSeconds
   * and endWatchRefresh do nothing on the createWatchWidget path.
   */
  private Handler mHandler;
  private Runnable refreshWatchRunnable;

  //paints
  private Paint backgroundPaint;
  private Paint datePaint;
  private Paint digitalMinutePaint;
  private Paint digitalHourPaint;
  private Paint digitalAmPmPaint;
  private Paint digitalSecondsPaint;
  private Paint clockHandBitmapPaint;
  private Paint phoneBitmapPaint;
  private Paint phoneBatteryTextPaint;
  private Paint watchBitmapPaint;
  private Paint watchBatteryTextPaint;
  private Paint complicationTextPaint;
  private Paint complication2TextPaint;
  private Paint complicationLongTextPaint;
  private Paint complication2LongTextPaint;
  private Paint stepTextPaint;
  private Paint numbersBitmapPaint;
  private Paint weatherBitmapPaint;
  private Paint colorHoursTintBitmapPaint;
  private Paint colorMinutesTintBitmapPaint;
  private Paint colorSecondsTintBitmapPaint;
  private Paint tickPaint;
  private Paint canvasMaskPaint;
  private Paint ambientCircleCenterPaint;
  private Paint ambientCirclePaint;
  private Paint background1ColorTintPaint;
  private Paint background2ColorTintPaint;
  private Paint highlightColorTintPaint;
  private Paint highlight2ColorTintPaint;
  private Paint highlight2ColorPaint;
  private Paint ambientColorTintPaint;
  private Paint shortcutPaint;
  private Paint shortcutBWPaint;
  private Paint weatherTextPaint;

  //ranged complication value
  private Paint compRangedValue1Paint;
  private Paint compRangedValue2Paint;

  //backgrounds
  private Bitmap backgroundBitmap;
  private Bitmap background2Bitmap;
  private Bitmap background3Bitmap;
  private Bitmap background4Bitmap;
  private Bitmap background5Bitmap;
  private Bitmap backgroundAmbientBitmap;
  private Bitmap diamondsBitmap;
  private Bitmap numbersBitmap;
  private Bitmap sparkleLargeBitmap;
  private Bitmap sparkleMediumBitmap;
  private Bitmap sparkle1Bitmap;
  private Bitmap sparkle2Bitmap;
  private Bitmap datePlateBitmap;
  private Bitmap batteryPlateBitmap;
  private Bitmap stepPlateBitmap;
  private Bitmap weatherPlateBitmap;

  //hands
  private Bitmap centerBitmap;
  private Bitmap hourHandBitmap;
  private Bitmap minuteHandBitmap;
  private Bitmap secondHandBitmap;
  private Bitmap hourHandAmbientBitmap;
  private Bitmap minuteHandAmbientBitmap;

  //icons
  private Bitmap watchIconBitmap;
  private Bitmap phoneIconBitmap;
  private Bitmap weatherIconBitmap;
  private Bitmap stepCounterBitmap;

  //shadows
  private Bitmap hourHandShadowBitmap;
  private Bitmap minuteHandShadowBitmap;
  private Bitmap secondHandShadowBitmap;
  /**
   * Pixel offsets, already multiplied by scale, by which each shadow is shifted right and down
   * from its hand.
   */
  private float hourShadowX;
  private float hourShadowY;
  private float minuteShadowX;
  private float minuteShadowY;
  private float secondShadowX;
  private float secondShadowY;

  private Bitmap canvasMaskBitmap;
  private Paint backgroundBitmapPaint;

  //matrix
  private Matrix handHourMatrix = new Matrix();
  private Matrix handMinuteMatrix = new Matrix();
  private Matrix handSecondMatrix = new Matrix();
  private Matrix handSecondAnimationMatrix = new Matrix();
  private Matrix handHourMatrixShadow = new Matrix();
  private Matrix handMinuteMatrixShadow = new Matrix();
  private Matrix handSecondMatrixShadow = new Matrix();

  //Shared Preferences
  private final String SHARED_PREF_NAME = "DiamondBliss_Prefs";
  private SharedPreferences sharedPrefs;
  /**
   * Only the "SettingsFragmentActive" key is handled: when it turns false the accelerometer is
   * unregistered, so the tilt sparkles stop outside the settings screen. A null key, which the
   * platform passes when preferences are cleared, makes the String switch throw
   * NullPointerException, which is caught and printed.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener prefListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
          try {
            switch (key) {
              case "SettingsFragmentActive":
                if (!prefs.getBoolean(key, false)) {
                  unregisterAccelerometer();
                }
                break;
            }
          } catch (NullPointerException e) {
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      };
  private SharedPreferences.Editor prefEditor;

  //Widget bitmap
  private Bitmap widgetBitmap;
  private Bitmap emptyWatch;

  //watchface screen mode
  private int screenMode;
  /**
   * Angles of the two rotating background layers; they persist across frames so the animation
   * continues from where the last frame left it, and a non-animated frame reuses them unchanged.
   */
  private int backgroundRotateDegree;
  private int backgroundBottomRotateDegree;

  private int messageIncrement = 0;
  /**
   * Text shown in the weather slot; replaced by setTemp from stored weather data once setWeather
   * runs.
   */
  private String currentTemp = "-°";
  private int tempInCelcius;
  private int tempInFahrenheit;
  private int weatherCondition;
  private PutDataRequest requestToSend;

  //extras
  private boolean displayReflection;
  /**
   * Theme colors loaded by setThemeColors from the color-picker preferences, falling back to color
   * resources when a key is unset.
   */
  private int ambientColor;
  private int background1Color;
  private int background2Color;
  private int highlightColor;
  private int highlight2Color;
  private int numbersColor;
  private int secondsColor;
  private int minutesColor;
  private int hoursColor;
  private int textColor;
  private int text2Color;
  private int stepsTotal = 0;

  //shows the reflection sparkles when the device is tilted
  public SensorEventListener sensorListener = new SensorEventListener() {
    // Converts the gravity vector to a tilt angle in degrees and only reacts when it moved more
    // than 3 degrees since the last accepted reading. Example: stored 10, new 14 gives a
    // difference of 4, so 14 is stored and displayReflection is set for the next frame; a new
    // value of 12 would be ignored. Readings are skipped entirely while "isAlwaysAmbient" is set.
    @Override
    public void onSensorChanged(SensorEvent event) {
      if (!sharedPrefs.getBoolean("isAlwaysAmbient", false)
          && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        // atan2 of the x and y accelerations gives the device's rotation in the screen plane,
        // converted from radians by dividing by pi/180.
        rotationDegree = (float) (Math.atan2(event.values[0], event.values[1]) / (Math.PI / 180));
        if (rotationDegree - tempRotationDiamondDegree > 3.0f
            || tempRotationDiamondDegree - rotationDegree > 3.0f) {
          tempRotationDiamondDegree = rotationDegree;
          displayReflection = true;
        }
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  };

  //step counter
  private String steps;
  private boolean stepsRequested;

  //time zone changes
  final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
    // Runs on ACTION_TIMEZONE_CHANGED. A calendar follows the new system zone only while its
    // preference still reads "default", so a zone picked by the user is kept; the formats are
    // rebuilt because they were bound to digitalCalendar.
    @Override
    public void onReceive(Context context, Intent intent) {
      if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
        digitalCalendar.setTimeZone(TimeZone.getDefault());
      }
      if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
        analogCalendar.setTimeZone(TimeZone.getDefault());
      }
      // A zone id carried in the "time-zone" extra resets time to that zone before it is set to
      // now.
      if (intent.getStringExtra("time-zone") != null) {
        time.clear(intent.getStringExtra("time-zone"));
      }
      time.setToNow();
      initFormats();
    }
  };

  //Date format
  private SimpleDateFormat dayOfWeekFormat;
  /**
   * Built by initFormats with pattern "d", so the date slot shows only the day of the month; it is
   * null until onVisibilityChanged(true) has run.
   */
  private DateFormat dateFormat;
  private boolean isAbrev = true;
  private String dateString1;
  private String dateString2;
  private int dateLines = 1;

  /**
   * Handler message id for updating the time periodically in interactive mode.
   */
  private static final int MSG_UPDATE_TIME = 0;

  /**
   * Type ids accepted by setupOptions; any id it does not test for, such as the glow ones, changes
   * nothing there.
   */
  public static final int GLOW1_COLOR = 7;
  public static final int GLOW2_COLOR = 8;
  public static final int BACKGROUND1_COLOR = 1;
  public static final int BACKGROUND2_COLOR = 2;
  public static final int HIGHLIGHT1_COLOR = 4;
  public static final int HIGHLIGHT2_COLOR = 5;
  public static final int HIGHLIGHT_COLOR = 3;
  public static final int AMBIENT_COLOR = 9;
  public static final int NUMBER_COLOR = 10;
  public static final int TEXT_COLOR = 11;
  public static final int TEXT1_COLOR = 12;
  public static final int TEXT2_COLOR = 13;
  public static final int HANDS_COLOR = 14;
  public static final int SECONDS_COLOR = 15;
  public static final int MINUTES_COLOR = 16;
  public static final int HOURS_COLOR = 17;
  public static final int GLOW_COLOR = 6;

  /**
   * Last device angle read and last angle that triggered a reflection, compared with a 3-degree
   * threshold in sensorListener.
   */
  private float rotationDegree = 0;
  private float tempRotationDiamondDegree = 0;
  private Random random = new Random();

  private int stepStartValue = 0;
  private int stepLongTextRefresh = 0;
  /**
   * Strings last used to size the digital, date and step text; the text size is recomputed only
   * when the string differs, and resetEverything clears them to force a new size after rebuilding.
   */
  private String tempDigital = "";
  private String tempDate = "";
  private String tempSteps = "";

  /**
   * Synchronous setup used for widgets and the live wallpaper. Order matters: setupEverything
   * creates the paints and preferences that scaleAllImages colors, scaleAllImages sets screenWidth
   * that setPaintTextSizes scales by, and onVisibilityChanged builds dateFormat and marks the face
   * ready before onDraw.
   */
  public synchronized void createWatchWidget() {
    setupEverything();
    scaleAllImages();
    setPaintTextSizes();
    onVisibilityChanged(true);

    // When the stored phone battery still holds its default "100%", Utils.refreshServiceAction is
    // asked to "Start".
    if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
      Utils.refreshServiceAction(context, "Start");
    }

    //set the drawWatchfaceSetup in the SharedPreferences
    prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
    // Draws once immediately so the widget bitmap exists right after setup.
    onDraw();
  }

  /**
   * Runs the same setup as createWatchWidget on the thread pool; drawing and the refresh loop
   * begin in SetupTask.onPostExecute on the main thread.
   */
  public synchronized void createWatch() {
    new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Posts the refresh runnable after "updateTime" milliseconds (default 20) and asks for the
   * accelerometer, which registerAccelerometer only grants while the glow switch and settings
   * screen flags are set.
   */
  public void start() {
    if (mHandler != null) {
      mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
    }

    registerAccelerometer();
  }

  /**
   * Builds everything that does not depend on image scale: preferences and their listener,
   * sensors, the typeface, the drawing bitmap and every Paint with a white default. Colors from
   * preferences are applied later by scaleAllImages through setThemeOptions.
   */
  private void setupEverything() {
    Resources resources = context.getResources();

    //Setup Shared refs
    sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    //Register listener
    sharedPrefs.registerOnSharedPreferenceChangeListener(prefListener);

    // One shared editor; every write through it here uses commit, which writes synchronously.
    prefEditor = sharedPrefs.edit();

    // Separate PelteraData store named "data", read for the weather condition here and for
    // temperature and condition in setWeather.
    pelteraData = new PelteraData(context, "data", "YOUR_16_CHAR_KEY");

    // The "drawWatchfaceSetup" flag stays false while setup runs and is set true once
    // createWatchWidget or SetupTask finishes.
    prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // getDefaultSensor returns null on a device without an accelerometer; the register and
    // unregister methods check for that.
    accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    time = new Time();

    DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");

    // Square ARGB bitmap of screenSize pixels on which every frame is composed.
    palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(palletBitmap);

    //digital
    backgroundBitmapPaint = new Paint();
    backgroundBitmapPaint.setColor(Color.BLACK);
    backgroundBitmapPaint.setFilterBitmap(true);

    background1ColorTintPaint = new Paint();
    background1ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    background1ColorTintPaint.setAntiAlias(true);
    background1ColorTintPaint.setStyle(Paint.Style.FILL);
    background1ColorTintPaint.setTextAlign(Paint.Align.CENTER);

    background2ColorTintPaint = new Paint();
    background2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    background2ColorTintPaint.setAntiAlias(true);
    background2ColorTintPaint.setStyle(Paint.Style.FILL);
    background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

    highlightColorTintPaint = new Paint();
    highlightColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    highlightColorTintPaint.setAntiAlias(true);
    highlightColorTintPaint.setStyle(Paint.Style.FILL);
    highlightColorTintPaint.setTextAlign(Paint.Align.CENTER);

    highlight2ColorTintPaint = new Paint();
    highlight2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    highlight2ColorTintPaint.setAntiAlias(true);
    highlight2ColorTintPaint.setStyle(Paint.Style.FILL);
    highlight2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

    highlight2ColorPaint = new Paint();
    highlight2ColorPaint.setColor(context.getResources().getColor(R.color.white));
    highlight2ColorPaint.setAntiAlias(true);
    highlight2ColorPaint.setStyle(Paint.Style.FILL);
    highlight2ColorPaint.setTextAlign(Paint.Align.CENTER);

    ambientColorTintPaint = new Paint();
    ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    // The ambient outline paints draw strokes 3 px wide, so plates and the ambient background turn
    // into outlines rather than filled shapes.
    ambientColorTintPaint.setAlpha(255);
    ambientColorTintPaint.setAntiAlias(true);
    ambientColorTintPaint.setStyle(Paint.Style.STROKE);
    ambientColorTintPaint.setStrokeWidth(3.0f);
    ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
    ambientColorTintPaint.setFilterBitmap(true);

    ambientCircleCenterPaint = new Paint();
    ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
    ambientCircleCenterPaint.setAlpha(255);
    ambientCircleCenterPaint.setAntiAlias(true);
    ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
    ambientCircleCenterPaint.setStrokeWidth(3.0f);
    ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);
    ambientCircleCenterPaint.setFilterBitmap(true);

    ambientCirclePaint = new Paint();
    ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
    ambientCirclePaint.setAlpha(255);
    ambientCirclePaint.setAntiAlias(true);
    ambientCirclePaint.setStyle(Paint.Style.FILL);
    ambientCirclePaint.setStrokeWidth(3.0f);
    ambientCirclePaint.setTextAlign(Paint.Align.CENTER);
    ambientCirclePaint.setFilterBitmap(true);

    tickPaint = new Paint();
    tickPaint.setColor(context.getResources().getColor(R.color.white));
    tickPaint.setStrokeWidth(2.0f);
    tickPaint.setAntiAlias(true);
    tickPaint.setStyle(Paint.Style.STROKE);

    // Configured further down with DST_IN, which keeps the face only where the mask bitmap is
    // opaque.
    canvasMaskPaint = new Paint();

    analogCalendar = Calendar.getInstance();
    digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
    digital_mAmString = "AM";
    digital_mPmString = "PM";

    backgroundPaint = new Paint();
    backgroundPaint.setColor(resources.getColor(R.color.black));
    backgroundPaint.setAntiAlias(true);
    backgroundPaint.setFilterBitmap(true);

    datePaint = createTextPaint(resources.getColor(R.color.white));
    datePaint.setColor(resources.getColor(R.color.white));
    datePaint.setTextAlign(Paint.Align.CENTER);

    digitalHourPaint = createTextPaint(resources.getColor(R.color.white));
    digitalHourPaint.setColor(resources.getColor(R.color.white));
    digitalHourPaint.setTextAlign(Paint.Align.CENTER);

    digitalMinutePaint = createTextPaint(resources.getColor(R.color.white));
    digitalMinutePaint.setColor(resources.getColor(R.color.white));

    digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white));
    digitalAmPmPaint.setColor(resources.getColor(R.color.white));
    digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

    digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white));
    digitalSecondsPaint.setColor(resources.getColor(R.color.white));
    digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

    watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
    watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
    watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

    watchBitmapPaint = new Paint();
    watchBitmapPaint.setColor(resources.getColor(R.color.white));
    watchBitmapPaint.setFilterBitmap(true);
    watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
    // SRC_ATOP keeps the icon's alpha and replaces its color, so watch, phone and weather icons
    // take a flat tint; the same filter object is shared by the three icon paints until
    // setupOptions or setColor replace it.
    PorterDuffColorFilter watchFilter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    watchBitmapPaint.setColorFilter(watchFilter);

    stepTextPaint = createTextPaint(resources.getColor(R.color.white));
    stepTextPaint.setTextAlign(Paint.Align.CENTER);

    complicationTextPaint = createTextPaint(resources.getColor(R.color.white));
    complicationTextPaint.setTextAlign(Paint.Align.CENTER);

    complication2TextPaint = createTextPaint(resources.getColor(R.color.white));
    complication2TextPaint.setTextAlign(Paint.Align.CENTER);

    complicationLongTextPaint = createTextPaint(resources.getColor(R.color.white));

    complication2LongTextPaint = createTextPaint(resources.getColor(R.color.white));

    // The ranged-value arcs use round caps; widgets use 15 px strokes because the widget bitmap is
    // shown at a different size, other targets use 4 px. The first paint draws the grey full
    // track, the second the value part.
    compRangedValue1Paint = createTextPaint(resources.getColor(R.color.grey));
    compRangedValue1Paint.setStyle(Paint.Style.STROKE);
    if (isWidget) {
      compRangedValue1Paint.setStrokeWidth(15.0f);
    } else {
      compRangedValue1Paint.setStrokeWidth(4.0f);
    }
    compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
    compRangedValue1Paint.setAntiAlias(true);

    compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
    compRangedValue2Paint.setStyle(Paint.Style.STROKE);
    if (isWidget) {
      compRangedValue2Paint.setStrokeWidth(15.0f);
    } else {
      compRangedValue2Paint.setStrokeWidth(4.0f);
    }
    compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
    compRangedValue2Paint.setAntiAlias(true);

    phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
    phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
    phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

    phoneBitmapPaint = new Paint();
    phoneBitmapPaint.setColor(resources.getColor(R.color.white));
    phoneBitmapPaint.setFilterBitmap(true);
    phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
    phoneBitmapPaint.setColorFilter(watchFilter);

    weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
    weatherTextPaint.setTextAlign(Paint.Align.CENTER);

    weatherBitmapPaint = new Paint();
    weatherBitmapPaint.setColor(resources.getColor(R.color.white));
    weatherBitmapPaint.setFilterBitmap(true);
    weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
    weatherBitmapPaint.setColorFilter(watchFilter);

    clockHandBitmapPaint = new Paint();
    clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
    clockHandBitmapPaint.setFilterBitmap(true);

    colorSecondsTintBitmapPaint = new Paint();
    colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
    colorSecondsTintBitmapPaint.setFilterBitmap(true);

    colorMinutesTintBitmapPaint = new Paint();
    colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
    colorMinutesTintBitmapPaint.setFilterBitmap(true);

    numbersBitmapPaint = new Paint();
    numbersBitmapPaint.setStyle(Paint.Style.FILL);
    numbersBitmapPaint.setColor(resources.getColor(R.color.white));
    numbersBitmapPaint.setFilterBitmap(true);

    canvasMaskPaint.setColor(Color.BLACK);
    canvasMaskPaint.setFilterBitmap(true);
    canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    shortcutPaint = new Paint();
    shortcutPaint.setFilterBitmap(true);

    shortcutBWPaint = new Paint();
    shortcutBWPaint.setFilterBitmap(true);
    // Saturation 0 turns slot icons grey; used by drawThirdPartyComplication in ambient or
    // grayscale states.
    ColorMatrix grayscalePalette = new ColorMatrix();
    grayscalePalette.setSaturation(0);
    shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(grayscalePalette));

    colorHoursTintBitmapPaint = new Paint();
    colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
    colorHoursTintBitmapPaint.setFilterBitmap(true);

    // Only loads the color ints here; they reach the paints when scaleAllImages calls
    // setThemeOptions.
    setThemeColors();

    digitalCalendar = Calendar.getInstance();
    date = new Date();
    weatherCondition = pelteraData.getInt("weatherCondition", -1);
    // Placeholder text; scaleAllImages calls setWeather, which overwrites it with the stored
    // temperature.
    currentTemp = "13°";
  }

  private PelteraData pelteraData;

  /**
   * Reads nine picker colors; background1 through hours feed setThemeOptions, and ambientColor is
   * stored for ambient use.
   */
  private void setThemeColors() {
    background1Color = sharedPrefs.getInt("background1ColorPicker", context.getResources().getColor(R.color.background1));
    background2Color = sharedPrefs.getInt("background2ColorPicker", context.getResources().getColor(R.color.background2));
    highlightColor = sharedPrefs.getInt("highlightColorPicker", context.getResources().getColor(R.color.highlight));
    numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.numbers));
    secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.seconds));
    minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.minutes));
    hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.hours));
    textColor = sharedPrefs.getInt("textColorPicker", context.getResources().getColor(R.color.text));
    ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.ambient));
  }

  //this method should only cover the options changable through the settings
  public void setupOptions(int type, int color) {
    // Dispatches on type to push one color into the paints that use it. Bitmap paints get a
    // MULTIPLY filter, so white parts of an asset take the chosen color and dark parts stay dark;
    // text paints get the color directly. A type not tested here leaves every paint unchanged.
    if (type == BACKGROUND1_COLOR) {
      background1ColorTintPaint.setColor(color);
      // Background1 is a solid overlay circle rather than a filter, drawn at alpha 75 of 255
      // (about 29 % opacity) over the lower background layers.
      background1ColorTintPaint.setAlpha(75);
    } else if (type == BACKGROUND2_COLOR) {
      PorterDuffColorFilter colorMultiplyTint = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      background2ColorTintPaint.setColorFilter(colorMultiplyTint);
    } else if (type == HIGHLIGHT_COLOR) {
      PorterDuffColorFilter colorMultiplyTint = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      highlightColorTintPaint.setColorFilter(colorMultiplyTint);
    } else if (type == NUMBER_COLOR) {
      PorterDuffColorFilter colorMultiplyTint = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      numbersBitmapPaint.setColorFilter(colorMultiplyTint);
    } else if (type == SECONDS_COLOR) {
      PorterDuffColorFilter colorMultiplyTint = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      colorSecondsTintBitmapPaint.setColorFilter(colorMultiplyTint); //secondHandBitmapPaint
      // The seconds color also colors the digital seconds text and the value part of ranged arcs.
      digitalSecondsPaint.setColor(color);
      compRangedValue2Paint.setColor(color);
    } else if (type == MINUTES_COLOR) {
      PorterDuffColorFilter colorMultiplyTint = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      colorMinutesTintBitmapPaint.setColorFilter(colorMultiplyTint); //minuteHandBitmapPaint
    } else if (type == HOURS_COLOR) {
      PorterDuffColorFilter colorMultiplyTint = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      colorHoursTintBitmapPaint.setColorFilter(colorMultiplyTint); //hourHandBitmapPaint
    } else if (type == TEXT_COLOR) { //multiple items
      // Text color reaches the main text paints and, through SRC_ATOP, the watch, phone and
      // weather icon paints; digital seconds and the two complication2 paints are left to setColor
      // and SECONDS_COLOR.
      digitalHourPaint.setColor(color);
      digitalMinutePaint.setColor(color);
      digitalAmPmPaint.setColor(color);
      datePaint.setColor(color);
      watchBatteryTextPaint.setColor(color);
      phoneBatteryTextPaint.setColor(color);
      complicationTextPaint.setColor(color);
      complicationLongTextPaint.setColor(color);
      weatherTextPaint.setColor(color);
      stepTextPaint.setColor(color);

      PorterDuffColorFilter colorAtopTint = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      watchBitmapPaint.setColorFilter(colorAtopTint);
      phoneBitmapPaint.setColorFilter(colorAtopTint);
      weatherBitmapPaint.setColorFilter(colorAtopTint);
    } else if (type == AMBIENT_COLOR) { //multiple items
      // One MULTIPLY filter shared by the ambient outline paints, the ticks and
      // clockHandBitmapPaint, so hand shadows also take the ambient color until resetHandsFilter
      // replaces that paint.
      PorterDuffColorFilter colorMultiplyTint = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      ambientColorTintPaint.setColorFilter(colorMultiplyTint);
      ambientCirclePaint.setColorFilter(colorMultiplyTint);
      tickPaint.setColorFilter(colorMultiplyTint);
      ambientCircleCenterPaint.setColorFilter(colorMultiplyTint);

      clockHandBitmapPaint.setColorFilter(colorMultiplyTint);
    }
  }

  /**
   * Replaces clockHandBitmapPaint with a new unfiltered white paint so the ambient tint applied by
   * setupOptions(AMBIENT_COLOR) no longer colors hand shadows.
   */
  private void resetHandsFilter() {
    clockHandBitmapPaint.reset();
    clockHandBitmapPaint = new Paint();
    clockHandBitmapPaint.setColor(Color.WHITE);
    clockHandBitmapPaint.setFilterBitmap(true);
  }

  private Resources getResources() {
    return context.getResources();
  }

  /**
   * Reloads the picker colors from preferences and reapplies each to its paints; call it after any
   * color preference changes, since paints keep old filters otherwise.
   */
  public void setThemeOptions() {
    setThemeColors();
    setupOptions(BACKGROUND1_COLOR, background1Color);
    setupOptions(BACKGROUND2_COLOR, background2Color);
    setupOptions(HIGHLIGHT_COLOR, highlightColor);
    setupOptions(NUMBER_COLOR, numbersColor);
    setupOptions(SECONDS_COLOR, secondsColor);
    setupOptions(MINUTES_COLOR, minutesColor);
    setupOptions(HOURS_COLOR, hoursColor);
    setupOptions(TEXT_COLOR, textColor);
  }

  /**
   * Grey look: a transparent background1 overlay draws nothing, multiplying by white leaves
   * bitmaps at their own colors, and text turns black.
   */
  private void setThemeOptionsGrey() {
    setupOptions(BACKGROUND1_COLOR, Color.TRANSPARENT);
    setupOptions(BACKGROUND2_COLOR, Color.WHITE);
    setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
    setupOptions(NUMBER_COLOR, context.getResources().getColor(R.color.numbers));
    setupOptions(SECONDS_COLOR, Color.WHITE);
    setupOptions(MINUTES_COLOR, Color.WHITE);
    setupOptions(HOURS_COLOR, Color.WHITE);
    setupOptions(TEXT_COLOR, Color.BLACK);
  }

  //Set the custom color for the ambient mode or always ambient mode
  public void setAmbientScreenColors() {
    // Picks colors for three cases that drawBackground and drawAnalog also distinguish: outline
    // look (in ambient mode or always-ambient, with OUTLINE_MODE) paints all text, seconds and
    // outlines in the ambient picker color; GRAYSCALE_MODE in those states uses
    // setThemeOptionsGrey; every other case uses the full theme. Both non-outline branches first
    // reset the hand shadow paint.
    if (sharedPrefs.getBoolean("inAmbientMode", false)) {
      if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
        setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
      } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
        resetHandsFilter();
        //sets all the colors back to grey scale

        setThemeOptionsGrey();
      } else {
        resetHandsFilter();
        setThemeOptions();
      }
    } else {
      if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
        if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
          setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
          setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
          setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
          setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
          resetHandsFilter();
          //sets all the colors back to grey scale
          setThemeOptionsGrey();
        } else {
          resetHandsFilter();
          setThemeOptions();
        }
      } else {
        resetHandsFilter();
        setThemeOptions();
      }
    }
  }

  /**
   * Uses DIGITAL_NORMAL_TYPEFACE, which setupEverything assigns before it creates any text paint,
   * so calling this earlier would set a null typeface.
   */
  private Paint createTextPaint(int defaultInteractiveColor) {
    return createTextPaint(defaultInteractiveColor, DIGITAL_NORMAL_TYPEFACE);
  }

  protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
    Paint paint = new Paint();
    paint.setColor(defaultInteractiveColor);
    paint.setTypeface(typeface);
    paint.setAntiAlias(true);
    return paint;
  }

  /**
   * Base sizes are given for a 300 px screen and scaled by resetTextPaint; for a 400 px screen the
   * hour paint gets 20 × 400 / 300 ≈ 26.7.
   */
  public void setPaintTextSizes() {
    isRound = true;

    resetTextPaint(digitalHourPaint, 20);
    resetTextPaint(digitalMinutePaint, 23);
    resetTextPaint(digitalAmPmPaint, 13);
    resetTextPaint(digitalSecondsPaint, 15);
    resetTextPaint(datePaint, 17);
    resetTextPaint(watchBatteryTextPaint, 15);
    resetTextPaint(phoneBatteryTextPaint, 15);
    resetTextPaint(weatherTextPaint, 18);
    resetTextPaint(stepTextPaint, 16);
  }

  /**
   * Applies one color to every text paint, both complication2 paints and digital seconds included,
   * plus an SRC_ATOP tint to the three icon paints; used for the outline look.
   */
  public void setColor(int color) {
    digitalHourPaint.setColor(color);
    digitalMinutePaint.setColor(color);
    digitalAmPmPaint.setColor(color);
    digitalSecondsPaint.setColor(color);
    datePaint.setColor(color);
    watchBatteryTextPaint.setColor(color);
    phoneBatteryTextPaint.setColor(color);
    weatherTextPaint.setColor(color);
    stepTextPaint.setColor(color);
    complicationTextPaint.setColor(color);
    complication2TextPaint.setColor(color);
    complicationLongTextPaint.setColor(color);
    complication2LongTextPaint.setColor(color);

    PorterDuffColorFilter colorAtopTint = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    watchBitmapPaint.setColorFilter(colorAtopTint);
    phoneBitmapPaint.setColorFilter(colorAtopTint);
    weatherBitmapPaint.setColorFilter(colorAtopTint);
  }

  static final String DIGITAL_COLON_STRING = ":";

  /**
   * Zero-pads to two digits, so 7 becomes "07"; used for seconds, minutes and 24-hour hours.
   */
  private String formatTwoDigitNumber(int hour) {
    return String.format("%02d", hour);
  }

  /**
   * Calendar.AM is 0; any other value gives "PM".
   */
  private String getAmPmString(int amPm) {
    return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
  }

  static final int DIGITAL_NORMAL_ALPHA = 255;

  /**
   * Must follow setupEverything, because it colors the paints created there. scale is computed
   * first from the mask drawable, and every scaleImage call below depends on it. drawClock stays
   * false until the bitmaps and shadow offsets are all replaced, so a draw on another thread skips
   * the clock meanwhile.
   */
  public void scaleAllImages() {
    drawClock = false;

    screenWidth = screenSize;
    screenHeight = screenSize;
    mCenterX = screenSize / 2f;
    mCenterY = screenSize / 2f;

    // Must come before any scaleImage call, since it sets the scale field they all multiply by.
    setImageScale(context.getResources(), R.drawable.watch_bg_mask);

    setThemeOptions();
    setAmbientScreenColors();

    compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
    compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
    compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
    compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);

    // Slot centers and sizes are fixed fractions of the screen. Example for a 400 px screen: the
    // digital slot is centered at (304, 102.6) and is 65.1 px wide and 29.7 px tall.
    compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.76f);
    compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.24865067f);
    compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.8283358f);
    compXCenterArray.put(COMPLICATION_WEATHER, screenWidth * 0.44853073f);
    compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.68055475f);

    compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.25653672f);
    compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.768f);
    compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.5392129f);
    compYCenterArray.put(COMPLICATION_WEATHER, screenHeight * 0.8163418f);
    compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.7459145f);

    compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.16266866f);
    compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.08245877f);
    compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.15742129f);
    compWidthArray.put(COMPLICATION_WEATHER, screenWidth * 0.11844078f);
    compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.15067466f);

    compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.074212894f);
    compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.03598201f);
    compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.07196402f);
    compHeightArray.put(COMPLICATION_WEATHER, screenHeight * 0.05322339f);
    compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.064467765f);

    //Generate scaled bitmaps that will be redrawn with each onDraw() method
    backgroundBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background), screenWidth,
            false);

    background2Bitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background2), screenWidth,
            false);

    background3Bitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background3), screenWidth,
            false);

    background4Bitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background4), screenWidth,
            false);

    background5Bitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background5), screenWidth,
            false);

    backgroundAmbientBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ambient), screenWidth,
            false);

    diamondsBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_diamonds), screenWidth,
            false);

    numbersBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers), screenWidth,
            false);

    sparkleLargeBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_sparkle_large), screenWidth,
            false);

    sparkleMediumBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_sparkle_medium), screenWidth,
            false);

    sparkle1Bitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_sparkle_1), screenWidth,
            false);

    sparkle2Bitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_sparkle_2), screenWidth,
            false);

    hourHandBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour), screenWidth,
            false);

    hourHandAmbientBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient), screenWidth,
            false);

    hourHandShadowBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth,
            false);

    minuteHandBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute), screenWidth,
            false);

    minuteHandAmbientBitmap =
        scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient),
            screenWidth,
            false);

    minuteHandShadowBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth,
            false);

    secondHandBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second), screenWidth, false);

    secondHandShadowBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth,
            false);

    centerBitmap =
        scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center), screenWidth,
            false);

    datePlateBitmap =
        scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date), screenWidth, false);

    batteryPlateBitmap =
        scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_battery), screenWidth,
            false);

    stepPlateBitmap =
        scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_step), screenWidth, false);

    weatherPlateBitmap =
        scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_weather), screenWidth,
            false);

    // Only widgets need the frame bitmap; it is chosen by the "widgetImage" preference.
    if (isWidget) {
      setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
    }

    watchIconBitmap =
        scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch), screenWidth, false);

    phoneIconBitmap =
        scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone), screenWidth, false);

    stepCounterBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);

    // Loads the weather icon and temperature text; it also toggles drawClock itself and sets it
    // true on return.
    setWeather();

    // Scaled like every other asset, so its size matches the face drawn under it.
    canvasMaskBitmap =
        scaleImage(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

    //determine shadow location
    hourShadowX = scale * 6;
    // Shadow offsets scale with the assets; at scale 0.5 the hour and minute shadows shift 3 px
    // right and 4.5 px down, the second shadow 4 px and 6 px.
    hourShadowY = scale * 9;
    minuteShadowX = scale * 6;
    minuteShadowY = scale * 9;
    secondShadowX = scale * 8;
    secondShadowY = scale * 12;

    //whether to onDraw bitmaps
    drawClock = true;
  }

  //save image scale based on Watchface Image size
  private void setImageScale(Resources resources, int backgroundId) {
    // Decodes the mask at full size only to read its width, then recycles it; the backgroundBitmap
    // field is borrowed for this and reassigned later in scaleAllImages. Example: a 400 px screen
    // and an 800 px mask give scale 0.5.
    Log.d(TAG, "setImageScale()");
    backgroundBitmap = BitmapFactory.decodeResource(resources, backgroundId);
    scale = (float) screenWidth / backgroundBitmap.getWidth();

    Log.d(TAG, "screenWidth:" + screenWidth);
    Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
    Log.d(TAG, "Image Scale:" + scale);
    recycleBitmap(backgroundBitmap);
  }

  //Return scaled image
  private Bitmap scaleImage(Bitmap source, int screenWidth, boolean downSizeOnly) {
    // With downSizeOnly, a source at most one pixel wider than the screen is returned as is;
    // otherwise both sides are multiplied by scale and filtered. Every call here passes false, so
    // every asset is scaled.
    if (downSizeOnly) {
      return source.getWidth() > screenWidth + 1 ? Bitmap.createScaledBitmap(source,
          (int) (source.getWidth() * scale), (int) (source.getHeight() * scale),
          true) : source;
    } else {
      return Bitmap.createScaledBitmap(source, (int) (source.getWidth() * scale), (int) (source.getHeight() * scale),
          true);
    }
  }

  /**
   * Rebuilds all assets after recycling them: isWidget is raised during createWatchWidget so the
   * frame bitmap is loaded, then the instance becomes a live wallpaper, and the size caches are
   * cleared so text sizes are recomputed on the next draw.
   */
  public void resetEverything() {
    recycleAllBitmaps();
    setWidget(true);
    createWatchWidget();
    setWidget(false);
    setLiveWallpaper(true);
    tempDigital = "";
    tempDate = "";
    tempSteps = "";
  }

  public void setLiveWallpaper(Canvas c, float xCenter) {
    // Places the face and its frame on a wallpaper canvas. A "wallpaperSize" other than 0 centers
    // it horizontally, ignoring the given x. Placement 2 puts the frame's top at 2.5 % of the
    // height, 3 puts its bottom at 66 %, anything else puts its bottom at 86 %. Example with
    // height 2000 and a 600 px frame: centers at y 350, 1020 and 1420.
    try {
      if (c != null) {
        float yCenter;
        if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
          xCenter = c.getWidth() / 2;
        }
        if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
          yCenter = c.getHeight() * 0.025f + emptyWatch.getHeight() / 2;
        } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
          yCenter = (c.getHeight() * 0.66f) - emptyWatch.getHeight() / 2;
        } else {
          yCenter = (c.getHeight() - c.getHeight() * 0.14f) - emptyWatch.getHeight() / 2;
        }

        c.drawBitmap(palletBitmap, xCenter - palletBitmap.getWidth() / 2,
            yCenter - palletBitmap.getHeight() / 2, backgroundBitmapPaint);

        c.drawBitmap(emptyWatch, xCenter - emptyWatch.getWidth() / 2,
            yCenter - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
      }
    } catch (OutOfMemoryError e) {
      // On running out of memory every bitmap is recycled and rebuilt in the widget path, then
      // live-wallpaper mode is set again; this frame is not drawn.
      e.printStackTrace();
      recycleAllBitmaps();
      setWidget(true);
      createWatchWidget();
      setWidget(false);
      setLiveWallpaper(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Bitmap getWidgetBitmap() {
    // Returns the widget bitmap unchanged when the display's shorter side exceeds its width,
    // otherwise a copy scaled to a square of that shorter side. Example: a 1080×2340 display and a
    // 560 px bitmap return the bitmap itself. Returns null if scaling fails.
    WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display d = w.getDefaultDisplay();
    Point size = new Point();
    d.getSize(size);

    int width = size.x;
    int height = size.y;
    int tempBitmapWidth = widgetBitmap.getWidth();

    //only scale when the widget bitmap is not smaller than the screen
    if (smaller(width, height) > tempBitmapWidth) {
      return widgetBitmap;
    } else {
      try {
        return Bitmap.createScaledBitmap(widgetBitmap, smaller(width, height), smaller(width, height), true);
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  public void setupWidgetImage(int widgetImage) {
    // Picks one of eight frame drawables (0 to 7) sized with 1.48 × screenSize; any other value
    // leaves the previous frame in place.
    switch (widgetImage) {
      case 0:
        emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
        break;
      case 1:
        emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
        break;
      case 2:
        emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
        break;
      case 3:
        emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
        break;
      case 4:
        emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
        break;
      case 5:
        emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
        break;
      case 6:
        emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
        break;
      case 7:
        emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
        break;
    }
  }

  private Bitmap resizeBitmap(Bitmap bitmap, int bitmapWidth, int bitmapHeight) {
    // Returns null instead of throwing when scaling fails.
    try {
      return Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private void drawTicks(Canvas canvas) {
    // Draws twelve lines from an inner radius to the screen edge; the inner radius sits 50 px in
    // on screens over 300 px and 10 px in otherwise.
    float innerTickRadius;
    float outerTickRadius = mCenterX;
    if (screenSize > 300) {
      innerTickRadius = mCenterX - 50;
    } else {
      innerTickRadius = mCenterX - 10;
    }
    for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
      // Index × 30 degrees, with x from sine and y from minus cosine, so index 0 points straight
      // up and indices go clockwise; index 3 gives a horizontal line to the right of center.
      float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
      float innerX = (float) Math.sin(tickRot) * innerTickRadius;
      float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
      float outerX = (float) Math.sin(tickRot) * outerTickRadius;
      float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
      canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
          mCenterX + outerX, mCenterY + outerY, tickPaint);
    }
  }

  public void onDraw() {
    // Composes one frame into palletBitmap and then delivers it according to the target: a new
    // widget bitmap, the ImageView, or nothing for a live wallpaper, whose caller draws
    // palletBitmap through setLiveWallpaper.
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "onDraw");
    }

    long currentTimeMillis = System.currentTimeMillis();
    analogCalendar.setTimeInMillis(currentTimeMillis);
    time.setToNow();

    // Widgets are not refreshed by the Handler loop, so each widget draw reloads weather, the
    // frame, colors and time zones from preferences.
    if (isWidget) {
      setWeather();
      setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
      setAmbientScreenColors();
      setTimeZones();
    }

    // Layer order: background, then slots, then hands, so hands always sit on top of the slots.
    if (drawClock) {
      if (isWatchfaceReady()) {
        drawBackground(canvas);
        if (drawComps()) {
          drawAllComplications(canvas);
        }
        drawAnalog(canvas, time);
      }
    } else {
      // Shown while scaleAllImages or setWeather are replacing bitmaps.
      canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2,
          backgroundPaint);
    }

    try {
      // DST_IN keeps existing pixels only where the mask is opaque, trimming everything drawn this
      // frame to the mask's shape.
      canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    //set the widget image

    if (isWidget) {
      // A new bitmap 1.4 × screenSize square is created on every widget draw; the face is centered
      // on it and the frame is drawn over it.
      widgetBitmap =
          Bitmap.createBitmap((int) (screenSize * 1.4), (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);
      Canvas tempCanvas = new Canvas(widgetBitmap);
      tempCanvas.drawBitmap(palletBitmap, tempCanvas.getWidth() / 2 - palletBitmap.getWidth() / 2, tempCanvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
      tempCanvas.drawBitmap(emptyWatch, tempCanvas.getWidth() / 2 - emptyWatch.getWidth() / 2, tempCanvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
    } else if (!isLiveWallpaper) {
      // Passes the shared bitmap itself, not a copy, so later frames drawn into it change what the
      // view shows.
      if (imageView != null) {
        imageView.setImageBitmap(palletBitmap);
      }
    }
  }

  private int updateLongTextRefresh(int refresh) {
    // Counts 0, 1, 2, 3, 4 and back to 0, so a value of 0 comes round once every five calls;
    // setStartCharacter only advances on 0.
    if (refresh <= 3) {
      refresh++;
    } else {
      refresh = 0;
    }
    return refresh;
  }

  //Getting the upper background
  private void drawBackground(Canvas canvas) {
    // Chooses the outline background for ambient mode or always-ambient with OUTLINE_MODE and the
    // full background otherwise, and records the choice in drawAmbient for the slots drawn later
    // in the same frame.
    if (sharedPrefs.getBoolean("inAmbientMode", false)) {
      if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
        drawAmbient = true;
        backgroundAmbient(canvas);
      } else {
        drawAmbient = false;
        backgroundNonAmbient(canvas);
      }
    } else {
      if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
        if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
          drawAmbient = true;
          backgroundAmbient(canvas);
        } else {
          drawAmbient = false;
          backgroundNonAmbient(canvas);
        }
      } else {
        drawAmbient = false;
        backgroundNonAmbient(canvas);
      }
    }
  }

  //Get the Backgound when in ambient mode
  private void backgroundAmbient(Canvas canvas) {
    // Black disc over the whole face, then the ambient art through the ambient tint paint.
    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2,
        backgroundPaint);
    canvas.drawBitmap(backgroundAmbientBitmap,
        canvas.getWidth() / 2 - backgroundAmbientBitmap.getWidth() / 2,
        canvas.getHeight() / 2 - backgroundAmbientBitmap.getHeight() / 2, ambientColorTintPaint);
  }

  private void setBackgroundTimeRotateDegree(int speed) {
    // Moves the upper layer counter-clockwise by speed degrees and snaps to 0 once it reaches -360
    // or less; with speed 7 the value goes -357 to -364 and is then set to 0.
    backgroundRotateDegree = backgroundRotateDegree - speed;
    if (backgroundRotateDegree <= -360) {
      backgroundRotateDegree = 0;
    }
  }

  private void setBackgroundRotateDegree(int speed) {
    // Moves the lower layer clockwise and snaps to 0 once the angle reaches 360 or more.
    backgroundBottomRotateDegree = backgroundBottomRotateDegree + speed;
    if (backgroundBottomRotateDegree >= 360) {
      backgroundBottomRotateDegree = 0;
    }
  }

  private void backgroundNonAmbient(Canvas canvas) {
    // Animation runs only for an interactive, non-widget face with "isAnimated" set: the lower
    // layer turns by "animationSpeed" (default 2) degrees per frame around the screen middle and
    // the upper layer turns the other way by speed + 3 around the dial pivot. Example with speed
    // 2: +2 and -5 degrees each frame.
    if (!sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getBoolean("isAnimated", false)
        && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
      setBackgroundRotateDegree(sharedPrefs.getInt("animationSpeed", 2));
      canvas.save();
      canvas.rotate(backgroundBottomRotateDegree, canvas.getWidth() / 2, canvas.getHeight() / 2);
      canvas.drawBitmap(backgroundBitmap, canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2,
          canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2, backgroundBitmapPaint);
      canvas.restore();

      setBackgroundTimeRotateDegree(sharedPrefs.getInt("animationSpeed", 2) + 3);
      canvas.save();
      canvas.rotate(backgroundRotateDegree, canvas.getWidth() * 0.37589204f,
          canvas.getHeight() * 0.4123688f);
      canvas.drawBitmap(background2Bitmap,
          canvas.getWidth() * 0.37589204f - background2Bitmap.getWidth() / 2,
          canvas.getHeight() * 0.4123688f - background2Bitmap.getHeight() / 2, backgroundBitmapPaint);
      canvas.restore();
    } else {
      // Without animation both layers are drawn at their last angles, so the face freezes where
      // the animation stopped.
      canvas.save();
      canvas.rotate(backgroundBottomRotateDegree, canvas.getWidth() / 2, canvas.getHeight() / 2);
      canvas.drawBitmap(backgroundBitmap, canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2,
          canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2, backgroundBitmapPaint);
      canvas.restore();

      canvas.save();
      canvas.rotate(backgroundRotateDegree, canvas.getWidth() * 0.37589204f,
          canvas.getHeight() * 0.4123688f);
      canvas.drawBitmap(background2Bitmap,
          canvas.getWidth() * 0.37589204f - background2Bitmap.getWidth() / 2,
          canvas.getHeight() * 0.4123688f - background2Bitmap.getHeight() / 2, backgroundBitmapPaint);
      canvas.restore();
    }

    if (sharedPrefs.getBoolean("isBackground1Switch", false)) {
      canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth(), background1ColorTintPaint);
    }
    // Layer order from here: tinted background4, numbers, background3 and the highlight-tinted
    // diamonds at the dial pivot, then background5 on top; the optional background1 overlay above
    // covers the whole face because its radius is the full width.
    canvas.drawBitmap(background4Bitmap, canvas.getWidth() / 2 - background4Bitmap.getWidth() / 2,
        canvas.getHeight() / 2 - background4Bitmap.getHeight() / 2, background2ColorTintPaint);
    drawNumbers(canvas);
    canvas.drawBitmap(background3Bitmap,
        canvas.getWidth() * 0.37589204f - background3Bitmap.getWidth() / 2,
        canvas.getHeight() * 0.4123688f - background3Bitmap.getHeight() / 2, background2ColorTintPaint);
    canvas.drawBitmap(diamondsBitmap,
        canvas.getWidth() * 0.37589204f - diamondsBitmap.getWidth() / 2,
        canvas.getHeight() * 0.4123688f - diamondsBitmap.getHeight() / 2, highlightColorTintPaint);
    canvas.drawBitmap(background5Bitmap, canvas.getWidth() / 2 - background5Bitmap.getWidth() / 2,
        canvas.getHeight() / 2 - background5Bitmap.getHeight() / 2, background2ColorTintPaint);

    // Only after a tilt, outside ambient mode and not for widgets: half the time one of the two
    // small sparkle images is drawn, chosen 50/50, so each appears on about a quarter of such
    // frames.
    if (displayReflection && !sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
      double picker50 = Math.random();
      if (picker50 < 0.5d) {
        picker50 = Math.random();
        if (picker50 < 0.5d) {
          canvas.drawBitmap(sparkle1Bitmap, mCenterX - sparkle1Bitmap.getWidth() / 2, mCenterY - sparkle1Bitmap.getHeight() / 2, backgroundBitmapPaint);
        } else {
          canvas.drawBitmap(sparkle2Bitmap, mCenterX - sparkle2Bitmap.getWidth() / 2, mCenterY - sparkle2Bitmap.getHeight() / 2, backgroundBitmapPaint);
        }
      }
    }

    //Random reflection
    if (displayReflection && !sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
      double picker50;
      picker50 = Math.random();
      if (picker50 < 0.5d) {
        // The medium sparkle turns by a random angle around the dial pivot, the large one around
        // the screen middle, each drawn with probability one half.
        canvas.save();
        canvas.rotate(random.nextInt(360), canvas.getWidth() * 0.37589204f, canvas.getHeight() * 0.4123688f);
        canvas.drawBitmap(sparkleMediumBitmap,
            canvas.getWidth() * 0.37589204f - sparkleMediumBitmap.getWidth() / 2,
            canvas.getHeight() * 0.4123688f - sparkleMediumBitmap.getHeight() / 2, backgroundBitmapPaint);
        canvas.restore();
      }
      //large sparkle across the whole screen
      picker50 = Math.random();
      if (picker50 < 0.5d) {
        canvas.save();
        canvas.rotate(random.nextInt(360), mCenterX, mCenterY);
        canvas.drawBitmap(sparkleLargeBitmap, mCenterX - sparkleLargeBitmap.getWidth() / 2, mCenterY - sparkleLargeBitmap.getHeight() / 2, backgroundBitmapPaint);
        canvas.restore();
      }
    }

    // Cleared every frame, so sparkles show only on the frame after a tilt is detected.
    displayReflection = false;
  }

  private Bitmap getIcon(int id) {
    // Loads a slot icon saved as a PNG under an icons folder in the app's data directory; the file
    // name starts with the part of SHARED_PREF_NAME before its first underscore.
    File iconDirectory = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
    Bitmap tempBitmap = null;
    File iconFile = null;
    String[] sharedPrefName = SHARED_PREF_NAME.split("_");

    switch (id) {
      case COMPLICATION_DIGITAL:
        iconFile = new File(iconDirectory + "/" + sharedPrefName[0] + "_COMPLICATION_DIGITAL_icon.png");
        break;

      case COMPLICATION_DATE:
        iconFile = new File(iconDirectory + "/" + sharedPrefName[0] + "_COMPLICATION_DATE_icon.png");
        break;

      case COMPLICATION_WATCH:
        iconFile = new File(iconDirectory + "/" + sharedPrefName[0] + "_COMPLICATION_WATCH_icon.png");
        break;

      case COMPLICATION_PHONE:
        iconFile = new File(iconDirectory + "/" + sharedPrefName[0] + "_COMPLICATION_PHONE_icon.png");
        break;

      case COMPLICATION_WEATHER:
        iconFile = new File(iconDirectory + "/" + sharedPrefName[0] + "_COMPLICATION_WEATHER_icon.png");
        break;

      case COMPLICATION_STEP:
        iconFile = new File(iconDirectory + "/" + sharedPrefName[0] + "_COMPLICATION_STEP_icon.png");
        break;
    }

    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      // decodeFile returns null when the file is missing or unreadable; an id without a case
      // leaves iconFile null, and the exception from getAbsolutePath is caught, so this method
      // returns null in both cases.
      tempBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tempBitmap;
  }

  public Bitmap scaleBitmap(Bitmap bitmap, float sizeToScaleTo, boolean filter) {
    // Fits the bitmap inside a square of sizeToScaleTo, keeping its shape: 200×100 fitted to 50
    // uses min(0.25, 0.5) and gives 50×25. A null bitmap is caught and returned as null.
    try {
      float scaleWidth = sizeToScaleTo / bitmap.getWidth();
      float scaleHeight = sizeToScaleTo / bitmap.getHeight();
      float scaleRatio = Math.min(scaleWidth, scaleHeight);
      return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scaleRatio),
          Math.round(bitmap.getHeight() * scaleRatio), filter);
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Shrinks the paint text size one unit at a time, from the size the caller set, until the
   * string fits maxWidth, then returns the new size.
   */
  private float resizePaintTextSize(String currentString, float maxWidth, Paint currentPaint) {
    float textWidth = 0;
    float paintTextSizeFloat = currentPaint.getTextSize();
    boolean changedTextSizeFloat = false;

    // Shrinks by one unit per pass and never grows the size, so callers first call resetTextPaint
    // to restore the base size; the paint itself is changed, and callers read the new size from it
    // rather than from the return value.
    while (!changedTextSizeFloat) {
      textWidth = currentPaint.measureText(currentString);
      if (textWidth > maxWidth) {
        paintTextSizeFloat = paintTextSizeFloat - 1;
        currentPaint.setTextSize(paintTextSizeFloat);
      } else {
        changedTextSizeFloat = true;
      }
    }
    return paintTextSizeFloat;
  }

  //returns the smaller of both values
  private int smaller(int a, int b) {
    // Returns the smaller value, and a when both are equal.
    if (a > b) {
      return b;
    }
    return a;
  }

  private synchronized void resetTextPaint(Paint currentPaint, int paintValue) {
    // Text sizes are specified for a 300 px screen: size = paintValue × screenWidth / 300. This
    // local scale is separate from the image scale field.
    float scale = screenWidth / 300f;
    currentPaint.setTextSize(paintValue * scale);
  }

  private void drawCompBackground(int id, Canvas canvas) {
    // Only the date, battery, weather and step slots have a plate; the digital slot returns
    // without drawing. In the outline look the plate becomes a stroked circle of radius 45 % of
    // the plate width, so a 60 px plate gives radius 27.
    Bitmap plateBitmap;
    switch (id) {
      case COMPLICATION_DATE:
        plateBitmap = datePlateBitmap;
        break;
      case COMPLICATION_WATCH:
        plateBitmap = batteryPlateBitmap;
        break;
      case COMPLICATION_WEATHER:
        plateBitmap = weatherPlateBitmap;
        break;
      case COMPLICATION_STEP:
        plateBitmap = stepPlateBitmap;
        break;
      default:
        return;
    }

    float compX = compXCenterArray.get(id);
    float compY = compYCenterArray.get(id);
    if (drawAmbient) {
      canvas.drawCircle(compX, compY, plateBitmap.getWidth() * 0.45f, ambientColorTintPaint);
    } else {
      canvas.drawBitmap(plateBitmap, compX - plateBitmap.getWidth() / 2,
          compY - plateBitmap.getHeight() / 2, background2ColorTintPaint);
    }
  }

  private void drawComplications(int id, Canvas canvas) {
    // Draws one slot's built-in content when its third-party flag is off and its own switch is on;
    // with the third-party flag set, stored data from another app is drawn instead, with a
    // per-slot small-image size.
    float compWidth = compWidthArray.get(id);
    float compHeight = compHeightArray.get(id);
    float compX = compXCenterArray.get(id);
    float compY = compYCenterArray.get(id);

    switch (id) {
      case COMPLICATION_DIGITAL:
        if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
          if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
            // Seconds, hours and minutes all come from one millisecond reading so they cannot
            // disagree within a frame.
            long currentTimeMillis = System.currentTimeMillis();
            digitalCalendar.setTimeInMillis(currentTimeMillis);
            date.setTime(currentTimeMillis);
            String seconds = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
            String hours;
            if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
              hours = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
            } else {
              // Calendar.HOUR runs 0 to 11, so 0 is shown as 12; hours are not zero-padded in
              // 12-hour mode. At 13:05 the text is "1:05" with "PM" below, or "13:05" in 24-hour
              // mode.
              int hour = digitalCalendar.get(Calendar.HOUR);
              hours = String.valueOf(hour == 0 ? 12 : hour);
            }
            String digitalTime = hours + DIGITAL_COLON_STRING + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
            // Text size starts at 30 (40 on a 400 px screen) and shrinks to the slot width only
            // when the string changes, not every frame.
            if (!digitalTime.equals(tempDigital)) {
              resetTextPaint(digitalHourPaint, 30);
              resizePaintTextSize(digitalTime, compWidth, digitalHourPaint);
              tempDigital = digitalTime;
            }
            // Adding 0.36 × text size to the center baseline puts the digits roughly centered on
            // the slot; seconds sit above and AM/PM below.
            canvas.drawText(digitalTime, compX, digitalHourPaint.getTextSize() * 0.36f + compY, digitalHourPaint);
            if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
              canvas.drawText(seconds, compX, compY - digitalSecondsPaint.getTextSize() * 0.8f,
                  digitalSecondsPaint);
            }
            if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
              canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), compX,
                  compY + digitalAmPmPaint.getTextSize() * 1.7f, digitalAmPmPaint);
            }
          }
        } else {
          drawThirdPartyComplication(id, canvas, "COMPLICATION_DIGITAL_DATA", screenWidth * 0.14628658f);
        }
        break;

      case COMPLICATION_DATE:
        if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
          if (sharedPrefs.getBoolean("isDateSwitch", true)) {
            drawCompBackground(id, canvas);
            date.setTime(System.currentTimeMillis());
            // Formatted through digitalCalendar, so a user-chosen digital time zone also sets the
            // date shown.
            dateString1 = dateFormat.format(date);
            if (!dateString1.equals(tempDate)) {
              resetTextPaint(datePaint, 16);
              resizePaintTextSize(dateString1, compWidth, datePaint);
              tempDate = dateString1;
            }
            canvas.drawText(dateString1, compX, compY + datePaint.getTextSize() * 0.36f, datePaint);
          }
        } else {
          drawThirdPartyComplication(id, canvas, "COMPLICATION_DATE_DATA", screenWidth * 0.09602401f);
        }
        break;

      case COMPLICATION_WATCH:
        if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
          if (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false)) {
            drawCompBackground(id, canvas);
            // With both batteries on, watch text and icon form the upper row and phone the lower,
            // each icon shifted left by half its text width; with one on, its icon sits above its
            // text in the middle.
            if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
              canvas.drawText(sharedPrefs.getString("watchBattery", "100%"),
                  watchIconBitmap.getWidth() * 0.6f + compX,
                  compY - watchBatteryTextPaint.getTextSize() * 0.4f, watchBatteryTextPaint);
              canvas.drawBitmap(watchIconBitmap,
                  compX - watchIconBitmap.getWidth() * 0.6f
                      - watchBatteryTextPaint.measureText(sharedPrefs.getString("watchBattery", "100%")) / 2f,
                  compY - watchIconBitmap.getHeight() * 1.35f, watchBitmapPaint);
              canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"),
                  phoneIconBitmap.getWidth() * 0.6f + compX,
                  phoneBatteryTextPaint.getTextSize() * 1.0f + compY, phoneBatteryTextPaint);
              canvas.drawBitmap(phoneIconBitmap,
                  compX - phoneIconBitmap.getWidth() * 0.6f
                      - phoneBatteryTextPaint.measureText(sharedPrefs.getString("phoneBattery", "100%")) / 2f,
                  compY + phoneIconBitmap.getHeight() * 0.3f, phoneBitmapPaint);
            } else if (sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
              canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), compX,
                  watchBatteryTextPaint.getTextSize() * 1.0f + compY, watchBatteryTextPaint);
              canvas.drawBitmap(watchIconBitmap, compX - watchIconBitmap.getWidth() / 2,
                  compY - watchIconBitmap.getHeight() * 1.2f, watchBitmapPaint);
            } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
              canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), compX,
                  phoneBatteryTextPaint.getTextSize() * 1.0f + compY, phoneBatteryTextPaint);
              canvas.drawBitmap(phoneIconBitmap, compX - phoneIconBitmap.getWidth() / 2,
                  compY - phoneIconBitmap.getHeight() * 1.2f, phoneBitmapPaint);
            }
          }
        } else {
          drawThirdPartyComplication(id, canvas, "COMPLICATION_WATCH_DATA", screenWidth * 0.19129783f);
        }
        break;

      case COMPLICATION_WEATHER:
        if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
          if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            drawCompBackground(id, canvas);
            // currentTemp and weatherIconBitmap are refreshed by setWeather, not here.
            canvas.drawText(currentTemp, compX, weatherTextPaint.getTextSize() * 0.9f + compY, weatherTextPaint);
            canvas.drawBitmap(weatherIconBitmap, compX - weatherIconBitmap.getWidth() / 2,
                compY - weatherIconBitmap.getHeight() * 0.9f, weatherBitmapPaint);
          }
        } else {
          drawThirdPartyComplication(id, canvas, "COMPLICATION_WEATHER_DATA", screenWidth * 0.13578394f);
        }
        break;

      case COMPLICATION_STEP:
        if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
          if (sharedPrefs.getBoolean("isStepSwitch", false)) {
            drawCompBackground(id, canvas);
            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
            // Formatted with the default locale's grouping, so 12345 steps show as "12,345" in an
            // English locale.
            String stepString = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
            if (!stepString.equals(tempSteps)) {
              resetTextPaint(stepTextPaint, 16);
              resizePaintTextSize(stepString, compWidth, stepTextPaint);
              tempSteps = stepString;
            }
            canvas.drawText(stepString, compX, stepTextPaint.getTextSize() * 1.0f + compY, stepTextPaint);
            // The field is replaced by a copy fitted to the slot height; since scaleBitmap keeps
            // the shape, later frames fit it to the same size again.
            stepCounterBitmap = scaleBitmap(stepCounterBitmap, compHeight, true);
            canvas.drawBitmap(stepCounterBitmap, compX - stepCounterBitmap.getWidth() / 2,
                compY - stepCounterBitmap.getHeight() * 1.0f, weatherBitmapPaint);
          }
        } else {
          drawThirdPartyComplication(id, canvas, "COMPLICATION_STEP_DATA", screenWidth * 0.17779444f);
        }
        break;
    }
  }

  //Draws a complication from another app, stored as "icon_text_title_value_min_max_longText"
  private void drawThirdPartyComplication(int id, Canvas canvas, String dataKey, float smallImageSize) {
    // Data from another app is read from preferences and drawn in the first matching form: small
    // image, icon, long text, ranged value, then plain text. A form whose icon file is missing
    // falls through to the later checks.
    float compWidth = compWidthArray.get(id);
    float compHeight = compHeightArray.get(id);
    float compX = compXCenterArray.get(id);
    float compY = compYCenterArray.get(id);

    // Fields by position after splitting on "_": 0 icon flag, 1 text, 2 title, 3 value, 4 min, 5
    // max, 6 long-text flag. An unset key gives "", which splits into one field and takes the
    // defaults below.
    String[] compData = sharedPrefs.getString(dataKey, "").split("_");
    boolean hasIcon;
    boolean isLongText;
    String text;
    String title;
    float value;
    float maxValue;
    // A value, min or max that is not a number makes Float.parseFloat throw NumberFormatException
    // out of this method.
    if (compData.length >= 7) {
      hasIcon = Boolean.parseBoolean(compData[0]);
      isLongText = Boolean.parseBoolean(compData[6]);
      text = compData[1];
      title = compData[2];
      value = Float.parseFloat(compData[3]);
      float minValue = Float.parseFloat(compData[4]);
      maxValue = Float.parseFloat(compData[5]);
      //shift the range so that it starts at zero
      if (minValue != -1.0f) {
        if (minValue < 0.0f) {
          maxValue += minValue * -1.0f;
          value += minValue * -1.0f;
        } else {
          maxValue -= minValue;
          value -= minValue;
        }
        // Adding the value's own negation turns a negative value into zero, so the arc never
        // sweeps backwards.
        if (value < 0.0f) {
          value += value * -1.0f;
        }
      }
    } else {
      // value -1 keeps the ranged branch off and empty text keeps the plain-text branch off, so
      // nothing is drawn.
      text = "";
      title = "";
      isLongText = false;
      hasIcon = false;
      maxValue = -1.0f;
      value = -1.0f;
    }

    // The icon file is read from storage on every frame the slot is drawn.
    Bitmap icon = hasIcon ? getIcon(id) : null;
    if (text.equals("TYPE-SMALL-IMAGE") && icon != null) {
      drawCompBackground(id, canvas);
      Bitmap scaledIcon;
      // A title of "1" draws the small image at the full per-slot size, anything else at 75 %.
      if (title.equals("1")) {
        scaledIcon = scaleBitmap(icon, smallImageSize, true);
      } else {
        scaledIcon = scaleBitmap(icon, smallImageSize * 0.75f, true);
      }
      // The image stays in color unless the outline look is active or the face is in ambient
      // GRAYSCALE_MODE, where the grayscale paint is used.
      if (!drawAmbient && (!sharedPrefs.getBoolean("inAmbientMode", false)
          || sharedPrefs.getInt("screenMode", 0) != GRAYSCALE_MODE)) {
        canvas.drawBitmap(scaledIcon, compX - scaledIcon.getWidth() / 2,
            compY - scaledIcon.getHeight() / 2, shortcutPaint);
      } else {
        canvas.drawBitmap(scaledIcon, compX - scaledIcon.getWidth() / 2,
            compY - scaledIcon.getHeight() / 2, shortcutBWPaint);
      }
    } else if (text.equals("TYPE-ICON") && icon != null) {
      drawCompBackground(id, canvas);
      // Icon form: the icon alone, fitted to 1.75 × slot height.
      Bitmap scaledIcon = scaleBitmap(icon, compHeight * 1.75f, true);
      canvas.drawBitmap(scaledIcon, compX - scaledIcon.getWidth() / 2,
          compY - scaledIcon.getHeight() / 2, weatherBitmapPaint);
    } else if (isLongText) {
      if (text.length() >= 1) {
        drawCompBackground(id, canvas);
        // setLongText returns exactly three rows for non-empty text, so reading rows 1 and 2 below
        // is always in range.
        ArrayList<String> lines = setLongText(text);
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
        if (icon != null) {
          Bitmap scaledIcon = scaleBitmap(icon, compHeight * 0.8f, true);
          canvas.drawBitmap(scaledIcon, compX - scaledIcon.getWidth() / 2,
              compY - scaledIcon.getHeight() * 1.4f, watchBitmapPaint);
          if (!lines.get(1).isEmpty()) {
            // Each resizePaintTextSize call starts from the size the previous one left, so after
            // both calls the size fits the wider of the two lines.
            resetTextPaint(complicationLongTextPaint, 16);
            resizePaintTextSize(lines.get(0), compWidth, complicationLongTextPaint);
            resizePaintTextSize(lines.get(1), compWidth, complicationLongTextPaint);
            canvas.drawText(lines.get(0), compX,
                complicationLongTextPaint.getTextSize() * 0.4f + compY, complicationLongTextPaint);
            canvas.drawText(lines.get(1), compX,
                compY + complicationLongTextPaint.getTextSize() * 1.4f, complicationLongTextPaint);
          } else {
            resetTextPaint(complicationLongTextPaint, 16);
            resizePaintTextSize(lines.get(0), compWidth, complicationLongTextPaint);
            canvas.drawText(lines.get(0), compX,
                compY + complicationLongTextPaint.getTextSize() * 0.35f, complicationLongTextPaint);
          }
        } else if (!lines.get(2).isEmpty()) {
          // Three rows without an icon are spaced 0.7 size above, 0.35 below and 1.4 below the
          // center.
          resetTextPaint(complicationLongTextPaint, 16);
          resizePaintTextSize(lines.get(0), compWidth, complicationLongTextPaint);
          resizePaintTextSize(lines.get(1), compWidth, complicationLongTextPaint);
          resizePaintTextSize(lines.get(2), compWidth, complicationLongTextPaint);
          canvas.drawText(lines.get(0), compX,
              compY - complicationLongTextPaint.getTextSize() * 0.7f, complicationLongTextPaint);
          canvas.drawText(lines.get(1), compX,
              complicationLongTextPaint.getTextSize() * 0.35f + compY, complicationLongTextPaint);
          canvas.drawText(lines.get(2), compX,
              compY + complicationLongTextPaint.getTextSize() * 1.4f, complicationLongTextPaint);
        } else if (!lines.get(1).isEmpty()) {
          resetTextPaint(complicationLongTextPaint, 16);
          resizePaintTextSize(lines.get(0), compWidth, complicationLongTextPaint);
          resizePaintTextSize(lines.get(1), compWidth, complicationLongTextPaint);
          canvas.drawText(lines.get(0), compX,
              compY - complicationLongTextPaint.getTextSize() * 0.3f, complicationLongTextPaint);
          canvas.drawText(lines.get(1), compX,
              compY + complicationLongTextPaint.getTextSize() * 0.9f, complicationLongTextPaint);
        } else {
          resetTextPaint(complicationLongTextPaint, 16);
          resizePaintTextSize(lines.get(0), compWidth, complicationLongTextPaint);
          canvas.drawText(lines.get(0), compX,
              compY + complicationLongTextPaint.getTextSize() * 0.35f, complicationLongTextPaint);
        }
      }
    } else if (value != -1.0f) {
      //ranged value
      drawCompBackground(id, canvas);
      // The float-bounds drawArc overload needs API 21, so on older devices no arc is drawn but
      // the text below still is.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The arc spans 340 degrees rather than a full circle, which leaves a gap at the top. The
        // sweep is proportional to the shifted value over the shifted maximum. For example, value
        // 5 with maxValue 10 gives a sweep of 170 degrees.
        float sweepAngle = 340.0f / maxValue * value;
        // The grey full track is skipped in the outline look; only the value arc is drawn there.
        if (!drawAmbient) {
          float radius = compWidth * 0.45f;
          canvas.drawArc(compX - radius, compY - radius, compX + radius, compY + radius,
              -80.0f, 340.0f, false, compRangedValue1Paint);
        }
        float radius = 0.45f * compWidth;
        canvas.drawArc(compX - radius, compY - radius, compX + radius, compY + radius,
            -80.0f, sweepAngle, false, compRangedValue2Paint);
      }
      // The icon is fetched again here when the flag is set.
      if (hasIcon) {
        icon = getIcon(id);
      }
      if (icon != null) {
        Bitmap scaledIcon = scaleBitmap(icon, compHeight * 0.8f, true);
        canvas.drawBitmap(scaledIcon, compX - scaledIcon.getWidth() / 2,
            compY - scaledIcon.getHeight() * 1.1f, watchBitmapPaint);
        resetTextPaint(complicationTextPaint, 20);
        resizePaintTextSize(text, compWidth * 0.5f, complicationTextPaint);
        canvas.drawText(text, compX, compY + complicationTextPaint.getTextSize() * 1.0f, complicationTextPaint);
      } else {
        // Without an icon, text sits above the center and title below, each shrunk to half the
        // slot width.
        resetTextPaint(complicationTextPaint, 18);
        float maxWidth = compWidth * 0.5f;
        resizePaintTextSize(text, maxWidth, complicationTextPaint);
        canvas.drawText(text, compX, compY - complicationTextPaint.getTextSize() * 0.3f, complicationTextPaint);
        resetTextPaint(complicationTextPaint, 18);
        resizePaintTextSize(title, maxWidth, complicationTextPaint);
        canvas.drawText(title, compX, compY + complicationTextPaint.getTextSize() * 0.9f, complicationTextPaint);
      }
    } else if (text.length() >= 1) {
      // Plain text form: same layout as the ranged one but using the full slot width and no arc.
      drawCompBackground(id, canvas);
      if (icon != null) {
        Bitmap scaledIcon = scaleBitmap(icon, compHeight, true);
        canvas.drawBitmap(scaledIcon, compX - scaledIcon.getWidth() / 2,
            compY - scaledIcon.getHeight() * 1.1f, watchBitmapPaint);
        resetTextPaint(complicationTextPaint, 20);
        resizePaintTextSize(text, compWidth, complicationTextPaint);
        canvas.drawText(text, compX, compY + complicationTextPaint.getTextSize() * 1.0f, complicationTextPaint);
      } else {
        resetTextPaint(complicationTextPaint, 18);
        resizePaintTextSize(text, compWidth, complicationTextPaint);
        canvas.drawText(text, compX, compY - complicationTextPaint.getTextSize() * 0.3f, complicationTextPaint);
        resetTextPaint(complicationTextPaint, 18);
        resizePaintTextSize(title, compWidth, complicationTextPaint);
        canvas.drawText(title, compX, compY + complicationTextPaint.getTextSize() * 0.9f, complicationTextPaint);
      }
    }
  }

  /**
   * Packs words greedily into three rows. A row always takes its first remaining word; later words
   * join while the row's length plus the word's length is at most 9, not counting the added space,
   * and the first word that does not fit closes the row. Example: "Heart rate high today" gives
   * "Heart rate", "high today" and "". Empty input returns an empty list.
   */
  private ArrayList<String> setLongText(String currentString) {
    //Create an array of words in the current string
    ArrayList<String> stringParts = new ArrayList<>(Arrays.asList(currentString.split(" ")));

    ArrayList<String> myNewStringList = new ArrayList<>();

    if (currentString.length() >= 1) {
      for (int row = 0; row < 3; row++) {
        StringBuilder tempString = new StringBuilder();
        ArrayList<Integer> itemsToRemove = new ArrayList<>();

        if (stringParts.size() >= 1) {
          //run through stringParts
          boolean checkLength = true;
          for (int i = 0; i < stringParts.size(); i++) {
            if (tempString.length() == 0) {
              tempString.append(stringParts.get(i));
              itemsToRemove.add(i);
            } else {
              // checkLength turns false at the first word that does not fit, so the row never
              // skips ahead to a shorter word.
              if (tempString.length() + stringParts.get(i).length() <= 9 && checkLength) {
                tempString.append(" ");
                tempString.append(stringParts.get(i));
                itemsToRemove.add(i);
              } else {
                checkLength = false;
              }
            }
          }
          if (itemsToRemove.size() >= 1) {
            // Removing by index from the highest one down keeps the remaining indices valid.
            Collections.reverse(itemsToRemove);
            for (int itemToRemove : itemsToRemove) {
              stringParts.remove(itemToRemove);
            }
          }
        }
        if (tempString.length() >= 1) {
          myNewStringList.add(tempString.toString());
        } else {
          myNewStringList.add("");
        }
      }
    }
    return myNewStringList;
  }

  //Get the screen position of the returned string
  private String getTickerText(String currentString, int myStart, int length) {
    // Returns a window of at most length characters starting at myStart; a string no longer than
    // length is returned whole. Example: "ABCDEFGHIJ", start 8, length 5 gives "IJ". A start past
    // the end is caught and the whole string returned.
    String subText = currentString;
    if (currentString.length() > length) {
      try {
        int start = myStart;
        int end = 0;
        if ((length + start) < currentString.length()) {
          end = length + start;
        } else {
          end = currentString.length();
        }

        subText = currentString.substring(start, end);
      } catch (ArrayIndexOutOfBoundsException e) {
        e.printStackTrace();
      } catch (StringIndexOutOfBoundsException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return subText;
  }

  private int setStartCharacter(String currentString, int myStart, int stepLongTextRefresh) {
    // Advances the ticker start by one only when the refresh counter is 0, wrapping to 0 at the
    // last character; with updateLongTextRefresh the text moves one character every fifth call.
    int start = myStart;
    if (stepLongTextRefresh == 0) {
      if (myStart < currentString.length() - 1) {
        start = myStart + 1;
      } else {
        start = 0;
      }
    }
    return start;
  }

  private boolean drawComps() {
    // Slots are drawn outside ambient mode, or in ambient mode while "isDrawCompsSwitch" (default
    // true) is on.
    return (!sharedPrefs.getBoolean("inAmbientMode", false) || sharedPrefs.getBoolean("isDrawCompsSwitch", true));
  }

  private void drawAllComplications(Canvas canvas) {
    // PHONE has no call of its own; phone battery is drawn inside the WATCH slot.
    drawComplications(COMPLICATION_DIGITAL, canvas);
    drawComplications(COMPLICATION_DATE, canvas);
    drawComplications(COMPLICATION_WATCH, canvas);
    drawComplications(COMPLICATION_WEATHER, canvas);
    drawComplications(COMPLICATION_STEP, canvas);
  }

  private void drawAnalog(Canvas canvas, Time time) {
    //Draw the analog clock
    long currentTimeMillis = System.currentTimeMillis();
    // Hands read the clock again rather than using time, so they reflect analogCalendar's zone set
    // by setTimeZones.
    analogCalendar.setTimeInMillis(currentTimeMillis);
    float seconds =
        analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000f;
    float minutes = analogCalendar.get(Calendar.MINUTE);
    float minuteDegrees = minutes * 6f;
    float hours = analogCalendar.get(Calendar.HOUR);
    // Minutes move 6 degrees each and the hour hand 30 degrees per hour plus 0.5 per minute: 3:30
    // gives 180 and 105. Callers cast to int, so fractions are dropped.
    float hoursDegrees = hours * 30 + minutes * 0.5f;
    float secondsHand;

    // Smooth mode adds milliseconds, so 12.5 s gives 75 degrees; otherwise the hand jumps once per
    // second.
    if (sharedPrefs.getBoolean("isSmoothSwitch", false)) {
      secondsHand = seconds * 6f;
    } else {
      secondsHand = analogCalendar.get(Calendar.SECOND) * 6f;
    }

    // Same three-way choice as drawBackground: outline hands in ambient mode or always-ambient
    // with OUTLINE_MODE, full hands otherwise.
    if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
      if (sharedPrefs.getBoolean("inAmbientMode", false)) {
        if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
          analogAmbient(canvas, (int) hoursDegrees, (int) minuteDegrees);
        } else {
          analogNonAmbient(canvas, (int) hoursDegrees, (int) minuteDegrees, secondsHand);
        }
      } else {
        if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
          if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
            analogAmbient(canvas, (int) hoursDegrees, (int) minuteDegrees);
          } else {
            analogNonAmbient(canvas, (int) hoursDegrees, (int) minuteDegrees, secondsHand);
          }
        } else {
          analogNonAmbient(canvas, (int) hoursDegrees, (int) minuteDegrees, secondsHand);
        }
      }
    }
  }

  private void analogAmbient(Canvas canvas, int hours, int minutes) {
    // Rotation pivot and placement are taken from the normal hand bitmaps, so the ambient hands
    // are placed as if they had the same dimensions.
    handHourMatrix.reset();
    // Rotating around the bitmap's horizontal middle at 96 % of its height, then translating, puts
    // that pivot exactly on the dial pivot.
    handHourMatrix.setRotate(hours, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.96f);
    handHourMatrix.postTranslate(canvas.getWidth() * 0.37589204f - hourHandBitmap.getWidth() / 2,
        canvas.getHeight() * 0.4123688f - hourHandBitmap.getHeight() * 0.96f);
    canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, ambientColorTintPaint);

    handMinuteMatrix.reset();
    handMinuteMatrix.setRotate(minutes, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.96f);
    handMinuteMatrix.postTranslate(canvas.getWidth() * 0.37589204f - minuteHandBitmap.getWidth() / 2,
        canvas.getHeight() * 0.4123688f - minuteHandBitmap.getHeight() * 0.96f);
    canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, ambientColorTintPaint);

    // Style and color are set again each frame before the small center dot, 1.5 % of the width in
    // radius (6 px on 400 px).
    ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
    ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
    canvas.drawCircle(canvas.getWidth() * 0.37589204f, canvas.getHeight() * 0.4123688f,
        canvas.getWidth() / 2 * 0.03f, ambientCircleCenterPaint);
  }

  private void analogNonAmbient(Canvas canvas, int hours, int minutes, float seconds) {
    // Each hand draws its shadow first, offset by the scaled shadow distance and through
    // clockHandBitmapPaint, then the hand through its own tint paint. The second hand pivots at 85
    // % of its height instead of 96 %.
    handHourMatrixShadow.reset();
    handHourMatrix.reset();
    handHourMatrixShadow.setRotate(hours, hourHandShadowBitmap.getWidth() / 2,
        hourHandShadowBitmap.getHeight() * 0.96f);
    handHourMatrix.setRotate(hours, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.96f);
    handHourMatrixShadow.postTranslate(
        canvas.getWidth() * 0.37589204f - hourHandShadowBitmap.getWidth() / 2 + hourShadowX,
        canvas.getHeight() * 0.4123688f - hourHandShadowBitmap.getHeight() * 0.96f + hourShadowY);
    handHourMatrix.postTranslate(canvas.getWidth() * 0.37589204f - hourHandBitmap.getWidth() / 2,
        canvas.getHeight() * 0.4123688f - hourHandBitmap.getHeight() * 0.96f);
    canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
    canvas.drawBitmap(hourHandBitmap, handHourMatrix, colorHoursTintBitmapPaint);

    handMinuteMatrixShadow.reset();
    handMinuteMatrix.reset();
    handMinuteMatrixShadow.setRotate(minutes, minuteHandShadowBitmap.getWidth() / 2,
        minuteHandShadowBitmap.getHeight() * 0.96f);
    handMinuteMatrix.setRotate(minutes, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.96f);
    handMinuteMatrixShadow.postTranslate(
        canvas.getWidth() * 0.37589204f - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX,
        canvas.getHeight() * 0.4123688f - minuteHandShadowBitmap.getHeight() * 0.96f + minuteShadowY);
    handMinuteMatrix.postTranslate(canvas.getWidth() * 0.37589204f - minuteHandBitmap.getWidth() / 2,
        canvas.getHeight() * 0.4123688f - minuteHandBitmap.getHeight() * 0.96f);
    canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
    canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

    // No second hand in ambient mode or on widgets, which are not redrawn every second.
    if (!sharedPrefs.getBoolean("inAmbientMode", false)) {
      if (!isWidget) {
        handSecondMatrixShadow.reset();
        handSecondMatrix.reset();
        handSecondMatrixShadow.setRotate(seconds, secondHandShadowBitmap.getWidth() / 2,
            secondHandShadowBitmap.getHeight() * 0.85f);
        handSecondMatrix.setRotate(seconds, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 0.85f);
        handSecondMatrixShadow.postTranslate(
            canvas.getWidth() * 0.37589204f - secondHandShadowBitmap.getWidth() / 2 + secondShadowX,
            canvas.getHeight() * 0.4123688f - secondHandBitmap.getHeight() * 0.85f + secondShadowY);
        handSecondMatrix.postTranslate(canvas.getWidth() * 0.37589204f - secondHandShadowBitmap.getWidth() / 2,
            canvas.getHeight() * 0.4123688f - secondHandBitmap.getHeight() * 0.85f);
        canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
      }
    }
    // The center cap is drawn last so it covers the hand pivots.
    canvas.drawBitmap(centerBitmap,
        canvas.getWidth() * 0.37589204f - centerBitmap.getWidth() / 2,
        canvas.getHeight() * 0.4123688f - centerBitmap.getHeight() / 2, backgroundBitmapPaint);
  }

  private void drawNumbers(Canvas canvas) {
    // Numbers are hidden in ambient OUTLINE_MODE; in other states they follow "isNumbersSwitch".
    if (sharedPrefs.getBoolean("inAmbientMode", false)) {
      if (sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
        if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
          canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
              canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
        }
      }
    } else {
      if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
        canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
            canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
      }
    }
  }

  public void onVisibilityChanged(boolean visible) {
    // Becoming visible registers the time-zone receiver (not for widgets) and rebuilds the date
    // formats; hiding unregisters it. Either call sets the ready flag, so onDraw works after any
    // first call.
    if (visible) {
      if (!isWidget) {
        registerReceiver();
      }

      // Update time zone in case it changed while we weren't visible.
      analogCalendar.setTimeZone(TimeZone.getDefault());
      initFormats();
    } else {
      if (!isWidget) {
        unregisterReceiver();
      }
    }
    isWatchfaceReady = true;
  }

  private void initFormats() {
    // Both formats are bound to digitalCalendar so they format in its zone; dayOfWeekFormat gives
    // text such as "Monday Mar, 4".
    dayOfWeekFormat = new SimpleDateFormat("EEEE MMM, d", Locale.getDefault());
    dayOfWeekFormat.setCalendar(digitalCalendar);
    dateFormat = new SimpleDateFormat("d", Locale.getDefault());
    dateFormat.setCalendar(digitalCalendar);
  }

  public void registerReceiver() {
    // The flag is set before registering so a second call returns at once.
    if (!digitalTimeReceiverRegistered) {
      digitalTimeReceiverRegistered = true;
      context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }
  }

  public void unregisterReceiver() {
    if (digitalTimeReceiverRegistered) {
      digitalTimeReceiverRegistered = false;
      context.unregisterReceiver(digitalTimeReceiver);
    }
  }

  //connection Handling
  //optional method needed for implementing GoogleApiClient.ConnectionCallbacks
  @Override
  public void onConnected(Bundle connectionHint) {
    // Clears stepsRequested on each connection.
    Log.d(TAG, "connected GoogleAPI");

    stepsRequested = false;
  }

  //optional method needed for implementing GoogleApiClient.ConnectionCallbacks
  @Override
  public void onConnectionSuspended(int cause) {
    Log.e(TAG, "suspended GoogleAPI");
  }

  //optional method needed for implementing GoogleApiClient.OnConnectionFailedListener
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    Log.e(TAG, "connectionFailed GoogleAPI");
  }

  public boolean isWatchfaceReady() {
    return isWatchfaceReady;
  }

  public void setTemp() {
    // Chooses Celsius unless "isCelciusRadio" is false, appends a degree sign and stores the
    // result under "temp" synchronously.
    if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
      currentTemp = tempInCelcius + "°";
      prefEditor.putString("temp", currentTemp).commit();
    } else {
      currentTemp = tempInFahrenheit + "°";
      prefEditor.putString("temp", currentTemp).commit();
    }
  }

  public void setDateStrings() {
    // Keeps the previous dateString1 when DateFormatter returns null in the first entry.
    String[] dateStrings =
        new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev).getDateStringArray();

    if (dateStrings[0] != null) {
      dateString1 = dateStrings[0];
    }
  }

  public void setWeather() {
    // The stored temperature is treated as Fahrenheit and converted for Celsius. drawClock is
    // lowered while weatherIconBitmap is replaced and raised again afterwards.
    drawClock = false;
    tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
    tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
    setTemp();

    weatherIconBitmap =
        scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), screenWidth, false);
    drawClock = true;
  }

  public void updateSeconds() {
    // Queues an empty MSG_UPDATE_TIME message on mHandler after "updateTime" milliseconds; does
    // nothing when no Handler exists.
    if (mHandler != null) {
      mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));
    }
  }

  public void setTimeZones() {
    // Each calendar uses its chosen zone id unless the preference reads "default", which restores
    // the system zone; TimeZone.getTimeZone returns GMT for an unknown id.
    if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
      analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
    } else {
      analogCalendar.setTimeZone(TimeZone.getDefault());
    }

    if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
      digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
    } else {
      digitalCalendar.setTimeZone(TimeZone.getDefault());
    }
  }

  public void registerAccelerometer() {
    // Registers only while both "isGlowSwitch" and "SettingsFragmentActive" are true; prefListener
    // unregisters when the latter turns false.
    Log.d(TAG, "registerAccelerometer: ");
    //if the user has turned the glow on and we are currently in the settings Activity
    if (sharedPrefs.getBoolean("isGlowSwitch", false) && sharedPrefs.getBoolean("SettingsFragmentActive", false)) {
      //if the accelerometerSensor is still defined, then register it with the accelerometerSensor service for use
      if (accelerometerSensor != null) {
        if (sensorListener != null) {
          sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        }
      } else {
        Log.d(TAG, "registerAccelerometer: " + "accelerometerSensor: " + "NULL");
      }
    }
  }

  public void registerAccelerometerFromWallpaper() {
    // if accelerometerSensor is still defined, then register it for use
    if (accelerometerSensor != null) {
      // Wallpaper version: registers whenever a sensor exists, ignoring the preference flags.
      if (sensorListener != null) {
        sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        Log.d(TAG, "registerAccelerometer: ");
      }
    } else {
      Log.d(TAG, "registerAccelerometer: " + "accelerometerSensor: " + "NULL");
    }
  }

  public void unregisterAccelerometer() {
    // Removes the listener from every sensor it was registered for.
    Log.d(TAG, "unregisterAccelerometer: ");
    if (accelerometerSensor != null) {
      if (sensorListener != null) {
        sensorManager.unregisterListener(sensorListener);
      }
    }
  }

  public void endWatchRefresh() {
    // Stops the refresh loop by removing the pending runnable; onDraw can still be called
    // directly.
    if (mHandler != null) {
      mHandler.removeCallbacks(refreshWatchRunnable);
    }
  }

  public boolean isWidget() {
    return isWidget;
  }

  /**
   * Affects which setup and draw branches run next; resetEverything flips it around
   * createWatchWidget.
   */
  public void setWidget(boolean isWidget) {
    this.isWidget = isWidget;
  }

  public boolean isLiveWallpaper() {
    return isLiveWallpaper;
  }

  /**
   * While true, onDraw does not touch the ImageView and the caller draws through
   * setLiveWallpaper(Canvas, float).
   */
  public void setLiveWallpaper(boolean liveWallpaper) {
    this.isLiveWallpaper = liveWallpaper;
  }

  private void recycleBitmap(Bitmap bitmap) {
    // Recycled bitmaps cannot be drawn again, so a rebuild such as createWatchWidget must follow
    // before the next onDraw.
    if (bitmap != null) {
      bitmap.recycle();
    }
  }

  public void recycleAllBitmaps() {
    // Releases the scaled assets and the frame; resetEverything and the out-of-memory path rebuild
    // them immediately after.
    Log.d(TAG, "recycleAllBitmaps()");
    recycleBitmap(backgroundBitmap);
    recycleBitmap(background2Bitmap);
    recycleBitmap(background3Bitmap);
    recycleBitmap(background4Bitmap);
    recycleBitmap(background5Bitmap);
    recycleBitmap(diamondsBitmap);
    recycleBitmap(numbersBitmap);
    recycleBitmap(sparkleLargeBitmap);
    recycleBitmap(sparkleMediumBitmap);
    recycleBitmap(sparkle1Bitmap);
    recycleBitmap(sparkle2Bitmap);
    recycleBitmap(hourHandBitmap);
    recycleBitmap(hourHandAmbientBitmap);
    recycleBitmap(hourHandShadowBitmap);
    recycleBitmap(minuteHandBitmap);
    recycleBitmap(minuteHandAmbientBitmap);
    recycleBitmap(minuteHandShadowBitmap);
    recycleBitmap(secondHandBitmap);
    recycleBitmap(secondHandShadowBitmap);
    recycleBitmap(datePlateBitmap);
    recycleBitmap(batteryPlateBitmap);
    recycleBitmap(stepPlateBitmap);
    recycleBitmap(weatherPlateBitmap);
    recycleBitmap(emptyWatch);
    recycleBitmap(watchIconBitmap);
    recycleBitmap(phoneIconBitmap);
    recycleBitmap(weatherIconBitmap);
    recycleBitmap(stepCounterBitmap);
  }

  /**
   * Runs the heavy setup off the main thread, then finishes on the main thread: marks the face
   * visible and ready, creates the refresh Handler for non-widgets, applies time zones and starts
   * drawing.
   */
  private class SetupTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... nothing) {
      // Errors, out-of-memory ones included, are only logged, and onPostExecute still runs
      // afterwards.
      try {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
      } catch (OutOfMemoryError e) {
        Log.d(TAG, "OutOfMemoryError");
        e.printStackTrace();
      } catch (Exception e) {
        Log.d(TAG, "Exception");
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void value) {
      // Must run before onDraw, since it builds dateFormat and sets the ready flag.
      onVisibilityChanged(true);

      //set the drawWatchfaceSetup in the SharedPreferences
      prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

      if (!isWidget) {
        // Created in onPostExecute, so it is bound to the main thread's looper and the runnable's
        // draws happen there.
        mHandler = new Handler();

        refreshWatchRunnable = new Runnable() {
          @Override
          public void run() {

            onDraw();
            // Each run draws and then schedules itself again after "updateTime" milliseconds
            // (default 20, about 50 frames a second) until endWatchRefresh removes it.
            mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
          }
        };
      }
      // Applies user-chosen zones before the first frame.
      setTimeZones();

      onDraw();
      registerAccelerometer();


      // Running the runnable directly starts the repeating loop at once, right after the single
      // onDraw above.
      refreshWatchRunnable.run();
    }
  }
}
