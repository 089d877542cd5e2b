package com.velnelin.proguard;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The GDT placement id of each tid, from the app's string array "gdt_banner_ids" of
 * "tid:placementId" items.
 */
public class AdConfig {
    private static AdConfig instance;
    public final Map<Integer, String> bannerIds = new HashMap<>();

    private AdConfig(Context context) {
        int id = context.getResources().getIdentifier("gdt_banner_ids", "array", context.getPackageName());
        if (id == 0) {
            return;
        }
        for (String item : context.getResources().getStringArray(id)) {
            String[] parts = item.split(":");
            bannerIds.put(Integer.valueOf(parts[0].trim()), parts[1].trim());
        }
    }

    public static synchronized AdConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfig(context);
        }
        return instance;
    }
}
