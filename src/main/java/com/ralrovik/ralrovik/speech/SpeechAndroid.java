/*
 * Android variant of the speech helpers: it speaks text by sending the Speech broadcast through
 * the app context, and builds time and distance phrases from Android string resources in the
 * configured tts.language. Its static members hide those of Speech rather than override them, so
 * the class named at the call decides which version runs; unqualified calls inside this class
 * reach these versions. Numbers enter the phrases through numberToWord.
 */
package com.ralrovik.ralrovik.speech;

import android.content.Intent;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

public class SpeechAndroid extends Speech
{
    private static final String CLASS_NAME = SpeechAndroid.class.getName();

    /**
     * These tables hide Speech's arrays of the same names and are the ones numberToWordDe here
     * reads: words for 0 to 19 by index, with index 0 empty so a zero remainder adds nothing.
     */
    static final String[] unter20 =
    {
        "",
        "ein",
        "zwei",
        "drei",
        "vier",
        "f\u00fcnf",
        "sechs",
        "sieben",
        "acht",
        "neun",
        "zehn",
        "elf",
        "zw\u00f6lf",
        "dreizehn",
        "vierzehn",
        "f\u00fcnfzehn",
        "sechszehn",
        "siebzehn",
        "achtzehn",
        "neunzehn"
    };

    /**
     * Indexed by rest / 10 only when rest is at least 20, so lookups use indexes 2 to 9.
     */
    static final String[] zehner =
    {
        "", "zehn", "zwanzig", "dreissig", "vierzig", "f\u00fcnfzig", "sechzig", "siebzig", "achtzig", "neunzig"
    };

    /**
     * Group words for each three-digit block counted from the right: index 1 for thousands, index
     * 2 for millions, and so on.
     */
    static final String[] gruppen =
    {
        "", "tausend", "millionen", "milliarden", "billionen", "billiarden", "trillionen", "trilliarden", "quadrillionen"
    };

    /**
     *
     * @param pText the text to speak
     */
    public static void say(final String pText)
    {
        // Without an application context no broadcast can be sent, so the text is only logged as a
        // warning and dropped.
        if (RalroVikApp.getContext() != null)
        {
            final Intent intent = new Intent(Speech.BROADCAST_ACTION);
            Logger.debug(CLASS_NAME, "say", "text: " + pText);
            intent.putExtra(Speech.BROADCAST_EXTRA_TEXT, pText);
            RalroVikApp.sendBroadcastStatic(intent);
        }
        else
        {
            Logger.warn(CLASS_NAME, "say", "no RalroVikActivity");
        }

    }

    public static String getTimeString(final long pSec)
    {

        // The prefix comes from the Text table here, while the overload below takes a resource id.
        return getTimeString(Text.getText(Text.SAY_SPEEDO_TIME), pSec);
    }

    public static String getTimeString(final int pResourceId, final long pSec)
    {

        return getTimeString(RalroVikApp.getStringStatic(pResourceId, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), pSec);
    }

    public static String getTimeString(final String pPrefix, final long pSec)
    {

        final StringBuffer s = new StringBuffer();
        if (pPrefix != null)
        {
            s.append(pPrefix);
        }
        // Minutes are spoken from 60 seconds on. Example: 59 gives seconds only; 61 gives " 1
        // ", the minutes word, " 1 " and the seconds word.
        if (pSec >= 60)
        {
            s.append(" ");
            s.append(numberToWord((int) pSec / 60));
            s.append(" ");
            s.append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_MINUTES, "tts.language",
                    CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
        }
        // The seconds part is always appended, so 120 ends with " 0 " and the seconds word.
        s.append(" ").append(numberToWord((int) pSec % 60)).append(" ");
        s.append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_SECONDS, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));

        return s.toString();
    }

    public static String getDistanceString(final int pResourceId, final long pMeter)
    {
        return getDistanceString(RalroVikApp.getStringStatic(pResourceId, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), pMeter);
    }

    public static String getDistanceString(final String pPrefix, final long pMeter)
    {
        final StringBuffer s = new StringBuffer();
        if (pPrefix != null)
        {
            s.append(pPrefix);
        }
        // Kilometres are spoken from 1000 m on. Example: 1500 gives " 1 ", the kilometer word,
        // " 500 " and the meter word.
        if (pMeter >= 1000)
        {
            s.append(" ");
            s.append(numberToWord((int) pMeter / 1000));
            s.append(" ");
            s.append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_KILOMETER, "tts.language",
                    CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
        }
        // The meter part is always appended, so exactly 2000 ends with " 0 " and the meter word.
        s.append(" ").append(numberToWord((int) pMeter % 1000)).append(" ");

        s.append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_METER, "tts.language",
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
        // Builds the same phrase as getTimeString(long), with the prefix from the Text table and
        // the unit words from resources; the result is spoken instead of returned.
        s.append(Text.getText(Text.SAY_SPEEDO_TIME, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
        if (pSec >= 60)
        {
            s.append(" ");
            s.append(numberToWord((int) pSec / 60));
            s.append(" ");
            s.append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_MINUTES, "tts.language",
                    CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
        }
        s.append(" ").append(numberToWord((int) pSec % 60)).append(" ");
        s.append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_SECONDS, "tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));

        say(s.toString());
    }

    /**
     * return a number as digit text
     *
     */
    public static String numberToWord(final int pValue)
    {

        // The result is the plain decimal text of the value: 42 gives "42", and -7 gives "-7".
        ConfigurationAndroid.getInstance().getValue("tts.language",
                CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);

        return "" + pValue;
    }

    /**
     * returns a number as a word
     *
     * only german for now
     *
     * @return the text representing the number in german language
     */
    private static String numberToWordDe(int pNumber)
    {
        // Builds the words from the right, three digits per pass. Each pass puts the group word
        // for its block in front of the words so far, then the block's units and tens, then its
        // hundreds. Units come before tens and are joined by "und": 21 gives einundzwanzig. For
        // 2340, the first pass gives dreihundertvierzig, and the second adds tausend and zwei in
        // front, giving zweitausenddreihundertvierzig. Zero gives "null", a negative value gets
        // "minus " in front, and a value whose last three digits are 001 first takes "ein" for
        // that block.
        Logger.trace(CLASS_NAME, "numberToWordDe", "convert number: " + pNumber);

        int groupIndex = 0;
        boolean negative = false;
        String words = new String();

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
            pNumber /= 1000;
            words = "ein";
        }

        while (pNumber != 0)
        {
            final String withGroup = gruppen[groupIndex++] + words;
            final int rest = pNumber % 100;

            if (rest < 20)
            {
                words = unter20[rest] + withGroup;
            }
            else
            {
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
        final String result = (negative ? "minus " : "") + words;

        Logger.trace(CLASS_NAME, "numberToWordDe", "result: " + result);
        return result;
    }




}
