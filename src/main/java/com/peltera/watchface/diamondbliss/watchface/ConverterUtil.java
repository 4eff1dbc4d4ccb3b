package com.peltera.watchface.diamondbliss.watchface;

public class ConverterUtil {

  /**
   * Rounded to the nearest whole degree, e.g. 50°F gives 10°C and 33°F gives 1°C.
   */
  public static int convertFahrenheitToCelsius(int fahrenheit) {
    // 9f keeps the division in float. Integer division would turn 33°F into 0.
    return Math.round((fahrenheit - 32) * 5 / 9f);
  }
}
