/*
 * Declares the single mud log query, whose parse yields a MudLogData, and the event parser that
 * fills it. The header comes from the first mudLog event. A later event whose well, wellbore or
 * object uid differs from that header is dropped. Each accepted event adds one GeologyInterval,
 * but only when the caller put a list into the result before parsing. A null list means a
 * header-only request.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.GeologyInterval;
import net.elsaza.liverig.talvitro.objects.LogDepthIndex;
import net.elsaza.liverig.talvitro.objects.MudLogData;
import net.elsaza.liverig.talvitro.objects.MudLogHeader;

public interface MudLogQuery extends RawDataQuery {
    @Override
    MudLogData parse(TALVITROResult result) throws ParseException;

    class Parser extends AbstractParser {
        private final MudLogData result;

        public Parser(MudLogData result) {
            this.result = result;
        }

        /**
         * startMd and endMd may arrive either as a map with value, uom and datum or as a bare
         * value. getMapOrValue wraps a bare value under "value". For example, startMd = "1200.5"
         * gives a start index of 1200.5, with a null unit and a null datum.
         */
        static MudLogHeader getHeader(Map<String, Object> object) {
            MudLogHeader header = new MudLogHeader();
            header.setUidWell(getString(object, "uidWell"));
            header.setUidWellbore(getString(object, "uidWellbore"));
            header.setUid(getString(object, "uid"));
            header.setNameWell(getString(object, "nameWell"));
            header.setNameWellbore(getString(object, "nameWellbore"));
            header.setName(getString(object, "name"));
            LogDepthIndex depth = new LogDepthIndex();
            depth.setStartIndex(getDouble(getMapOrValue(object, "startMd"), "value"));
            depth.setStartIndexUom(getString(getMapOrValue(object, "startMd"), "uom"));
            depth.setStartIndexDatum(getString(getMapOrValue(object, "startMd"), "datum"));
            depth.setEndIndex(getDouble(getMapOrValue(object, "endMd"), "value"));
            depth.setEndIndexUom(getString(getMapOrValue(object, "endMd"), "uom"));
            depth.setEndIndexDatum(getString(getMapOrValue(object, "endMd"), "datum"));
            header.setDepth(depth);
            return header;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            if (!"mudLog".equals(object.get("object"))) return;
            MudLogHeader header = result.getHeader();
            if (header == null) {
                header = getHeader(object);
                result.setHeader(header);
            } else {
                if (!Objects.equals(header.getUidWell(), getString(object, "uidWell"))) return;
                if (!Objects.equals(header.getUidWellbore(), getString(object, "uidWellbore"))) return;
                if (!Objects.equals(header.getUid(), getString(object, "uid"))) return;
            }
            List<GeologyInterval> geologyIntervals = result.getData();
            // Interval fields are read from the full event map, not from the object map. The first
            // event also adds an interval. An event with no interval fields still adds an interval
            // whose fields are all null.
            if (geologyIntervals != null) {
                GeologyInterval geologyInterval = new GeologyInterval();
                geologyInterval.setUid(getString(data, "uid"));
                geologyInterval.setMdTop(getDouble(getMapOrValue(data, "mdTop"), "value"));
                geologyInterval.setMdTopUom(getString(getMapOrValue(data, "mdTop"), "uom"));
                geologyInterval.setMdTopDatum(getString(getMapOrValue(data, "mdTop"), "datum"));
                geologyInterval.setMdBottom(getDouble(getMapOrValue(data, "mdBottom"), "value"));
                geologyInterval.setMdBottomUom(getString(getMapOrValue(data, "mdBottom"), "uom"));
                geologyInterval.setMdBottomDatum(getString(getMapOrValue(data, "mdBottom"), "datum"));
                geologyIntervals.add(geologyInterval);
            }
        }
    }
}
