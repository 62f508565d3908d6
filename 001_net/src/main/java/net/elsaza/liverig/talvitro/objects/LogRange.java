/*
 * Abstract holder for a step increment and its unit. equals and hashCode use both fields. equals
 * also requires the same runtime class, so instances of two different subclasses never compare
 * equal.
 */
package net.elsaza.liverig.talvitro.objects;

import com.google.common.base.Strings;

import java.util.Objects;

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
    if (o == null || getClass() != o.getClass()) return false;
    LogRange logRange = (LogRange) o;
    return Objects.equals(stepIncrement, logRange.stepIncrement) &&
        Objects.equals(stepIncrementUom, logRange.stepIncrementUom);
  }

  @Override
  public int hashCode() {
    return Objects.hash(stepIncrement, stepIncrementUom);
  }

  /**
   * Returns true only when the increment is null and the unit is null or "". A unit with no
   * increment is not empty, and neither is an increment of 0.0.
   */
  public boolean isEmpty() {
    return stepIncrement == null &&
        Strings.isNullOrEmpty(stepIncrementUom);
  }
}
