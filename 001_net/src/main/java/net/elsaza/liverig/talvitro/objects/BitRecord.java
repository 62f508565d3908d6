/*
 * Holds the descriptive fields of one drill-bit record as a mutable bean of independent getters
 * and setters. No setter validates, converts or links its value to another field. Any field may be
 * null, and a new instance starts with every field null. Sizes and cost are held as structured
 * value objects, while codes and condition entries stay raw strings exactly as supplied.
 */
package net.elsaza.liverig.talvitro.objects;

public class BitRecord {

    /**
     * Identifier for this record; nothing here enforces uniqueness or non-null.
     */
    private String uid;
    /**
     * Kept as a String, so it is never parsed as a number here.
     */
    private String numBit;
    /**
     * The three diameter fields are MeasureValue objects; any unit checking is left to that type.
     */
    private MeasureValue diaBit;
    private MeasureValue diaPassThru;
    private MeasureValue diaPilot;
    /**
     * Manufacturer and bit type are stored as given, with no lookup or normalization.
     */
    private String manufacturer;
    private String typeBit;
    /**
     * Held as a CurrencyValue, not a bare number.
     */
    private CurrencyValue cost;
    /**
     * Stored verbatim, with no format check.
     */
    private String codeIADC;
    /**
     * The condInit fields form one set of condition entries, mirrored field for field by the
     * condFinal set below.
     */
    private String condInitInner;
    private String condInitOuter;
    private String condInitDull;
    private String condInitLocation;
    private String condInitBearing;
    private String condInitGauge;
    private String condInitOther;
    private String condInitReason;
    /**
     * Final-condition entries follow the same names as the initial set, so comparing the two means
     * pairing each condInit getter with its condFinal counterpart.
     */
    private String condFinalInner;
    private String condFinalOuter;
    private String condFinalDull;
    private String condFinalLocation;
    private String condFinalBearing;
    private String condFinalGauge;
    private String condFinalOther;
    private String condFinalReason;
    private String drive;
    /**
     * Named bitClass rather than class, because class is a Java keyword.
     */
    private String bitClass;

    /**
     * Accessors read and write the fields directly; a setter called with null clears the field.
     */
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNumBit() {
        return numBit;
    }

    public void setNumBit(String numBit) {
        this.numBit = numBit;
    }

    public MeasureValue getDiaBit() {
        return diaBit;
    }

    /**
     * Stores the reference passed in, so later changes to that MeasureValue are seen through this
     * record.
     */
    public void setDiaBit(MeasureValue diaBit) {
        this.diaBit = diaBit;
    }

    public MeasureValue getDiaPassThru() {
        return diaPassThru;
    }

    public void setDiaPassThru(MeasureValue diaPassThru) {
        this.diaPassThru = diaPassThru;
    }

    public MeasureValue getDiaPilot() {
        return diaPilot;
    }

    public void setDiaPilot(MeasureValue diaPilot) {
        this.diaPilot = diaPilot;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getTypeBit() {
        return typeBit;
    }

    public void setTypeBit(String typeBit) {
        this.typeBit = typeBit;
    }

    public CurrencyValue getCost() {
        return cost;
    }

    /**
     * Stores the CurrencyValue reference passed in, with no copy.
     */
    public void setCost(CurrencyValue cost) {
        this.cost = cost;
    }

    public String getCodeIADC() {
        return codeIADC;
    }

    public void setCodeIADC(String codeIADC) {
        this.codeIADC = codeIADC;
    }

    public String getCondInitInner() {
        return condInitInner;
    }

    public void setCondInitInner(String condInitInner) {
        this.condInitInner = condInitInner;
    }

    public String getCondInitOuter() {
        return condInitOuter;
    }

    public void setCondInitOuter(String condInitOuter) {
        this.condInitOuter = condInitOuter;
    }

    public String getCondInitDull() {
        return condInitDull;
    }

    public void setCondInitDull(String condInitDull) {
        this.condInitDull = condInitDull;
    }

    public String getCondInitLocation() {
        return condInitLocation;
    }

    public void setCondInitLocation(String condInitLocation) {
        this.condInitLocation = condInitLocation;
    }

    public String getCondInitBearing() {
        return condInitBearing;
    }

    public void setCondInitBearing(String condInitBearing) {
        this.condInitBearing = condInitBearing;
    }

    public String getCondInitGauge() {
        return condInitGauge;
    }

    public void setCondInitGauge(String condInitGauge) {
        this.condInitGauge = condInitGauge;
    }

    public String getCondInitOther() {
        return condInitOther;
    }

    public void setCondInitOther(String condInitOther) {
        this.condInitOther = condInitOther;
    }

    public String getCondInitReason() {
        return condInitReason;
    }

    public void setCondInitReason(String condInitReason) {
        this.condInitReason = condInitReason;
    }

    public String getCondFinalInner() {
        return condFinalInner;
    }

    public void setCondFinalInner(String condFinalInner) {
        this.condFinalInner = condFinalInner;
    }

    public String getCondFinalOuter() {
        return condFinalOuter;
    }

    public void setCondFinalOuter(String condFinalOuter) {
        this.condFinalOuter = condFinalOuter;
    }

    public String getCondFinalDull() {
        return condFinalDull;
    }

    public void setCondFinalDull(String condFinalDull) {
        this.condFinalDull = condFinalDull;
    }

    public String getCondFinalLocation() {
        return condFinalLocation;
    }

    public void setCondFinalLocation(String condFinalLocation) {
        this.condFinalLocation = condFinalLocation;
    }

    public String getCondFinalBearing() {
        return condFinalBearing;
    }

    public void setCondFinalBearing(String condFinalBearing) {
        this.condFinalBearing = condFinalBearing;
    }

    public String getCondFinalGauge() {
        return condFinalGauge;
    }

    public void setCondFinalGauge(String condFinalGauge) {
        this.condFinalGauge = condFinalGauge;
    }

    public String getCondFinalOther() {
        return condFinalOther;
    }

    public void setCondFinalOther(String condFinalOther) {
        this.condFinalOther = condFinalOther;
    }

    public String getCondFinalReason() {
        return condFinalReason;
    }

    public void setCondFinalReason(String condFinalReason) {
        this.condFinalReason = condFinalReason;
    }

    public String getDrive() {
        return drive;
    }

    public void setDrive(String drive) {
        this.drive = drive;
    }

    public String getBitClass() {
        return bitClass;
    }

    public void setBitClass(String bitClass) {
        this.bitClass = bitClass;
    }

}
