package com.peltera.watchface.diamondbliss.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.diamondbliss.R;

public class WeatherIcons {

  /**
   * The drawable weather_<code>, the icon codes that ConvertCondition returns. -1 (no reading yet)
   * and unknown codes give the "not available" icon 3200.
   */
  public static Bitmap getWeatherIcon(int code, Context context) {
    // The drawable is looked up by name at run time, so a new code needs only a drawable named
    // weather_<code>. An id of 0 means there is no such drawable.
    int id = context.getResources().getIdentifier("weather_" + code, "drawable", context.getPackageName());
    if (id == 0) {
      id = R.drawable.weather_3200;
    }
    return BitmapFactory.decodeResource(context.getResources(), id);
  }
}
