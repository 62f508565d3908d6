/*
 * Defines capability queries, whose parse step returns CapServer entries, and the shared parser
 * that builds them. The version-specific classes hand this Parser a list to fill and the ApiVers
 * to stamp on each entry. The base parser calls event() for each object found in the reply, and
 * only capServer objects are kept. For each one, the function list is turned into a map from
 * function name to the data-object types it supports.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.CapServer;

public interface CapabilityQuery extends Query {

    @Override
    List<CapServer> parse(TALVITROResult result) throws ParseException;

    /**
     * Appends to the caller's list rather than returning one, so the caller must pass a mutable
     * list.
     */
    class Parser extends Query.AbstractParser {

        private final List<CapServer> result;
        private final ApiVers version;

        public Parser(List<CapServer> result, ApiVers version) {
            this.result = result;
            this.version = version;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // Objects of any other kind are ignored, so a reply with no capServer yields an empty
            // list.
            if (!"capServer".equals(object.get("object")))
                return;

            CapServer entry = new CapServer(version);
            entry.setName(getString(object, "name"));
            entry.setVersion(getString(object, "version"));
            entry.setVendor(getString(object, "vendor"));

            // Missing functions give an empty list, and the entry then gets an empty map.
            List<?> listOfFunctions = getListOrEmpty(object, "functions");

            Map<String, List<String>> map = new HashMap<>();

            listOfFunctions.stream().
                    filter(o -> o instanceof Map).
                    map(o -> (Map) o).
                    forEach(o -> {
                        // Every "WMLS_" occurrence is removed, so "WMLS_GetFromStore" becomes
                        // "GetFromStore". A missing or empty name becomes "" and the function is
                        // skipped.
                        String name = Strings.nullToEmpty(getString(o, "name")).replace("WMLS_", "");
                        if (Strings.isNullOrEmpty(name))
                            return;

                        // A dataObject may arrive as a plain string or as a map holding "value".
                        // Any other shape, or a null value, is dropped.
                        List<String> dataObjects =
                                getListOrEmpty(o, "dataObjects").stream()
                                    .map(s -> s instanceof String ? (String)s :
                                            s instanceof Map ? getString((Map) s, "value") : null)
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toList());
                        // If two functions reduce to the same name, the later one replaces the
                        // earlier one's list.
                        map.put(name, dataObjects);
                    });

            entry.setFunctions(map);

            result.add(entry);
        }

    }

}
