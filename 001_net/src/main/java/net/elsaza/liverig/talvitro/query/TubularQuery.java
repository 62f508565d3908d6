/*
 * Turns the parsed events of a tubular response into one TubularData. The first "tubular" object
 * fixes the header. Each later event is kept only if it names the same well, wellbore and tubular
 * uid. Each kept event adds one TubularComponent built from its data map, with a name tag, a bit
 * record and nozzles nested inside, but only when the result already holds a component list. The
 * query classes create the Parser around a fresh TubularData and decide, by setting the data list
 * beforehand or not, whether components are gathered at all.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.BitRecord;
import net.elsaza.liverig.talvitro.objects.NameTag;
import net.elsaza.liverig.talvitro.objects.Nozzle;
import net.elsaza.liverig.talvitro.objects.TubularComponent;
import net.elsaza.liverig.talvitro.objects.TubularData;
import net.elsaza.liverig.talvitro.objects.TubularHeader;

public interface TubularQuery extends RawDataQuery {

    /**
     * Implementations read the XML held by the result, run it through Parser and return the filled
     * TubularData, so a bad response surfaces as ParseException.
     */
    public TubularData parse(TALVITROResult talvitroResult) throws ParseException;

    /**
     * Keeps the TubularData it fills. One Parser instance serves one response, because the header
     * it records first decides which later events are accepted.
     */
    static class Parser extends AbstractParser {
        private final TubularData result;

        public Parser(TubularData result) {
            this.result = result;
        }

        /**
         * Reads only the object-level map. Every field is taken as a string except diaHoleAssy,
         * which is a measure value. It is static so the header can be built without a Parser
         * instance.
         */
        static TubularHeader getHeader(Map<String, Object> object) {
            TubularHeader header = new TubularHeader();
            header.setUidWell(getString(object, "uidWell"));
            header.setUidWellbore(getString(object, "uidWellbore"));
            header.setUid(getString(object, "uid"));
            header.setNameWell(getString(object, "nameWell"));
            header.setNameWellbore(getString(object, "nameWellbore"));
            header.setName(getString(object, "name"));
            header.setTypeTubularAssy(getString(object, "typeTubularAssy"));
            header.setValveFloat(getString(object, "valveFloat"));
            header.setSourceNuclear(getString(object, "sourceNuclear"));
            header.setDiaHoleAssy(getMeasureValue(object, "diaHoleAssy"));
            return header;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // Events for any other object kind are ignored, so a response that mixes objects
            // yields only tubular content.
            if (!"tubular".equals(object.get("object"))) return;

            // The first accepted event fixes the header, and later ones must match it on uidWell,
            // uidWellbore and uid. Example: the first event has uid T1. A later event with uid T2
            // is dropped entirely, including its component, while another T1 event only adds a
            // component.
            TubularHeader header = result.getHeader();
            if (header == null) {
                header = getHeader(object);
                result.setHeader(header);
            } else {
                // Objects.equals treats two nulls as equal, so events that all lack the same id
                // still match.
                if (!Objects.equals(header.getUidWell(), getString(object, "uidWell")))
                    return;
                if (!Objects.equals(header.getUidWellbore(), getString(object, "uidWellbore")))
                    return;
                if (!Objects.equals(header.getUid(), getString(object, "uid")))
                    return;
            }
            // A null list means components were not requested. The header is still recorded, but
            // no TubularComponent is built.
            List<TubularComponent> tubularComponents = result.getData();
            if (tubularComponents != null) {
                TubularComponent tubularComponent = new TubularComponent();
                tubularComponent.setUid(getString(data, "uid"));
                tubularComponent.setTypeTubularComp(getString(data, "typeTubularComp"));
                tubularComponent.setSequence(getString(data, "sequence"));
                tubularComponent.setDescription(getString(data, "description"));
                tubularComponent.setId(getMeasureValue(data, "id"));
                tubularComponent.setOd(getMeasureValue(data, "od"));
                tubularComponent.setLen(getMeasureValue(data, "len"));
                tubularComponent.setLenJointAv(getMeasureValue(data, "lenJointAv"));
                tubularComponent.setNumJointStand(getString(data, "numJointStand"));
                tubularComponent.setWtPerLen(getMeasureValue(data, "wtPerLen"));
                tubularComponent.setGrade(getString(data, "grade"));
                tubularComponent.setOdDrift(getMeasureValue(data, "odDrift"));
                tubularComponent.setTensYield(getMeasureValue(data, "tensYield"));
                tubularComponent.setTqYield(getMeasureValue(data, "tqYield"));
                tubularComponent.setStressFatig(getMeasureValue(data, "stressFatig"));
                tubularComponent.setLenFishneck(getMeasureValue(data, "lenFishneck"));
                tubularComponent.setIdFishneck(getMeasureValue(data, "idFishneck"));
                tubularComponent.setOdFishneck(getMeasureValue(data, "odFishneck"));
                tubularComponent.setDisp(getMeasureValue(data, "disp"));
                tubularComponent.setPresBurst(getMeasureValue(data, "presBurst"));
                tubularComponent.setPresCollapse(getMeasureValue(data, "presCollapse"));
                tubularComponent.setClassService(getString(data, "classService"));
                tubularComponent.setWearWall(getMeasureValue(data, "wearWall"));
                tubularComponent.setThickWall(getMeasureValue(data, "thickWall"));
                tubularComponent.setConfigCon(getString(data, "configCon"));
                tubularComponent.setBendStiffness(getMeasureValue(data, "bendStiffness"));
                tubularComponent.setAxialStiffness(getMeasureValue(data, "axialStiffness"));
                tubularComponent.setTorsionalStiffness(getMeasureValue(data, "torsionalStiffness"));
                tubularComponent.setTypeMaterial(getString(data, "typeMaterial"));
                tubularComponent.setDoglegMx(getMeasureValue(data, "doglegMx"));
                tubularComponent.setVendor(getString(data, "vendor"));
                tubularComponent.setModel(getString(data, "model"));

                // nameTag and bitRecord are each read from one nested map. A NameTag and a
                // BitRecord are always created and attached, whatever those maps contain.
                Map nameTagMap = getMapOrValue(data, "nameTag");
                NameTag nameTag = new NameTag();
                nameTag.setName(getString(nameTagMap, "name"));
                nameTag.setNumberingScheme(getString(nameTagMap, "numberingScheme"));
                tubularComponent.setNameTag(nameTag);

                Map bitRecordMap = getMapOrValue(data, "bitRecord");
                BitRecord bitRecord = new BitRecord();
                bitRecord.setUid(getString(bitRecordMap, "uid"));
                bitRecord.setNumBit(getString(bitRecordMap, "numBit"));
                bitRecord.setDiaBit(getMeasureValue(bitRecordMap, "diaBit"));
                bitRecord.setDiaPassThru(getMeasureValue(bitRecordMap, "diaPassThru"));
                bitRecord.setDiaPilot(getMeasureValue(bitRecordMap, "diaPilot"));
                bitRecord.setManufacturer(getString(bitRecordMap, "manufacturer"));
                bitRecord.setTypeBit(getString(bitRecordMap, "typeBit"));
                // cost is the only currency-typed value; the other numeric bit fields are measure
                // values.
                bitRecord.setCost(getCurrencyValue(bitRecordMap, "cost"));
                bitRecord.setCodeIADC(getString(bitRecordMap, "codeIADC"));
                bitRecord.setCondInitInner(getString(bitRecordMap, "condInitInner"));
                bitRecord.setCondInitOuter(getString(bitRecordMap, "condInitOuter"));
                bitRecord.setCondInitDull(getString(bitRecordMap, "condInitDull"));
                bitRecord.setCondInitLocation(getString(bitRecordMap, "condInitLocation"));
                bitRecord.setCondInitBearing(getString(bitRecordMap, "condInitBearing"));
                bitRecord.setCondInitGauge(getString(bitRecordMap, "condInitGauge"));
                bitRecord.setCondInitOther(getString(bitRecordMap, "condInitOther"));
                bitRecord.setCondInitReason(getString(bitRecordMap, "condInitReason"));
                bitRecord.setCondFinalInner(getString(bitRecordMap, "condFinalInner"));
                bitRecord.setCondFinalOuter(getString(bitRecordMap, "condFinalOuter"));
                bitRecord.setCondFinalDull(getString(bitRecordMap, "condFinalDull"));
                bitRecord.setCondFinalLocation(getString(bitRecordMap, "condFinalLocation"));
                bitRecord.setCondFinalBearing(getString(bitRecordMap, "condFinalBearing"));
                bitRecord.setCondFinalGauge(getString(bitRecordMap, "condFinalGauge"));
                bitRecord.setCondFinalOther(getString(bitRecordMap, "condFinalOther"));
                bitRecord.setCondFinalReason(getString(bitRecordMap, "condFinalReason"));
                bitRecord.setDrive(getString(bitRecordMap, "drive"));
                bitRecord.setBitClass(getString(bitRecordMap, "bitClass"));
                tubularComponent.setBitRecord(bitRecord);
                // areaNozzleFlow is read from the component's own data map, not from the bit
                // record map.
                tubularComponent.setAreaNozzleFlow(getMeasureValue(data, "areaNozzleFlow"));

                // The unchecked cast assumes every nozzle entry is a map, and the loop below needs
                // a non-null list.
                List<Map<?, ?>> nozzles = (List<Map<?, ?>>) getListOrEmpty(data, "nozzles");

                List<Nozzle> nozzleList = new ArrayList<>();

                for (Map<?, ?> nozzlesMap : nozzles) {
                    Nozzle nozzle = new Nozzle();
                    nozzle.setIndex(getString(nozzlesMap, "index"));
                    nozzle.setDiaNozzle(getMeasureValue(nozzlesMap, "diaNozzle"));
                    nozzle.setLen(getMeasureValue(nozzlesMap, "len"));
                    nozzle.setTypeNozzle(getString(nozzlesMap, "typeNozzle"));
                    nozzleList.add(nozzle);
                }
                // With no nozzle entries, the nozzle property is left unset rather than given an
                // empty list.
                if (!nozzleList.isEmpty()) {
                    tubularComponent.setNozzle(nozzleList);
                }
                // Components are appended in event order, with no sorting by sequence and no
                // duplicate check.
                tubularComponents.add(tubularComponent);
            }
        }
    }
}
