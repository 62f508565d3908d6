/*
 * Defines the single-trajectory read and the Parser it shares with the list query. The Parser
 * takes flattened (object, data) events, builds the TrajectoryHeader from the first trajectory
 * event, and appends one TrajectoryStation per event only when the caller has set a station list
 * first. The implementations create that list before parsing whenever station data was requested.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.LogDepthIndex;
import net.elsaza.liverig.talvitro.objects.TrajectoryData;
import net.elsaza.liverig.talvitro.objects.TrajectoryHeader;
import net.elsaza.liverig.talvitro.objects.TrajectoryStation;

public interface TrajectoryQuery extends RawDataQuery {
    @Override
    TrajectoryData parse(TALVITROResult talvitroResult) throws ParseException;

    class Parser extends Query.AbstractParser {
        private final TrajectoryData result;

        public Parser(TrajectoryData result) {
            this.result = result;
        }

        /**
         * Copies the identity and name fields, then builds a LogDepthIndex from mdMn as the start
         * and mdMx as the end. Each is read for value, uom and datum, and getMapOrValue is called
         * again for each field.
         */
        static TrajectoryHeader getHeader(Map<String, Object> object) {
            TrajectoryHeader header = new TrajectoryHeader();
            header.setUidWell(getString(object, "uidWell"));
            header.setUidWellbore(getString(object, "uidWellbore"));
            header.setUid(getString(object, "uid"));
            header.setNameWell(getString(object, "nameWell"));
            header.setNameWellbore(getString(object, "nameWellbore"));
            header.setName(getString(object, "name"));
            LogDepthIndex depth = new LogDepthIndex();
            depth.setStartIndex(getDouble(getMapOrValue(object, "mdMn"), "value"));
            depth.setStartIndexUom(getString(getMapOrValue(object, "mdMn"), "uom"));
            depth.setStartIndexDatum(getString(getMapOrValue(object, "mdMn"), "datum"));
            depth.setEndIndex(getDouble(getMapOrValue(object, "mdMx"), "value"));
            depth.setEndIndexUom(getString(getMapOrValue(object, "mdMx"), "uom"));
            depth.setEndIndexDatum(getString(getMapOrValue(object, "mdMx"), "datum"));
            header.setDepth(depth);
            return header;
        }

        /**
         * Each event carries the object-level fields in object and the per-row fields in data.
         */
        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            if (!"trajectory".equals(object.get("object"))) {
                return;
            }

            // The first trajectory event fixes the header. Later events are used only if their
            // uidWell, uidWellbore and uid all equal that header's, so stations from a second
            // trajectory in the same reply are dropped.
            TrajectoryHeader header = result.getHeader();
            if (header == null) {
                header = getHeader(object);
                result.setHeader(header);
            } else {
                if (!Objects.equals(header.getUidWell(), getString(object, "uidWell"))) {
                    return;
                }
                if (!Objects.equals(header.getUidWellbore(), getString(object, "uidWellbore"))) {
                    return;
                }
                if (!Objects.equals(header.getUid(), getString(object, "uid"))) {
                    return;
                }
            }

            // A null list marks a header-only read. In that case station rows are ignored, and no
            // empty list is created.
            List<TrajectoryStation> trajectoryStations = result.getData();
            if (trajectoryStations != null) {
                TrajectoryStation trajectoryStation = new TrajectoryStation();
                trajectoryStation.setUid(getString(data, "uid"));
                // The md value, unit and datum come from the data map. This mirrors how the header
                // reads mdMn and mdMx.
                trajectoryStation.setMd(getDouble(getMapOrValue(data, "md"), "value"));
                trajectoryStation.setMdUom(getString(getMapOrValue(data, "md"), "uom"));
                trajectoryStation.setMdDatum(getString(getMapOrValue(data, "md"), "datum"));
                trajectoryStations.add(trajectoryStation);
            }
        }
    }
}
