/*
 * Mutable bean for the extra data of an automatic analysis annotation. It has string fields for
 * the qualifier, asset, asset id, channel, type and index unit, plus three optional result
 * objects: general statistics, linear regression and derivatives. Every field starts null, and
 * each setter stores the value it is given.
 */
package net.elsaza.liverig.plugin.widgets;

public class AutoAnalysisAnnotationExtra {
    private String qualifier;
    private String asset;
    private String assetId;
    private String channel;
    private String type;
    private String indexUnit;
    /**
     * The three result objects are independent of each other, and nothing here ties them to the
     * type string, so any of them may be null whatever type holds.
     */
    private GeneralAnalysis generalAnalysis;
    private LinearRegression linearRegression;
    private Derivatives derivatives;

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIndexUnit() {
        return indexUnit;
    }

    public void setIndexUnit(String indexUnit) {
        this.indexUnit = indexUnit;
    }

    public GeneralAnalysis getGeneralAnalysis() {
        return generalAnalysis;
    }

    /**
     * Stores the caller's object itself, not a copy, so later changes to it show through the
     * getter; the other two result setters work the same way.
     */
    public void setGeneralAnalysis(GeneralAnalysis generalAnalysis) {
        this.generalAnalysis = generalAnalysis;
    }

    public LinearRegression getLinearRegression() {
        return linearRegression;
    }

    public void setLinearRegression(LinearRegression linearRegression) {
        this.linearRegression = linearRegression;
    }

    public Derivatives getDerivatives() {
        return derivatives;
    }

    public void setDerivatives(Derivatives derivatives) {
        this.derivatives = derivatives;
    }
}
