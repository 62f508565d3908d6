/*
 * Base for log range types, holding a step increment and its unit of measure, with value equality
 * and an emptiness test that subclasses extend.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.Objects;

import net.elsaza.liverig.plugin.guava.base.Strings;

public abstract class LogRange {

    private Double stepIncrement;
    private String stepIncrementUom;

    public Double getStepIncrement() {
        return stepIncrement;
    }

    public void setStepIncrement(Double stepIncrement) {
        this.stepIncrement = stepIncrement;
    }

    public String getStepIncrementUom() {
        return stepIncrementUom;
    }

    public void setStepIncrementUom(String stepIncrementUom) {
        this.stepIncrementUom = stepIncrementUom;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means objects of different subclasses are never equal, even when
        // their fields are identical.
        if (o == null || getClass() != o.getClass()) return false;
        LogRange logRange = (LogRange) o;
        return Objects.equals(stepIncrement, logRange.stepIncrement) &&
                Objects.equals(stepIncrementUom, logRange.stepIncrementUom);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stepIncrement, stepIncrementUom);
    }

    public boolean isEmpty() {
        // A range with stepIncrement 0.5 is not empty; one with no increment and a null or "" unit
        // is.
        return stepIncrement == null && Strings.isNullOrEmpty(stepIncrementUom);
    }
}
