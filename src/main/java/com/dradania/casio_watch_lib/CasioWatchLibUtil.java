package com.dradania.casio_watch_lib;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Conversions shared by the managers: maps to and from the JSON text kept in CWLDB, calendars to
 * the date text the Dart side parses with DateTime.parse, and sound ids to playable URIs.
 */
public class CasioWatchLibUtil {

    private CasioWatchLibUtil() {
    }

    /**
     * Nested maps, lists and arrays become JSON objects and arrays. Null gives null.
     */
    public static String mapToJsonString(Map map) {
        if (map == null) {
            return null;
        }
        return new JSONObject(map).toString();
    }

    /**
     * Inverse of mapToJsonString, with nested objects as HashMap and arrays as ArrayList so the
     * result can go over the channel. Null, empty or broken text gives null.
     */
    public static HashMap jsonStringToMap(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            Log.w(Log.Tag.OTHER, "jsonStringToMap " + e);
            return null;
        }
    }

    private static HashMap toMap(JSONObject object) throws JSONException {
        HashMap map = new HashMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value;
    }

    /**
     * The instant in UTC, as "yyyy-MM-dd HH:mm:ss.SSSZ" with a literal Z, e.g.
     * "2024-03-01 05:30:00.000Z". Null gives null.
     */
    public static String getStringForInvoke(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    /**
     * The wall-clock time in the calendar's own time zone, without a zone, e.g.
     * "2024-03-01 14:30:00.000"; Dart reads it as local time. Null gives null.
     */
    public static String getStringForInvokeInLocal(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * ISO-8601 with the calendar's offset, e.g. "2024-03-01T14:30:00.000+09:00". Null gives null.
     */
    public static String getIso8601StringForInvoke(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Inverse of getIso8601StringForInvoke. Text with an offset or Z keeps that offset; text
     * without one, as Dart writes a local DateTime, is read in the device's time zone. Null or
     * text that will not parse gives null.
     */
    public static Calendar getCalendarFromIso8601String(String text) {
        if (text == null) {
            return null;
        }
        String iso = text.trim().replace(' ', 'T');
        try {
            ZonedDateTime dateTime;
            try {
                dateTime = OffsetDateTime.parse(iso).toZonedDateTime();
            } catch (DateTimeParseException e) {
                dateTime = LocalDateTime.parse(iso).atZone(TimeZone.getDefault().toZoneId());
            }
            return GregorianCalendar.from(dateTime);
        } catch (DateTimeParseException e) {
            Log.w(Log.Tag.OTHER, "getCalendarFromIso8601String " + e);
            return null;
        }
    }

    /**
     * Turns the sound the Dart side picked into the form the sound players take: a URI stays as it
     * is, a MediaStore audio id becomes its content URI, an existing file path becomes a file URI,
     * and any other name is a preset name and stays as it is. Null, or a path to no file, gives
     * null.
     */
    public static String convertUri(Context context, String sound) {
        if (sound == null || sound.isEmpty()) {
            return null;
        }
        if (CasioLibUtil.isUri(sound)) {
            return sound;
        }
        if (sound.matches("[0-9]+")) {
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(sound)).toString();
        }
        if (sound.startsWith("/")) {
            File file = new File(sound);
            return file.isFile() ? Uri.fromFile(file).toString() : null;
        }
        return sound;
    }
}
