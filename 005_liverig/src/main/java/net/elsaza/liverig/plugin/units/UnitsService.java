/*
 * A proxied JAX-RS resource whose endpoints all need no authority. It exposes
 * UnitConverterWithFixup to clients by listing known units and curve types, validating unit
 * triples, finding units convertible to a given unit, and converting values. units() rebuilds the
 * UnitData list on each call. Both derived-unit endpoints call it once per request and then filter
 * the list with canConvert.
 */
package net.elsaza.liverig.plugin.units;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.assets.WebService;
import net.elsaza.liverig.units.UnitConverterWithFixup;

import org.jetbrains.annotations.Nullable;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class UnitsService {

    /**
     * Returned as is by curveTypes(); it currently holds the single entry "text".
     */
    private final static String[] curveTypes = {
            "text",
    };

    /**
     * Keeps each known unit symbol uom for which canConvert(uom, unit) holds, in the order the
     * known-unit table iterates.
     */
    private static List<String> getDerivedUnitsFrom(List<UnitData> allUnits, String unit) {
        return allUnits.stream()
                .map(UnitData::getUnitOfMeasure)
                .filter(uom -> UnitConverterWithFixup.canConvert(uom, unit))
                .collect(Collectors.toList());
    }

    @GET
    @NeedsNoAuthority
    public List<UnitData> units() {
        return UnitConverterWithFixup.knownUnits().entrySet().stream()
                .map(entry -> new UnitData(entry.getKey(), entry.getValue().name(), entry.getValue().quantityTypes()))
                .collect(Collectors.toList());
    }

    @GET
    @NeedsNoAuthority
    @Path("types")
    public String[] curveTypes() {
        return curveTypes;
    }

    @POST
    @NeedsNoAuthority
    @Path("validate")
    public List<List<String>> validateUnits(@Nullable List<List<String>> units) {
        // A missing body yields an empty list instead of an error.
        if (units == null) return Collections.emptyList();

        List<List<String>> invalidUnits = new ArrayList<>();

        for (List<String> entries : units) {
            // A single malformed entry fails the whole request, even after earlier entries passed.
            // The first element, the mnemonic, is never read.
            if (entries.size() != 3) {
                throw new WebService.BadRequest("Entries are expected to be a triple [mnemonic, sourceUnit, targetUnit]");
            }

            String from = entries.get(1);
            String to = entries.get(2);

            if (from == null || to == null) {
                throw new WebService.BadRequest("Triples can't have null values");
            }

            // Identical units count as valid without asking the converter, so ["DEPT","m","m"]
            // passes. Failing triples are returned exactly as sent.
            if (!from.equals(to) && !UnitConverterWithFixup.canConvert(from, to)) {
                invalidUnits.add(entries);
            }
        }

        return invalidUnits;
    }

    @GET
    @NeedsNoAuthority
    @Path("getDerivedUnitsFrom")
    public List<String> getDerivedUnitsFrom(@QueryParam("unit") String unit) {
        // Builds the full unit list for this one lookup.
        List<UnitData> allUnits = units();

        return getDerivedUnitsFrom(allUnits, unit);
    }

    @POST
    @NeedsNoAuthority
    @Path("getDerivedUnitsFromList")
    public Map<String, List<String>> getDerivedUnitsFromList(@Nullable List<String> units) {
        if (units == null) return Collections.emptyMap();

        List<UnitData> allUnits = units();
        // Duplicate input units collapse into one key holding the same result.
        Map<String, List<String>> derivedUnits = new HashMap<>();

        for (String unit : units) {
            derivedUnits.put(unit, getDerivedUnitsFrom(allUnits, unit));
        }

        return derivedUnits;
    }

    @POST
    @NeedsNoAuthority
    @Path("convert")
    public UnitValue convert(UnitValue unitValue) {
        // The converter's result is written into the request object, which is returned instead of
        // a new one.
        Double value = UnitConverterWithFixup.convert(unitValue.getSourceValue(), unitValue.getSourceUnit(), unitValue.getTargetUnit());
        unitValue.setTargetValue(value);
        return unitValue;
    }
}
