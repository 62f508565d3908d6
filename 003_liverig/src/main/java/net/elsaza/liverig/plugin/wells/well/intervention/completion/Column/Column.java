/*
 * Describes one element of a completion column: an id and name, a type and image reference, top
 * and base values under both MD and TVD names, a length, OD and ID values, and catalogue text such
 * as manufacturer and model. It is a passive holder that CompletionComlumns groups into two lists,
 * and no field is derived from another.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.completion.Column;

public class Column {
    /**
     * The id is a plain String and nothing checks that it is unique, so two elements with the same
     * id can sit in one list.
     */
    private String id;
    private String name;
    private String element_type;
    private String type_img;
    /**
     * Length is stored on its own and is not computed from the ends: setting top 100 and base 112
     * leaves element_length unchanged until setElement_length is called.
     */
    private Float element_topMD;
    private Float element_baseMD;
    private Float element_topTVD;
    private Float element_baseTVD;
    private Float element_length;
    private String element_description;
    /**
     * element_OD and element_ID are independent boxed Floats that start as null, and nothing
     * relates one to the other.
     */
    private Float element_OD;
    private Float element_ID;
    private String element_manufacturer;
    private String element_model;
    /**
     * element_cuttable is kept as free text rather than a boolean, so any string, including null,
     * is accepted.
     */
    private String element_cuttable;
    private String element_component_group;
    private String element_component;

    /**
     * An explicit public no-argument constructor stays available even if other constructors are
     * added later, which would otherwise remove the implicit one.
     */
    public Column(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType_img() {
        return type_img;
    }

    public void setType_img(String type_img) {
        this.type_img = type_img;
    }

    public Float getElement_topMD() {
        return element_topMD;
    }

    public void setElement_topMD(Float element_topMD) {
        this.element_topMD = element_topMD;
    }

    public Float getElement_baseMD() {
        return element_baseMD;
    }

    public void setElement_baseMD(Float element_baseMD) {
        this.element_baseMD = element_baseMD;
    }

    public Float getElement_topTVD() {
        return element_topTVD;
    }

    public void setElement_topTVD(Float element_topTVD) {
        this.element_topTVD = element_topTVD;
    }

    public Float getElement_baseTVD() {
        return element_baseTVD;
    }

    public void setElement_baseTVD(Float element_baseTVD) {
        this.element_baseTVD = element_baseTVD;
    }

    public Float getElement_length() {
        return element_length;
    }

    public void setElement_length(Float element_length) {
        this.element_length = element_length;
    }

    public String getElement_description() {
        return element_description;
    }

    public void setElement_description(String element_description) {
        this.element_description = element_description;
    }

    public Float getElement_OD() {
        return element_OD;
    }

    public void setElement_OD(Float element_OD) {
        this.element_OD = element_OD;
    }

    public Float getElement_ID() {
        return element_ID;
    }

    public void setElement_ID(Float element_ID) {
        this.element_ID = element_ID;
    }

    public String getElement_manufacturer() {
        return element_manufacturer;
    }

    public void setElement_manufacturer(String element_manufacturer) {
        this.element_manufacturer = element_manufacturer;
    }

    public String getElement_model() {
        return element_model;
    }

    public void setElement_model(String element_model) {
        this.element_model = element_model;
    }

    public String getElement_cuttable() {
        return element_cuttable;
    }

    public void setElement_cuttable(String element_cuttable) {
        this.element_cuttable = element_cuttable;
    }

    public String getElement_type() {
        return element_type;
    }

    public void setElement_type(String element_type) {
        this.element_type = element_type;
    }

    public String getElement_component_group() {
        return element_component_group;
    }

    public void setElement_component_group(String element_component_group) {
        this.element_component_group = element_component_group;
    }

    public String getElement_component() {
        return element_component;
    }

    public void setElement_component(String element_component) {
        this.element_component = element_component;
    }
}
