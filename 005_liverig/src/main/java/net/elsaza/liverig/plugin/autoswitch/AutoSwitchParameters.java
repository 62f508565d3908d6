/*
 * Holds the auto-switch flags. The no-argument constructor gives the defaults, with switching and
 * annotations both on.
 */
package net.elsaza.liverig.plugin.autoswitch;

class AutoSwitchParameters {

    private final boolean disable;

    private final boolean disableAnnotation;


    public AutoSwitchParameters() {
        this.disable = false;
        this.disableAnnotation = false;
    }

    public boolean isDisable() {
        return disable;
    }


    public boolean shouldCreateAnnotation() {
        return !disableAnnotation;
    }
}
