/*
 * Maps a numeric weather condition id to an icon code by testing ranges from top to bottom and
 * returning at the first match. An id that matches no range falls through to 3200. This includes
 * gaps such as 233–299, 613–614 and 623–700, as well as zero and negative ids.
 */
package com.peltera.watchface.diamondbliss.weather.OpenWeather;

public class ConvertCondition {

    /**
     * Converts weather condition codes from OpenWeatherMap.org server
     * to the matching weather icon code.
     *
     * @param conditionId Weather Condition code from OpenWeatherMap.org data.
     */
    public static int ConvertConditionResult(int conditionId) {
        // Both bounds of each range are inclusive. For example, 232 returns 4, while 233 matches
        // nothing below and returns 3200.
        if (conditionId >= 200 && conditionId <= 232)
            return 4;
        if (conditionId >= 300 && conditionId <= 321)
            return 9;

        // Ids 500–501 and 520–521 share code 11, and 502–504 and 522–531 share code 12. Id 511
        // sits between them and gets code 10, the same as 621–622.
        if (conditionId >= 500 && conditionId <= 501)
            return 11;
        if (conditionId >= 502 && conditionId <= 504)
            return 12;
        if (conditionId == 511)
            return 10;
        if (conditionId >= 520 && conditionId <= 521)
            return 11;
        if (conditionId >= 522 && conditionId <= 531)
            return 12;

        if (conditionId == 600)
            return 14;
        if (conditionId == 601)
            return 16;
        if (conditionId == 602)
            return 41;
        if (conditionId >= 611 && conditionId <= 612)
            return 8;
        if (conditionId >= 615 && conditionId <= 620)
            return 5;
        if (conditionId >= 621 && conditionId <= 622)
            return 10;

        // The range matches every id from 701 to 771, including ids in between that have no test
        // of their own, so 705 also returns 15.
        if (conditionId >= 701 && conditionId <= 771)
            return 15;
        if (conditionId == 781)
            return 2;
        if (conditionId == 800)
            return 32;
        if (conditionId >= 801 && conditionId <= 804)
            return 44;

        // Ids 900–902, 781, 961 and 962 all return 2. Ids 951 and 801–804 both return 44.
        if (conditionId >= 900 && conditionId <= 902)
            return 2;
        if (conditionId == 903)
            return 25;
        if (conditionId == 904)
            return 36;
        if (conditionId == 905)
            return 24;
        if (conditionId == 906)
            return 17;
        if (conditionId == 951)
            return 44;
        if (conditionId >= 952 && conditionId <= 955)
            return 20;
        if (conditionId == 956)
            return 24;
        if (conditionId >= 957 && conditionId <= 959)
            return 24;
        if (conditionId == 960)
            return 37;
        if (conditionId == 961)
            return 2;
        if (conditionId == 962)
            return 2;

        return 3200; // N/A
    }
}
