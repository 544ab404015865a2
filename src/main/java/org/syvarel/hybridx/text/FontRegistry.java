package org.syvarel.hybridx.text;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The fonts HybridX loaded from the manifest's load-fonts, by their meta-data name.
 */
public class FontRegistry {
    private static final FontRegistry instance = new FontRegistry();

    private final Map<String, Typeface> fonts = new HashMap<>();

    private FontRegistry() {
    }

    public static FontRegistry getInstance() {
        return instance;
    }

    public synchronized void registerFont(String name, Typeface typeface) {
        fonts.put(name, typeface);
    }

    /**
     * @return the font registered under name, or null
     */
    public synchronized Typeface getTypeface(String name) {
        return fonts.get(name);
    }
}
