package com.ralrovik.ralrovik.speech;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.libator.Logger;

/**
 *
 *
 * a language-depending Text-To-Speech module
 *
 */
public class Speech implements RalroVikConfigKeys
{
    private static final String CLASS_NAME = Speech.class.getName();
    public static final String BROADCAST_ACTION = "com.ralrovik.speech.say";
    public static final String BROADCAST_EXTRA_TEXT = "text";

    /**
     * Word tables for numberToWordDe. unter20 is indexed 0..19, zehner by the tens digit, and
     * gruppen by the thousands group (0 units, 1 thousands, ...). Index 0 is empty, so a zero
     * digit adds no text.
     */
    static final String[] unter20 =
    {
        "",
        "ein",
        "zwei",
        "drei",
        "vier",
        "f\u00c3\u00bcnf",
        "sechs",
        "sieben",
        "acht",
        "neun",
        "zehn",
        "elf",
        "zw\u00c3\u00b6lf",
        "dreizehn",
        "vierzehn",
        "f\u00c3\u00bcnfzehn",
        "sechszehn",
        "siebzehn",
        "achtzehn",
        "neunzehn"
    };

    static final String[] zehner =
    {
        "", "zehn", "zwanzig", "dreissig", "vierzig", "f\u00c3\u00bcnfzig", "sechzig", "siebzig", "achtzig", "neunzig"
    };

    static final String[] gruppen =
    {
        "",
        "tausend",
        "millionen",
        "milliarden",
        "billionen",
        "billiarden",
        "trillionen",
        "trilliarden",
        "quadrillionen"
    };

    /**
     * simple say (via TTS)
     *
     * uses the factory broadcast
     *
     * @param pText the text to speak
     */
    public static void say(final String pText)
    {

        // Only broadcasts the text under BROADCAST_ACTION with extra BROADCAST_EXTRA_TEXT; this
        // method does not speak itself.
        RalroVikFactory.getInstance().broadcast(BROADCAST_ACTION, BROADCAST_EXTRA_TEXT, pText);
    }

    /**
     * say a time in seconds
     *
     * @param pSec time in seconds
     * @return the say-time-text
     */
    public static String getTimeString(final long pSec)
    {

        return getTimeString(Text.getText(Text.SAY_SPEEDO_TIME, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), pSec);
    }

    /**
     * say a time in seconds
     *
     * @param pSec time in seconds
     * @return the say-time-text
     */
    public static String getTimeString(final Text pPrefix, final long pSec)
    {

        return getTimeString(Text.getText(pPrefix, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), pSec);
    }

    /**
     * say a time in seconds
     *
     * @param pSec time in seconds
     * @return the say-time-text
     */
    public static String getTimeString(final String pPrefix, final long pSec)
    {

        final StringBuffer s = new StringBuffer();
        if (pPrefix != null)
        {
            s.append(pPrefix);
        }
        // Minutes are spoken from 60 seconds on. Example: 125 gives the prefix, then " 2 ", the
        // minutes word, " 5 " and the seconds word.
        if (pSec >= 60)
        {
            s.append(" ");
            // The cast binds to pSec before the division, so pSec is narrowed to int first; values
            // beyond Integer.MAX_VALUE wrap.
            s.append(numberToWord((int) pSec / 60));
            s.append(" ");
            s.append(Text.getText(Text.SAY_SPEEDO_MINUTES, "tts.language",
                    CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
        }
        s.append(" ").append(numberToWord((int) pSec % 60)).append(" ");
        s.append(Text.getText(Text.SAY_SPEEDO_SECONDS, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));

        return s.toString();
    }

    /**
     * say a distance in meters
     *
     * @param meters distance in meters
     * @return string-distance-text
     */
    public static String getDistanceString(final Text pPrefix, final long meters)
    {
        return getDistanceString(Text.getText(pPrefix, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), meters);
    }

    /**
     * say a distance in meters
     *
     * @param meters distance in meters
     */
    public static String getDistanceString(final String pPrefix, final long meters)
    {
        final StringBuffer s = new StringBuffer();
        if (pPrefix != null)
        {
            s.append(pPrefix);
        }
        // Kilometres are spoken from 1000 m on. Example: 2500 gives " 2 ", the kilometer word,
        // " 500 " and the meter word. The remainder is always spoken, even when it is 0.
        if (meters >= 1000)
        {
            s.append(" ");
            s.append(numberToWord((int) meters / 1000));
            s.append(" ");
            s.append(Text.getText(Text.SAY_SPEEDO_KILOMETER, "tts.language",
                    CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
        }
        s.append(" ").append(numberToWord((int) meters % 1000)).append(" ");

        s.append(Text.getText(Text.SAY_SPEEDO_METER, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));

        return s.toString();
    }

    /**
     * say a time in seconds
     *
     * @param pSec time in seconds
     */
    private static void sayTime(final long pSec)
    {

        final StringBuffer s = new StringBuffer();
        s.append(Text.getText(Text.SAY_SPEEDO_TIME, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
        if (pSec >= 60)
        {
            s.append(" ");
            s.append(numberToWord((int) pSec / 60));
            s.append(" ");
            s.append(Text.getText(Text.SAY_SPEEDO_MINUTES, "tts.language",
                    CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
        }
        s.append(" ").append(numberToWord((int) pSec % 60)).append(" ");
        s.append(Text.getText(Text.SAY_SPEEDO_SECONDS, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));

        say(s.toString());
    }

    /**
     * return a number as digit text
     *
     * @param pValue  the number value
     * @return  the text representing the number
     */
    public static String numberToWord(final int pValue)
    {

        // Always returns the decimal digits of pValue, e.g. 42 gives "42"; the language lookup
        // does not alter the result.
        RalroVikFactory.getInstance().getConfig().getValue("tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);

        return "" + pValue;
    }

    /**
     * returns a number as a word
     *
     * only german for now
     *
     * @param pNumber the number value
     * @return the text representing the number in german language
     */
    private static String numberToWordDe(int pNumber)
    {

        Logger.trace(CLASS_NAME, "numberToWordDe", "convert number: " + pNumber);

        int groupIndex = 0;
        boolean negative = false;
        String words = new String();

        // Only the magnitude is converted, and "minus " is prefixed at the end. pNumber must be
        // above Integer.MIN_VALUE, whose negation stays negative.
        if (pNumber < 0)
        {
            negative = true;
            pNumber = -pNumber;
        }

        if (pNumber == 0)
        {
            words = "null";
        }
        else if (pNumber % 1000 == 1)
        {
            // Example: 1 gives "ein", and its group is consumed before the loop.
            pNumber /= 1000;
            words = "ein";
        }

        // Each pass converts the lowest three digits and prepends them to the text built so far;
        // groupIndex picks the group word. Example: 2000 gives "" on the first pass, then "zwei" +
        // "tausend".
        while (pNumber != 0)
        {
            String withGroup = gruppen[groupIndex++] + words;
            int rest = pNumber % 100;

            if (rest < 20)
            {
                words = unter20[rest] + withGroup;
            }
            else
            {
                // pNumber % 10 equals the units digit of rest. Example: 234 gives "dreissig", then
                // "vierunddreissig", then "zweihundertvierunddreissig".
                words = zehner[rest / 10] + withGroup;
                if (pNumber % 10 != 0)
                {
                    words = unter20[pNumber % 10] + "und" + words;
                }
            }

            if (pNumber % 1000 >= 100)
            {
                words = unter20[(pNumber % 1000) / 100] + "hundert" + words;
            }

            pNumber /= 1000;
        }
        String result = (negative ? "minus " : "") + words;

        Logger.trace(CLASS_NAME, "numberToWordDe", "result: " + result);
        return result;
    }

}
