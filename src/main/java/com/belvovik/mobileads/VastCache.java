package com.belvovik.mobileads;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Per-zone cache of VAST responses: the body is kept in "<temp dir>/<zoneId>vst", where
 * VastLoadTask reads it, and an index in preferences records which zones hold one.
 */
public final class VastCache {

    private static final String PREFS = "belvovik_vast_cache";

    static boolean contains(String zoneId, Context context) {
        return prefs(context).contains(zoneId);
    }

    /**
     * A body that can't be written leaves no entry, so the next load asks the server again.
     */
    static void put(String zoneId, VastModel model, String body, Context context) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(zoneId, context)), "UTF-8")) {
            writer.write(body);
        } catch (IOException e) {
            remove(zoneId, context);
            return;
        }
        prefs(context).edit().putLong(zoneId, System.currentTimeMillis()).commit();
    }

    static void remove(String zoneId, Context context) {
        prefs(context).edit().remove(zoneId).commit();
        file(zoneId, context).delete();
    }

    private static File file(String zoneId, Context context) {
        return new File(FileUtils.getTempDir(context), zoneId + "vst");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
