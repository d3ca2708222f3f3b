/*
 * Static helpers: current time in seconds or milliseconds, lenient text-to-number and boolean
 * parsing, null and empty string checks, bitmap sample sizing, copying a stream into an
 * app-private file, HTML-to-text conversion, SDK and manufacturer checks, drawable loading, and
 * mapping type codes to icons or labels. Every parser passes the text through stripLineBreaks
 * first. On failure a parser logs a warning and returns zero or false instead of throwing. The
 * *Result variants also report success, through IntParseResult or ValueFlag.
 */
package com.milerel.logbook.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.Patterns;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.location.DetectedActivity;
import com.milerel.logbook.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class AppUtils
{

    /**
     * Whole seconds since the Unix epoch, as decimal text.
     */
    public static String nowSecondsText() {
        return String.valueOf(nowSeconds());
    }


    public static long nowSeconds() {
        // Integer division drops the remainder, so 12345 ms gives 12 s.
        return System.currentTimeMillis() / 1000;
    }


    public static long nowMillis() {
        return System.currentTimeMillis();
    }


    public static long millisOfSecond() {
        // Returns the millisecond part of the current second, 0 to 999. It reads the clock
        // separately, so it need not match a nowSeconds call made just before or after.
        return System.currentTimeMillis() % 1000;
    }


    public static boolean parseBoolean(String a_text) {
        boolean result;

        // Null or unparseable text gives false. Matching ignores case, so "TRUE\n" gives true once
        // stripped.
        result = false;

        if(a_text != null) {
            try {
                result = Boolean.parseBoolean(stripLineBreaks(a_text));
            }
            catch(Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage() + ", a_text: " + a_text);
            }
        }

        return result;
    }

    public static int parseInt(String a_text) {
        int result;

        // Null, malformed or overflowing text (such as "2147483648") all give 0, the same as a
        // real "0". Use parseIntResult when the difference matters.
        result = 0;

        if(a_text != null) {
            try {
                result = Integer.parseInt(stripLineBreaks(a_text));
            }
            catch(Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage() + ", a_text: " + a_text);
            }
        }

        return result;
    }

    public static int parseHexInt(String a_text)
    {
        int l_result;

        l_result = 0;

        if(a_text != null) {
            try {
                // Base 16 without a prefix: "ff" gives 255 and "-ff" gives -255. "0xff" and
                // "ffffffff" fail and give 0, the latter because it exceeds the int range.
                l_result = Integer.parseInt(stripLineBreaks(a_text), 16);
            }
            catch(Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage() + ", a_text: " + a_text);
            }
        }

        return l_result;
    }

    public static float parseFloat(String a_text) {
        float result;

        result = 0;

        if(a_text != null) {
            try {
                // Scientific forms such as "1e3" and the words "NaN" and "Infinity" are accepted
                // as well.
                result = Float.parseFloat(stripLineBreaks(a_text));
            }
            catch(Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage() + ", a_text: " + a_text);
            }
        }

        return result;
    }


    public static double parseDouble(String a_text) {
        double result;

        result = 0;

        if(a_text != null) {
            try {
                result = Double.parseDouble(stripLineBreaks(a_text));
            }
            catch(Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage() + ", a_text: " + a_text);
            }
        }

        return result;
    }


    public static long parseLong(String a_text) {
        long result;

        result = 0L;

        if(a_text != null) {
            try {
                // Values beyond the long range fail and give 0.
                result = Long.parseLong(stripLineBreaks(a_text));
            }
            catch(Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage() + ", a_text: " + a_text);
            }
        }

        return result;
    }


    public static IntParseResult parseIntResult(String a_text) {
        int value;
        boolean result;

        value = 0;
        // Starts as success and is cleared on null or on a parse failure. In both cases value
        // stays 0.
        result = true;

        if(a_text != null) {
            try {
                value = Integer.parseInt(stripLineBreaks(a_text));
            }
            catch(Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage() + ", a_text: " + a_text);

                result = false;
            }
        }
        else {
            result = false;
        }

        return new IntParseResult(value, result);
    }

    public static IntParseResult parseIntResultRadix(String a_text, int a_radix)
    {
        int value;
        boolean result;

        value = 0;
        result = true;

        if(a_text != null) {
            try {
                // A radix outside 2 to 36 also makes parseInt throw, so it ends up as a failed
                // result too.
                value = Integer.parseInt(stripLineBreaks(a_text), a_radix);
            }
            catch(Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage() + ", a_text: " + a_text);

                result = false;
            }
        }
        else {
            result = false;
        }

        return new IntParseResult(value, result);
    }

    public static ValueFlag parseFloatResult(String a_text) {
        float value;
        boolean result;

        value = 0;
        result = true;

        if(a_text != null) {
            try {
                value = Float.parseFloat(stripLineBreaks(a_text));
            }
            catch(Exception ex) {
                Logger.logWarning("Exception: " + ex.getMessage() + ", a_text: " + a_text);

                result = false;
            }
        }
        else {
            result = false;
        }

        // Same contract as parseIntResult, but for float values.
        return new ValueFlag(value, result);
    }


    public static String truncate(String a_text, int a_length) {
        if (a_text == null) {
            return "";
        }

        // Text shorter than a_length comes back whole: "abc" with 5 gives "abc". a_length must not
        // be negative.
        return a_text.substring(0, Math.min(a_text.length(), a_length));
    }


    public static boolean isNullOrEmpty(String a_text) {
        return (a_text == null) || a_text.isEmpty();
    }


    public static boolean isEmptySequence(CharSequence a_text) {
        // Takes a CharSequence, so builders and editable text can be checked without converting
        // them to a String.
        return a_text == null || a_text.length() <= 0;
    }


    public static boolean isSameNonEmpty(String a_first, String a_second) {
        // Two nulls or two empty strings do not count as the same, so the result is false.
        return !isNullOrEmpty(a_first) &&
               !isNullOrEmpty(a_second) &&
               a_first.equals(a_second);
    }


    public static boolean isValidEmail(CharSequence a_text) {
        // a_text must not be null, because the matcher cannot take null.
        return Patterns.EMAIL_ADDRESS.matcher(a_text).matches();
    }


    /**
     * Removes every CR and LF anywhere, not just at the ends, so "12\n34" becomes "1234". It then
     * trims surrounding whitespace. Callers handle null before calling this.
     */
    private static String stripLineBreaks(String a_text) {
        a_text = a_text.replace("\n", "");
        a_text = a_text.replace("\r", "");
        a_text = a_text.trim();

        return a_text;
    }

    /**
     * Expects outWidth and outHeight from a bounds-only decode. Example: a 4000x3000 image with
     * 1000x750 required gives halves of 2000x1500. With 1, both exceed the target, so the size
     * doubles to 2. At 2 the height gives 750, which is not above 750, so the result is 2 and the
     * image decodes at 2000x1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options a_options, int a_requiredWidth, int a_requiredHeight) {
        // Raw height and width of image
        final int height = a_options.outHeight;
        final int width = a_options.outWidth;

        int inSampleSize = 1;

        // An image that is no larger than the target in either dimension keeps a sample size of 1.
        if (height > a_requiredHeight || width > a_requiredWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > a_requiredHeight &&
                   (halfWidth / inSampleSize) > a_requiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * a_internalCache picks the cache directory when true and the files directory when false. An
     * existing file with the same name is overwritten. Errors are logged, not thrown, and the
     * input stream is left open for the caller.
     */
    public static void writeStreamToFile(Context a_context, BufferedInputStream a_input, boolean a_internalCache, String a_filename) {
        File cacheDir;

        if(a_internalCache) {
            cacheDir = a_context.getCacheDir();
        }
        else {
            cacheDir = a_context.getFilesDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        String path = cacheDir.toString();
        byte[] data = new byte[1024];
        int count;
        BufferedOutputStream output = null;

        try {
            // If the file cannot be opened, output stays null and the loop below exits at once
            // without writing anything.
            output = new BufferedOutputStream(new FileOutputStream(path + "/" + a_filename));
        } catch (FileNotFoundException ex) {
            Logger.logWarning("FileNotFoundException: " + ex.getMessage());
        }

        try {
            while (true) {
                try {
                    if (output == null) {
                        break;
                    }

                    // Reads up to 1024 bytes at a time, and -1 marks the end of the stream.
                    count = a_input.read(data);

                    if (count != -1) {
                        output.write(data, 0, count);
                    } else {
                        break;
                    }
                } catch (Exception ex) {
                    Logger.logWarning("IOException: " + ex.getMessage());

                    break;
                }
            }
        } finally {
            // Flush and close run in finally, so buffered bytes reach the file even when the loop
            // stopped on an error.
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException ex) {
                    Logger.logWarning("IOException: " + ex.getMessage());
                }
            }
        }
    }

    public static CharSequence htmlToPlainText(String a_html) {
        // Null or empty input comes back unchanged, so this can return null.
        if (isNullOrEmpty(a_html)) {
            return a_html;
        }

        // Compact mode exists from API 24, and older versions use the one-argument form. The text
        // then becomes a single line: newlines, non-breaking spaces and object-replacement
        // characters (inserted for images) turn into spaces, and the ends are trimmed.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(a_html, Html.FROM_HTML_MODE_COMPACT).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
        } else {
            return Html.fromHtml(a_html).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
        }
    }


    /**
     * Unlike htmlToPlainText, this keeps newlines and special characters and does not check for
     * null or empty input.
     */
    public static String htmlToStringRaw(String a_html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(a_html, Html.FROM_HTML_MODE_COMPACT).toString();
        } else {
            return Html.fromHtml(a_html).toString();
        }
    }


    public static boolean isSamsungLollipop() {
        // Covers API levels 21 and 22, both included.
        return isSamsungBetween(21, 22);
    }


    public static boolean isSamsungBetween(int a_from, int a_to) {
        // Compares the manufacturer name without regard to case. Both SDK bounds are inclusive.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
               isSdkInRange(a_from, a_to);
    }


    public static String getAppVersion(Context a_context) {
        PackageManager packageManager = a_context.getPackageManager();
        PackageInfo packageInfo;

        try
        {
            // Flags 0 asks for basic package info only. Any failure returns an empty string.
            packageInfo = packageManager.getPackageInfo(a_context.getPackageName(), 0);
        }
        catch(Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());

            return "";
        }

        String version = packageInfo.versionName;

        Logger.logDebug("Version: " + version);

        return version;
    }


    private static boolean isSdkInRange(int a_from, int a_to) {
        return Build.VERSION.SDK_INT >= a_from &&
               Build.VERSION.SDK_INT <= a_to;
    }


    public static Bitmap drawableToBitmap(Context a_context, int a_drawableId) {

        Drawable drawable = ContextCompat.getDrawable(a_context, a_drawableId);

        if(drawable == null)
        {
            return null;
        }

        // Below API 21 the drawable is wrapped and mutated, so it gets its own state apart from
        // other drawables loaded from the same resource.
        if (Build.VERSION.SDK_INT < 21)
        {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        // The drawable must have a positive intrinsic width and height, because createBitmap
        // rejects zero or negative sizes.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // The bounds match the canvas, so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    public static Drawable getCompatDrawable(Context a_context, int a_drawableId) {
        Drawable result = ContextCompat.getDrawable(a_context, a_drawableId);

        if(Build.VERSION.SDK_INT < 21)
        {
            if(result != null) {
                result = DrawableCompat.wrap(result).mutate();
            }
        }

        return result;
    }


    public static int getNotificationIcon(int a_type, int a_fwType) {
        // Only codes 0, 1 and 8 have their own icons. Every other code gets the info icon.
        switch(a_type)
        {
            case 0:
                return R.drawable.notification_store_dark_inv;
            case 1:
                return R.drawable.notification_warning_dark_inv;
            case 8:
                return R.drawable.notification_personal_dark_inv;
            default:
                return R.drawable.notification_info_dark_inv;
        }
    }

    
    public static String activityTypeName(int a_type) {
        // Uses the DetectedActivity codes from Play Services location. Any code outside these
        // eight gives "Not recognized".
        switch (a_type) {
            case DetectedActivity.IN_VEHICLE:
                return "IN VEHICLE";
            case DetectedActivity.ON_BICYCLE:
                return "ON BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON FOOT";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.UNKNOWN:
                return "UNKNOWN";
            default:
                return "Not recognized";
        }
    }

    public static String nullToEmpty(String a_text) {
        // Null becomes an empty string, and every other string, empty included, passes through as
        // is.
        if(a_text == null) {
            return "";
        }

        return a_text;
    }

}
