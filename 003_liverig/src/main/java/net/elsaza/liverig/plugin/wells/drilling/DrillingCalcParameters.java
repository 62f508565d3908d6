/*
 * Holds the two drilling calculation switches as a plain bean. A fresh instance has hole depth
 * updating from bit depth on and the disable switch off, and that instance is what the service
 * returns when nothing is stored.
 */
package net.elsaza.liverig.plugin.wells.drilling;

public class DrillingCalcParameters {
    private boolean bitDepthUpdateHoleDepth = true;
    private boolean disable = false;

    public DrillingCalcParameters() { }

    public boolean isBitDepthUpdateHoleDepth() {
        return bitDepthUpdateHoleDepth;
    }

    public void setBitDepthUpdateHoleDepth(boolean bitDepthUpdateHoleDepth) { this.bitDepthUpdateHoleDepth = bitDepthUpdateHoleDepth; }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
