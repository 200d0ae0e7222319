/*
 * Stores strings as files in the app's cache directory, one file per URL-encoded key, written with
 * writeUTF and read back with readUTF. get deletes and misses on entries older than expiryDays,
 * judged by file modification time. Any exception is printed and swallowed, so a failed put is
 * silent and a failed get returns null.
 */
package com.telvatro.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class StringDiskCache {

    private final Context context;
    private final int expiryDays;

    public StringDiskCache(Context context, int expiryDays) {
        this.context = context;
        this.expiryDays = expiryDays;
    }

    public void put(String key, String value) {
        try {
            // Encoding turns characters such as "/" into escapes, so each key names one file
            // directly in the cache directory.
            key = URLEncoder.encode(key, "UTF-8");
            File file = new File(context.getCacheDir() + "/" + key + ".srl");
            try (ObjectOutput output = new ObjectOutputStream(new FileOutputStream(file))) {
                // writeUTF throws for values over 65535 encoded bytes.
                output.writeUTF(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String get(String key) {
        try {

            key = URLEncoder.encode(key, "UTF-8");
            File file = new File(context.getCacheDir() + "/" + key + ".srl");

            if (file.exists()) {
                Log.d("x",key+":found!");
                // Rewriting an entry with put resets this age.
                long diff = (new Date()).getTime() - (new Date(file.lastModified())).getTime();
                // Entry age in hours against the expiry period in hours
                if (TimeUnit.MILLISECONDS.toSeconds(diff) / 60 / 60 > expiryDays * 24) {
                    file.delete();
                }else{
                    String  text;
                    try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
                        text = input.readUTF();
                    }
                    // Blank values read back as null, like a miss.
                    return text.trim().length() == 0 ? null : text;

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
