/*
 * Pipe function spec that turns one (mnemonic, value) pair into a wide row. The row has one column
 * per requested mnemonic plus "__color" and "__uom" columns. The row type and the color and unit
 * maps are fixed once in the constructor from the standard curve registry, and eval reuses them
 * for every value.
 */
package net.elsaza.liverig.plugin.curves;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertySink;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;

public class CurvesSpec implements TypedCacheable<Row>, PropertySink {
    private static final long serialVersionUID = 1L;
    private final RowType type;
    private final String[] mnemonics;
    private final Map<String, Object> colors = new HashMap<>();
    private final Map<String, Object> uoms = new HashMap<>();

    /**
     * Reads the registry from Main.curves(), which is only set once Main.start has run; before
     * that the lookup in decideRowType has no registry to use.
     */
    public CurvesSpec(ArgQueue arg) throws PipeException {
        this(arg, Main.curves());
    }

    private CurvesSpec(ArgQueue arg, StandardCurves curves) throws PipeException {
        Type<Object> valueType = arg.copyFrom(1).scalar(Type.OBJECT).get().type();
        // The constant string arguments form the column list; their order fixes column positions.
        mnemonics = arg.constantValue(Type.STRING).array();
        type = decideRowType(valueType, curves);
    }

    private RowType decideRowType(Type<Object> valueType, StandardCurves curves) {
        List<FieldInfo> fields = new ArrayList<>();
        for (String mnemonic : mnemonics) {
            Curve curve = curves.getCurve(mnemonic);
            // A known mnemonic's column is named after its curve description, and an unknown one
            // keeps the raw mnemonic, colored "#000" with a null unit.
            String name = curve != null ? curve.description() : mnemonic;
            String idColor = curve != null ? curve.color() : "#000";
            // Colors are keyed by column name while units are keyed by mnemonic.
            colors.put(name, idColor);
            uoms.put(mnemonic, curve != null ? curve.unit() : null);
            fields.add(new FieldInfo(name, valueType));
        }
        fields.add(new FieldInfo("__color", Type.OBJECT));
        fields.add(new FieldInfo("__uom", Type.STRING));
        return new RowType(new RowFields(new ClauseInfo(fields)));
    }

    /**
     * Fills only the columns whose mnemonic equals the argument. For example, with mnemonics [ROP,
     * WOB], eval("WOB", 12) gives [null, 12, colors, unit of WOB]. An unmatched mnemonic yields
     * all-null value columns and a null unit.
     */
    public Row eval(String mnemonic, Object value) {
        Object[] values = new Object[mnemonics.length + 2];
        for (int i = 0; i < mnemonics.length; i++) {
            if (Objects.equals(mnemonics[i], mnemonic))
                values[i] = value;
        }
        // The whole name-to-color map is placed in the color column, not a single color.
        values[mnemonics.length] = colors;
        values[mnemonics.length + 1] = uoms.get(mnemonic);
        return new ArrayRow(values);
    }

    public Type<Row> type() {
        return type;
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return visitor.newScope();
    }
}
