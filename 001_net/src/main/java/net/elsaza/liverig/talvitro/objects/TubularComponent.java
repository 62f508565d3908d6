/*
 * Mutable bean describing one component of a tubular assembly. It holds a string uid and type,
 * free-text fields such as grade, vendor and model, many MeasureValue quantities, an optional name
 * tag, a bit record and a nozzle list. Every accessor reads or writes one field directly, with no
 * validation, defaulting or conversion. The class overrides neither equals nor hashCode, so two
 * components with identical fields are still distinct in sets and maps. TubularData holds a list
 * of these beside its header.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.List;

public class TubularComponent {
  private String uid;
  private String typeTubularComp;
  /**
   * sequence is text, so comparing values as strings orders them lexically, for example "10"
   * before "2". Parse it before ordering numerically.
   */
  private String sequence;
  private String description;
  /**
   * id holds a MeasureValue quantity, not an identifier. The component's identifier is the string
   * uid.
   */
  private MeasureValue id;
  private MeasureValue od;
  private MeasureValue len;
  private MeasureValue lenJointAv;
  /**
   * The joint count is a string, so it can hold non-numeric text and must be parsed before
   * arithmetic.
   */
  private String numJointStand;
  private MeasureValue wtPerLen;
  private String grade;
  private MeasureValue odDrift;
  private MeasureValue tensYield;
  private MeasureValue tqYield;
  private MeasureValue stressFatig;

  /**
   * The three fishneck values are independent MeasureValue references. Nothing here checks that
   * they relate to one another.
   */
  private MeasureValue lenFishneck;
  private MeasureValue idFishneck;
  private MeasureValue odFishneck;

  /**
   * No quantity below is derived from another. For example, setting wearWall leaves thickWall
   * unchanged.
   */
  private MeasureValue disp;
  private MeasureValue presBurst;
  private MeasureValue presCollapse;
  private String classService;
  private MeasureValue wearWall;
  private MeasureValue thickWall;
  private String configCon;

  /**
   * The three stiffness values are stored side by side with no cross-check. typeMaterial is free
   * text, not an enum.
   */
  private MeasureValue bendStiffness;
  private MeasureValue axialStiffness;
  private MeasureValue torsionalStiffness;
  private String typeMaterial;

  private MeasureValue doglegMx;
  private String vendor;
  private String model;
  /**
   * nameTag is held by reference, so editing the NameTag after setNameTag changes what this
   * component reports.
   */
  private NameTag nameTag;

  /**
   * bitRecord is also held by reference. Changes made to that object after setBitRecord show up
   * here.
   */
  private BitRecord bitRecord;

  /**
   * areaNozzleFlow is a stored value, not computed from the nozzle list. The two agree only if the
   * caller sets both consistently.
   */
  private MeasureValue areaNozzleFlow;
  /**
   * The nozzle list is neither copied nor wrapped. setNozzle keeps the caller's list and getNozzle
   * returns that same list, so adding or removing entries through either reference changes this
   * component.
   */
  private List<Nozzle> nozzle;

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getTypeTubularComp() {
    return typeTubularComp;
  }

  public void setTypeTubularComp(String typeTubularComp) {
    this.typeTubularComp = typeTubularComp;
  }

  public String getSequence() {
    return sequence;
  }

  public void setSequence(String sequence) {
    this.sequence = sequence;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public MeasureValue getId() {
    return id;
  }

  public void setId(MeasureValue id) {
    this.id = id;
  }

  public MeasureValue getOd() {
    return od;
  }

  public void setOd(MeasureValue od) {
    this.od = od;
  }

  public MeasureValue getLen() {
    return len;
  }

  public void setLen(MeasureValue len) {
    this.len = len;
  }

  public MeasureValue getLenJointAv() {
    return lenJointAv;
  }

  public void setLenJointAv(MeasureValue lenJointAv) {
    this.lenJointAv = lenJointAv;
  }

  /**
   * Returns the raw string, which may be null or non-numeric. Callers doing arithmetic must parse
   * it and handle both cases.
   */
  public String getNumJointStand() {
    return numJointStand;
  }

  public void setNumJointStand(String numJointStand) {
    this.numJointStand = numJointStand;
  }

  public MeasureValue getWtPerLen() {
    return wtPerLen;
  }

  public void setWtPerLen(MeasureValue wtPerLen) {
    this.wtPerLen = wtPerLen;
  }

  public String getGrade() {
    return grade;
  }

  public void setGrade(String grade) {
    this.grade = grade;
  }

  public MeasureValue getOdDrift() {
    return odDrift;
  }

  public void setOdDrift(MeasureValue odDrift) {
    this.odDrift = odDrift;
  }

  public MeasureValue getTensYield() {
    return tensYield;
  }

  public void setTensYield(MeasureValue tensYield) {
    this.tensYield = tensYield;
  }

  public MeasureValue getTqYield() {
    return tqYield;
  }

  public void setTqYield(MeasureValue tqYield) {
    this.tqYield = tqYield;
  }

  public MeasureValue getStressFatig() {
    return stressFatig;
  }

  public void setStressFatig(MeasureValue stressFatig) {
    this.stressFatig = stressFatig;
  }

  public MeasureValue getLenFishneck() {
    return lenFishneck;
  }

  public void setLenFishneck(MeasureValue lenFishneck) {
    this.lenFishneck = lenFishneck;
  }

  public MeasureValue getIdFishneck() {
    return idFishneck;
  }

  public void setIdFishneck(MeasureValue idFishneck) {
    this.idFishneck = idFishneck;
  }

  public MeasureValue getOdFishneck() {
    return odFishneck;
  }

  public void setOdFishneck(MeasureValue odFishneck) {
    this.odFishneck = odFishneck;
  }

  public MeasureValue getDisp() {
    return disp;
  }

  public void setDisp(MeasureValue disp) {
    this.disp = disp;
  }

  public MeasureValue getPresBurst() {
    return presBurst;
  }

  public void setPresBurst(MeasureValue presBurst) {
    this.presBurst = presBurst;
  }

  public MeasureValue getPresCollapse() {
    return presCollapse;
  }

  public void setPresCollapse(MeasureValue presCollapse) {
    this.presCollapse = presCollapse;
  }

  public String getClassService() {
    return classService;
  }

  public void setClassService(String classService) {
    this.classService = classService;
  }

  public MeasureValue getWearWall() {
    return wearWall;
  }

  public void setWearWall(MeasureValue wearWall) {
    this.wearWall = wearWall;
  }

  public MeasureValue getThickWall() {
    return thickWall;
  }

  public void setThickWall(MeasureValue thickWall) {
    this.thickWall = thickWall;
  }

  public String getConfigCon() {
    return configCon;
  }

  public void setConfigCon(String configCon) {
    this.configCon = configCon;
  }

  public MeasureValue getBendStiffness() {
    return bendStiffness;
  }

  public void setBendStiffness(MeasureValue bendStiffness) {
    this.bendStiffness = bendStiffness;
  }

  public MeasureValue getAxialStiffness() {
    return axialStiffness;
  }

  public void setAxialStiffness(MeasureValue axialStiffness) {
    this.axialStiffness = axialStiffness;
  }

  public MeasureValue getTorsionalStiffness() {
    return torsionalStiffness;
  }

  public void setTorsionalStiffness(MeasureValue torsionalStiffness) {
    this.torsionalStiffness = torsionalStiffness;
  }

  public String getTypeMaterial() {
    return typeMaterial;
  }

  public void setTypeMaterial(String typeMaterial) {
    this.typeMaterial = typeMaterial;
  }

  public MeasureValue getDoglegMx() {
    return doglegMx;
  }

  public void setDoglegMx(MeasureValue doglegMx) {
    this.doglegMx = doglegMx;
  }

  public String getVendor() {
    return vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public NameTag getNameTag() {
    return nameTag;
  }

  public void setNameTag(NameTag nameTag) {
    this.nameTag = nameTag;
  }

  public BitRecord getBitRecord() {
    return bitRecord;
  }

  public void setBitRecord(BitRecord bitRecord) {
    this.bitRecord = bitRecord;
  }

  public MeasureValue getAreaNozzleFlow() {
    return areaNozzleFlow;
  }

  public void setAreaNozzleFlow(MeasureValue areaNozzleFlow) {
    this.areaNozzleFlow = areaNozzleFlow;
  }

  /**
   * Returns null until setNozzle is called, because the field has no default.
   */
  public List<Nozzle> getNozzle() {
    return nozzle;
  }

  public void setNozzle(List<Nozzle> nozzle) {
    this.nozzle = nozzle;
  }
}
