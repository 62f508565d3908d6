package net.elsaza.liverig.plugin.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.elsaza.live.host.HostMain;
import net.elsaza.liverig.plugin.curves.CurvesWebServicesTest;

import org.junit.jupiter.api.Test;

/**
 * The /units web service of the curves module, over HTTP on loopback.
 */
public class UnitsServiceTest {
    private static final Gson GSON = new Gson();

    private static <T> T json(HttpResponse<String> response, Class<T> cls) {
        assertEquals(200, response.statusCode(), response.body());
        return GSON.fromJson(response.body(), cls);
    }

    @Test
    void unitsAreListedConvertedAndValidated() throws Exception {
        Path extensions = Files.createTempDirectory("units-extensions");
        try (HostMain host = HostMain.start(Collections.singletonList(CurvesWebServicesTest.Plugin.class.getName()),
                extensions, 0, "admin", "secret")) {
            List<?> units = json(CurvesWebServicesTest.call(host, "GET", "units/", null), List.class);
            assertTrue(units.contains(ImmutableMap.of("unitOfMeasure", "ft", "name", "foot",
                    "quantityTypes", ImmutableList.of("length"))), units::toString);

            Map<?, ?> converted = json(CurvesWebServicesTest.call(host, "POST", "units/convert",
                    ImmutableMap.of("sourceUnit", "ft", "targetUnit", "m", "sourceValue", 1000)), Map.class);
            assertEquals(304.8, (Double) converted.get("targetValue"), 1e-9);
            Map<?, ?> fixedUp = json(CurvesWebServicesTest.call(host, "POST", "units/convert",
                    ImmutableMap.of("sourceUnit", "ppg", "targetUnit", "g/cm3", "sourceValue", 10)), Map.class);
            assertEquals(1.19826, (Double) fixedUp.get("targetValue"), 1e-5);

            List<?> invalid = json(CurvesWebServicesTest.call(host, "POST", "units/validate", ImmutableList.of(
                    ImmutableList.of("DEPTH", "ft", "m"),
                    ImmutableList.of("DEPTH", "ft", "psi"),
                    ImmutableList.of("UNKNOWN", "furlong", "furlong"))), List.class);
            assertEquals(ImmutableList.of(ImmutableList.of("DEPTH", "ft", "psi")), invalid);
            assertEquals(400, CurvesWebServicesTest.call(host, "POST", "units/validate",
                    ImmutableList.of(ImmutableList.of("ft", "m"))).statusCode());

            List<?> derived = json(CurvesWebServicesTest.call(host, "GET", "units/getDerivedUnitsFrom?unit=psi", null), List.class);
            assertTrue(derived.containsAll(ImmutableList.of("psi", "kPa", "bar", "PSI")), derived::toString);
            assertFalse(derived.contains("m"));
            Map<?, ?> fromList = json(CurvesWebServicesTest.call(host, "POST", "units/getDerivedUnitsFromList",
                    ImmutableList.of("degC")), Map.class);
            assertTrue(((List<?>) fromList.get("degC")).containsAll(ImmutableList.of("degF", "K")), fromList::toString);
        } finally {
            Files.delete(extensions);
        }
    }
}
