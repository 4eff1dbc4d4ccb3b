package com.peltera.watchface.diamondbliss.weather.OpenWeather;

public class StringFormater {

    /**
     * Capitalizes the first letter of each space-separated word and lowercases the rest, e.g.
     * "light RAIN" becomes "Light Rain".
     */
    public static String capitalize(String s) {
        String[] words = s.split(" ");
        StringBuilder result = new StringBuilder();
        // An empty first word yields an empty result; a later empty word from a double space is kept
        // as an empty word.
        if (words[0].length() > 0) {
            result.append(Character.toUpperCase(words[0].charAt(0))).append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for (int i = 1; i < words.length; i++) {
                result.append(" ");
                if (words[i].length() > 0)
                    result.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return result.toString();
    }
}
