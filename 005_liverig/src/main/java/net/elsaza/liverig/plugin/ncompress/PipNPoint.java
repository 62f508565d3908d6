/*
 * Pairs an event with its numeric vector and supplies the distance used to rank such pairs.
 * NPointDistance measures how far first lies from the line through origin and second. It pads
 * shorter vectors with zeros, so points of different lengths can be compared. unpack returns a
 * lazy view of the wrapped objects through Iterables.transform.
 */
package net.elsaza.liverig.plugin.ncompress;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

import java.util.Arrays;

import com.google.common.collect.Iterables;
import net.elsaza.liverig.plugin.util.pip.Distance;

public class PipNPoint<T> {
    private final T obj;
    private final double[] p;

    public PipNPoint(T obj, double[] p) {
        this.obj = obj;
        this.p = p;
    }

    public static <T> Distance<PipNPoint<T>> distance() {
        return new NPointDistance<>();
    }

    public static <T> Iterable<T> unpack(Iterable<PipNPoint<T>> it) {
        return Iterables.<PipNPoint<T>, T>transform(it, input -> input.obj);
    }

    public static class NPointDistance<T> implements Distance<PipNPoint<T>> {
        @Override
        public double calculate(PipNPoint<T> origin, PipNPoint<T> first, PipNPoint<T> second) {
            // ba is padded to the longest of the three vectors so both subtractions stay in
            // bounds, since subInPlace loops over the source's length.
            double[] ba = Arrays.copyOf(first.p, max(second.p.length, max(first.p.length, origin.p.length)));
            subInPlace(ba, origin.p);
            double[] ca = Arrays.copyOf(second.p, max(second.p.length, origin.p.length));
            subInPlace(ca, origin.p);

            double dot_ca_ca = dot(ca, ca);
            // When second coincides with origin there is no line to measure against, so the plain
            // distance from origin to first is used.
            if (dot_ca_ca < 1e-9) //'second' is too close to origin
                return length(ba); //we can just return distance between first and origin
            // Example: origin (0,0), second (2,0), first (1,1). Then t = 2/4 = 0.5, ca becomes
            // (1,0), ba becomes (0,1), and the result is 1.
            double t = dot(ba, ca) / dot_ca_ca;

            scaleInPlace(ca, t);
            subInPlace(ba, ca);
            return length(ba);
        }

        private static void subInPlace(double[] target, double[] source) {
            for (int i = 0; i < source.length; i++)
                target[i] -= source[i];
        }

        private static void scaleInPlace(double[] v, double s) {
            for (int i = 0; i < v.length; i++)
                v[i] *= s;
        }

        private static double dot(double[] first, double[] second) {
            double c = 0;
            int min = min(first.length, second.length);
            for (int i = 0; i < min; i++)
                c += first[i] * second[i];
            return c;
        }

        private static double length(double[] v) {
            return sqrt(dot(v, v));
        }
    }
}
