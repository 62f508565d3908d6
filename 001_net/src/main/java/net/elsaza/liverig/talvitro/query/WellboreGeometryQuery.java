/*
 * Turns a wellbore-geometry response into WellboreGeometryData. The first wbGeometry object sets
 * the header. Later events are accepted only when their well, wellbore and geometry uids match it,
 * and each accepted event adds one section when the result holds a section list. Every depth comes
 * from a nested map and is split into value, datum and unit. getHeader is static and is also used
 * by the list parser.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.MeasureValue;
import net.elsaza.liverig.talvitro.objects.WellVerticalDepth;
import net.elsaza.liverig.talvitro.objects.WellboreGeometryData;
import net.elsaza.liverig.talvitro.objects.WellboreGeometryHeader;
import net.elsaza.liverig.talvitro.objects.WellboreGeometrySection;

public interface WellboreGeometryQuery extends RawDataQuery {
    public WellboreGeometryData parse(TALVITROResult talvitroResult) throws ParseException;

    static class Parser extends AbstractParser {
        private final WellboreGeometryData result;

        public Parser(WellboreGeometryData result) {
            this.result = result;
        }

        /**
         * Only mdBottom is read as a depth. Its nested map is fetched once for each part: value
         * goes through getDouble, and datum and uom go through getString.
         */
        static WellboreGeometryHeader getHeader(Map<String, Object> object) {
            WellboreGeometryHeader header = new WellboreGeometryHeader();
            header.setUidWell(getString(object, "uidWell"));
            header.setUidWellbore(getString(object, "uidWellbore"));
            header.setUid(getString(object, "uid"));
            header.setNameWell(getString(object, "nameWell"));
            header.setNameWellbore(getString(object, "nameWellbore"));
            header.setName(getString(object, "name"));
            MeasureValue mdBottom = new MeasureValue();
            mdBottom.setValue(getDouble(getMapOrValue(object, "mdBottom"), "value"));
            mdBottom.setDatum(getString(getMapOrValue(object, "mdBottom"), "datum"));
            mdBottom.setUom(getString(getMapOrValue(object, "mdBottom"), "uom"));
            header.setMdBottom(mdBottom);
            return header;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            if (!"wbGeometry".equals(object.get("object"))) return;

            // After the first header, an event with a different uidWell, uidWellbore or uid is
            // dropped, section included. Two nulls count as equal under Objects.equals.
            WellboreGeometryHeader header = result.getHeader();
            if (header == null) {
                header = getHeader(object);
                result.setHeader(header);
            } else {
                if (!Objects.equals(header.getUidWell(), getString(object, "uidWell")))
                    return;
                if (!Objects.equals(header.getUidWellbore(), getString(object, "uidWellbore")))
                    return;
                if (!Objects.equals(header.getUid(), getString(object, "uid")))
                    return;

            }
            // A null list means sections were not requested, so only the header is kept.
            List<WellboreGeometrySection> wellboreGeometrySections = result.getData();
            if (wellboreGeometrySections != null) {
                WellboreGeometrySection wellboreGeometrySection = new WellboreGeometrySection();
                wellboreGeometrySection.setUid(getString(data, "uid"));
                MeasureValue mdTop = new MeasureValue();
                mdTop.setValue(getDouble(getMapOrValue(data, "mdTop"), "value"));
                mdTop.setDatum(getString(getMapOrValue(data, "mdTop"), "datum"));
                mdTop.setUom(getString(getMapOrValue(data, "mdTop"), "uom"));
                MeasureValue mdBottom = new MeasureValue();
                mdBottom.setValue(getDouble(getMapOrValue(data, "mdBottom"), "value"));
                mdBottom.setDatum(getString(getMapOrValue(data, "mdBottom"), "datum"));
                mdBottom.setUom(getString(getMapOrValue(data, "mdBottom"), "uom"));
                // The true vertical depths are WellVerticalDepth objects and the measured depths
                // are MeasureValue objects, but all four are filled the same way from their nested
                // maps.
                WellVerticalDepth tvdTop = new WellVerticalDepth();
                tvdTop.setValue(getDouble(getMapOrValue(data, "tvdTop"), "value"));
                tvdTop.setDatum(getString(getMapOrValue(data, "tvdTop"), "datum"));
                tvdTop.setUom(getString(getMapOrValue(data, "tvdTop"), "uom"));
                WellVerticalDepth tvdBottom = new WellVerticalDepth();
                tvdBottom.setValue(getDouble(getMapOrValue(data, "tvdBottom"), "value"));
                tvdBottom.setDatum(getString(getMapOrValue(data, "tvdBottom"), "datum"));
                tvdBottom.setUom(getString(getMapOrValue(data, "tvdBottom"), "uom"));
                wellboreGeometrySection.setMdTop(mdTop);
                wellboreGeometrySection.setMdBottom(mdBottom);
                wellboreGeometrySection.setTvdTop(tvdTop);
                wellboreGeometrySection.setTvdBottom(tvdBottom);
                // Sections are appended in event order, with no sorting by depth and no duplicate
                // check.
                wellboreGeometrySections.add(wellboreGeometrySection);

            }
        }
    }
}
