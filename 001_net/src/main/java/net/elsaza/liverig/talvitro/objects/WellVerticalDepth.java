package net.elsaza.liverig.talvitro.objects;

/**
 * A true vertical depth: value, unit of measure and datum, each kept as read and possibly null.
 */
public class WellVerticalDepth extends MeasureValue {
}
