/*
 * Reduces a stream of events to a bounded subset. Each event becomes a numeric vector, and the
 * vectors are kept in a MultiPip ranked by PipNPoint's distance. The constructor reads a group-by,
 * a required local limit and an optional global limit, and derives output metadata with a weight
 * estimate. Each MyInstance gives every group its own slot from one master. flow trims that slot
 * to the local limit and the master to the global limit with removeMin. Survivors are emitted
 * once, on destroy, as raw objects or as rows depending on whether the input has row fields.
 */
package net.elsaza.liverig.plugin.ncompress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.util.pip.Distance;
import net.elsaza.liverig.plugin.util.pip.MultiPip;
import net.elsaza.liverig.plugin.util.pip.Pip;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRawEvent;
import net.elsaza.pipes.ArrayRowList;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.Type;

@Export("@ncompress")
public class NCompressPipe implements Pipe {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every instance; NPointDistance holds no fields.
     */
    private static final Distance<PipNPoint<Object>> DISTANCE = PipNPoint.distance();
    /**
     * Caps the name-to-index map; names beyond this count get no dimension, and their values never
     * reach a point.
     */
    private static final int MAX_DIMENSIONS = 512;
    private static final double[] EMPTY = new double[0];

    private final Metadata metadata;
    private final int localPoints;
    private final Double globalPoints;
    private final GroupBy group;
    private final RowFields fields;

    public NCompressPipe(ArgQueue queue) throws PipeException {
        // Checked before any argument is read, so an unsafe input fails with this message whatever
        // the arguments are.
        if (!queue.context().metadata().safe())
            throw new PipeException("@ncompress pipe cannot be distributed. Please run it in a safe environment. Consider preceding it with a time aggregation pipe or an '@unsafe' pipe.");

        // Arguments are consumed in order: group-by, a required local count, then an optional
        // global count. intValue truncates a fractional local count; the global count stays a
        // Double.
        this.group = queue.groupBy().ensureNoExpiry();
        this.localPoints = queue.constantValue(Type.NUMBER).get().intValue();
        this.globalPoints = queue.constantValue(Type.NUMBER).getSafe();

        PipeException.check(localPoints >= 1, "Local points must be positive");
        PipeException.check(globalPoints == null || globalPoints >= 1, "Global points must be positive");

        Metadata old = queue.context().metadata();
        this.fields = old.getRowFields();
        this.metadata = new Metadata(
                old.type(),
                old.safe(),
                decideWeight(fields, localPoints, globalPoints, group),
                old.window(),
                old.output()
        );
    }

    /**
     * Estimates weight as 32 per value times values per event, scaled by points and groups. For 3
     * fields, 100 local points and no group: 100*4*32*1 = 12800. With 50 global points and a
     * group: 50*4*32 + 8*64 = 6912.
     */
    private static int decideWeight(RowFields fields, int points, Double globalPoints, GroupBy group) {
        int eventSize = (fields == null ? 1 : fields.size() + 1); //either the number of columns or 1 single object
        int groupsSize = group.size() == 0 ? 1 : 64;               //local groups or one single
        if (globalPoints == null)
            return points * eventSize * 32 * groupsSize;
        else
            return globalPoints.intValue() * eventSize * 32 + 8 * groupsSize;
    }

    @Override public boolean split() { return true; }
    @Override public Pipe mapper() { throw new UnsupportedOperationException(); }
    @Override public Pipe reducer() { return this; }
    @Override public Metadata metadata() { return metadata; }
    @Override public PipeInstance newInstance(Sink listener) { return new MyInstance(listener); }

    @Override
    public String toString() {
        // For local 100 and global 50 with no group, this gives "@ncompress 100, 50".
        String s = "@ncompress " + localPoints;
        if (globalPoints != null)
            s += ", " + globalPoints.intValue();
        if (!group.isEmpty())
            s += " " + group;
        return s;
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        group.visit(parent, visitor);
        visitor.anyProperty();
        return visitor;
    }

    /**
     * Holds all state for one run. flow is synchronized so that offers and trims on the shared
     * master never interleave.
     */
    private class MyInstance extends BaseInstance {
        private final Sink listener;
        private final MultiPip<PipNPoint<Object>> master = new MultiPip<>(DISTANCE);
        /**
         * Each new group key takes a fresh slot from master, so the local limit applies per slot
         * while the global limit is checked on master.
         */
        private final GroupBy.State<Pip<PipNPoint<Object>>> state
                = group.newState(key -> master.requireSlot());
        /**
         * Maps a field or key name to its index in point vectors, in first-seen order.
         */
        private final Map<String, Integer> dimensions = new HashMap<>();

        public MyInstance(Sink listener) {
            this.listener = listener;

            // With row fields, dimensions are fixed here from the column names; map events add
            // theirs later, in extractPoint.
            if (fields != null)
                requireDimensions(fields.names());
        }

        /**
         * Example: names a, _t, b, a give a=0, b=1. Null, empty, underscore-prefixed and repeated
         * names are skipped, and the loop stops at MAX_DIMENSIONS.
         */
        private void requireDimensions(Iterable<?> names) {
            for (Object obj : names) {
                if (dimensions.size() >= MAX_DIMENSIONS)
                    break;
                String name = obj instanceof String ? (String)obj : null;
                if (Strings.isNullOrEmpty(name) || name.startsWith("_") || dimensions.containsKey(name))
                    continue;
                dimensions.put(name, dimensions.size());
            }
        }

        @Override
        public synchronized void flow(Object obj) {
            Pip<PipNPoint<Object>> heap = state.get(null, obj);
            // The point is computed before the offer, so any new map keys are registered first.
            heap.offer(new PipNPoint<>(obj, extractPoint(obj)));
            ensureCompression(heap);
        }

        /**
         * The local trim runs first, then the global one; with no global count, only the per-slot
         * limit applies.
         */
        private void ensureCompression(Pip<PipNPoint<Object>> heap) {
            while (heap.size() > localPoints)
                heap.removeMin();
            if (globalPoints != null) {
                while (master.size() > globalPoints)
                    master.removeMin();
            }
        }

        private double[] extractPoint(Object obj) {
            // Rows are read only when fields are known, and maps only when they are not. Anything
            // else gets an empty point, which NPointDistance treats as all zeros.
            if (fields == null) {
                if (obj instanceof Map)
                    return extractPoint((Map<?, ?>)obj);
            } else {
                if (obj instanceof Row)
                    return extractPoint((Row)obj);
            }
            return EMPTY;
        }

        private double[] extractPoint(Map<?, ?> obj) {
            // Keys are registered before the array is sized, so this point covers them. Points
            // made earlier stay shorter, which is why the distance code pads vectors.
            requireDimensions(obj.keySet());
            double[] point = new double[dimensions.size()];
            for (Map.Entry<?, ?> entry : obj.entrySet())
                if (entry.getKey() instanceof String)
                    setPointValue(point, (String)entry.getKey(), entry.getValue());
            return point;
        }

        private double[] extractPoint(Row obj) {
            double[] point = new double[dimensions.size()];
            for (int i = 0; i < fields.size(); i++) {
                // Omitted columns are skipped; names without an index, such as underscore names,
                // are ignored in setPointValue.
                if (fields.ommited(i))
                    continue;
                setPointValue(point, fields.name(i), obj.get(i));
            }
            return point;
        }

        private void setPointValue(double[] point, String key, Object obj) {
            Integer index = dimensions.get(key);
            if (index == null)
                return;
            // Values that don't cast to a number, or are NaN or infinite, leave that coordinate at
            // 0.
            Double value = Type.NUMBER.cast(obj);
            if (value == null || !Double.isFinite(value))
                return;
            point[index] = value;
        }

        @Override
        public void destroy(boolean flushTimers) {
            // This is the only place results are emitted; flushTimers is not consulted.
            if (fields == null)
                listener.onRaw(new ArrayRawEvent(extractResult(Object.class)));
            else
                listener.onEvent(fields, new ArrayRowList(extractResult(Row.class)));
        }

        private <T> List<T> extractResult(Class<T> clazz) {
            // The set drops duplicates by equals while keeping master's iteration order; objects
            // that are not of clazz are skipped.
            LinkedHashSet<T> list = new LinkedHashSet<>();
            for (Object o : PipNPoint.unpack(master)) {
                if (clazz.isInstance(o))
                    list.add(clazz.cast(o));
            }
            return new ArrayList<>(list);
        }
    }
}
