// Stand-in for the camera EXIF helper; hands on to android.media.ExifInterface.
package com.android.camera.exif;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExifInterface {
    private final Map<String, String> tags = new LinkedHashMap<>();
    private double[] gps;

    /** Sets default tag values (android.media.ExifInterface tag names) that are not set yet. */
    public void addDefaultTags(Map<String, String> defaults) {
        if (defaults != null) {
            for (Map.Entry<String, String> e : defaults.entrySet()) {
                tags.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    public void addGpsTags(double latitude, double longitude) {
        gps = new double[]{latitude, longitude};
    }

    /** Reads the tags of an image file; they replace the tags held. */
    public void readExif(String path) throws IOException {
        android.media.ExifInterface in = new android.media.ExifInterface(path);
        for (java.lang.reflect.Field field : android.media.ExifInterface.class.getFields()) {
            if (field.getName().startsWith("TAG_") && field.getType() == String.class) {
                try {
                    String name = (String) field.get(null);
                    String value = in.getAttribute(name);
                    if (value != null) {
                        tags.put(name, value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
        }
        float[] latLong = new float[2];
        if (in.getLatLong(latLong)) {
            gps = new double[]{latLong[0], latLong[1]};
        }
    }

    /** Writes the held tags into a JPEG file. */
    public void writeExif(String path) throws IOException {
        android.media.ExifInterface out = new android.media.ExifInterface(path);
        for (Map.Entry<String, String> e : tags.entrySet()) {
            out.setAttribute(e.getKey(), e.getValue());
        }
        if (gps != null) {
            out.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, toRational(gps[0]));
            out.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, gps[0] >= 0 ? "N" : "S");
            out.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, toRational(gps[1]));
            out.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, gps[1] >= 0 ? "E" : "W");
        }
        out.saveAttributes();
    }

    /** Degrees as EXIF "d/1,m/1,s/1000". */
    private static String toRational(double value) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        double minutesFull = (abs - degrees) * 60;
        int minutes = (int) minutesFull;
        long seconds = Math.round((minutesFull - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}
