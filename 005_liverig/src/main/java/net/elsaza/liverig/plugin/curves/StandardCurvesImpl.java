/*
 * Keeps the standard curve definitions in a settings node named "curves" through one
 * CurvesSettings instance, which is given curveFromEntryValue to turn each stored entry into a
 * Curve. Curves are replaced either from a map passed to saveToSettings or from a UTF-8 JSON
 * stream, and both paths write through the same CurvesSettings object.
 */
package net.elsaza.liverig.plugin.curves;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.elsaza.live.EntityContext;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.settings.CurvesSettings;

public class StandardCurvesImpl implements StandardCurves {
    private static final String SETTINGS_NODE_ID = "curves";
    private final CurvesSettings<Curve> curvesSettings;

    public StandardCurvesImpl(SettingsRoot settingsRoot, EntityContext context) {
        curvesSettings = new CurvesSettings<>(
                settingsRoot, context, SETTINGS_NODE_ID, this::curveFromEntryValue);
    }

    @Override
    public CurvesSettings<Curve> curvesSettings() {
        return curvesSettings;
    }

    /**
     * Synchronized on this instance, so two saves run one after the other; the input map is
     * returned as received.
     */
    @Override
    public synchronized Map<?, ?> saveToSettings(Map<?, ?> input)
    {
        curvesSettings.saveToSettings(input);
        return input;
    }

    void loadFromStream(InputStream inputStream) throws IOException
    {
        try (Reader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8)))
        {
            // Gson parses the top-level JSON object into an untyped Map whose nested objects are
            // maps too, which is why curveFromEntryValue accepts Map values as well as Curve
            // objects.
            curvesSettings.loadFromMap(new Gson().fromJson(reader, Map.class));
        }
    }

    /**
     * A Curve passes through as is and a Map is parsed with Curve.loadFromMap; any other value,
     * including null, yields null.
     */
    private Curve curveFromEntryValue(Object obj) {
        Curve curve = null;
        if (obj instanceof Curve)
            curve = (Curve)obj;
        else if (obj instanceof Map)
        {
            Map<?, ?> valueMap = (Map)obj;
            curve = Curve.loadFromMap(valueMap);
        }
        return curve;
    }
}
