package com.talvefen.liferpgmissions;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Small static helpers shared by the screens, widgets and adapters.
 */
public class Utils {

    /**
     * Opens the url in whatever app handles it, usually the browser.
     */
    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Focuses the field and shows the keyboard as soon as the dialog appears.
     */
    public static void showSoftKeyboard(Dialog dialog, TextView editText) {
        editText.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Resolves a colour attribute from the given theme style, e.g. R.style.AppTheme.
     */
    public static int getColorFromAttributes(Context context, int style, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(style, new int[]{attr});
        int color = typedArray.getColor(0, Color.TRANSPARENT);
        typedArray.recycle();
        return color;
    }

    /**
     * Fades from the recent colour to the long-ago colour over maxDays whole days since time; at
     * maxDays or more the long-ago colour is used as is.
     */
    public static int interpolateColorForDaysAgo(long time, int maxDays, ArgbEvaluator argbEvaluator,
                                                 int recentColor, int longAgoColor) {
        long daysAgo = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - time);
        if (daysAgo >= maxDays) return longAgoColor;
        return (int) argbEvaluator.evaluate(daysAgo / (float) maxDays, recentColor, longAgoColor);
    }

    /**
     * Black text on light backgrounds, white text on dark ones.
     */
    public static int getTextColorForBackgroundLuminance(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Degrees, minutes and seconds, e.g. 48°51'24"N 2°21'3"E.
     */
    public static String convertLatLngToDMS(double latitude, double longitude) {
        return toDMS(latitude, latitude >= 0 ? 'N' : 'S') + " " + toDMS(longitude, longitude >= 0 ? 'E' : 'W');
    }

    public static String converLatLngToDms(LatLng latLng) {
        return convertLatLngToDMS(latLng.latitude, latLng.longitude);
    }

    private static String toDMS(double coordinate, char hemisphere) {
        long totalSeconds = Math.round(Math.abs(coordinate) * 3600);
        return String.format(Locale.US, "%d°%d'%d\"%c", totalSeconds / 3600, (totalSeconds / 60) % 60,
                totalSeconds % 60, hemisphere);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void setNavigationBarColor(Activity activity) {
        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    /**
     * Whether a due time lies on a day before today; 0 stands for no due time and is not.
     */
    public static boolean isBeforeToday(long time) {
        return time > 0 && new LocalDate(time).isBefore(new LocalDate());
    }

    public static boolean isYesterday(DateTime dateTime) {
        return dateTime.toLocalDate().equals(new LocalDate().minusDays(1));
    }

    public static boolean isTomorrow(DateTime dateTime) {
        return dateTime.toLocalDate().equals(new LocalDate().plusDays(1));
    }

    public static boolean isToday(long time) {
        return new LocalDate(time).equals(new LocalDate());
    }

    /**
     * Whether the point (x, y), in the coordinates of the view's parent, falls on the view as it is
     * drawn, translation included.
     */
    public static boolean hitTest(View view, int x, int y) {
        final int tx = (int) (ViewCompat.getTranslationX(view) + 0.5f);
        final int ty = (int) (ViewCompat.getTranslationY(view) + 0.5f);
        final int left = view.getLeft() + tx;
        final int right = view.getRight() + tx;
        final int top = view.getTop() + ty;
        final int bottom = view.getBottom() + ty;
        return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
    }

    /**
     * The sections the sections-access widgets open. The section id is the section's position in
     * MainActivity's navigation spinner.
     */
    public static ArrayList<WidgetSection> getWidgetSections(Context context) {
        ArrayList<WidgetSection> sections = new ArrayList<>();
        sections.add(new WidgetSection(context, R.string.widget_section_missions, "Checklist", 0));
        sections.add(new WidgetSection(context, R.string.widget_section_skills, "Star", 1));
        sections.add(new WidgetSection(context, R.string.widget_section_rewards, "Gift", 2));
        sections.add(new WidgetSection(context, R.string.widget_section_inventory, "Package", 3));
        sections.add(new WidgetSection(context, R.string.widget_section_map, "World", 4));
        sections.add(new WidgetSection(context, R.string.widget_section_shop, "Shopping Bag", 5));
        sections.add(new WidgetSection(context, R.string.widget_section_profile, "Account", 6));
        return sections;
    }

    /**
     * A file path for a picked Uri: the file itself for file: and media Uris, else a copy of the
     * content in the app's files folder under its display name.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String name = "picked";
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataIndex >= 0 && cursor.getString(dataIndex) != null) return cursor.getString(dataIndex);
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0 && cursor.getString(nameIndex) != null) name = cursor.getString(nameIndex);
                }
            } finally {
                cursor.close();
            }
        }
        File file = new File(context.getFilesDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }
}
