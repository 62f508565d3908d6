/*
 * Variant of the wide-row spec in which the first constant string is a column-name prefix and the
 * remaining strings are the mnemonics. The constructor builds the row type and per-mnemonic color
 * and unit maps from the standard curve registry. eval then emits one row per value, carrying that
 * mnemonic's own color and unit.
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

public class CurvesSpecWithPrefix implements TypedCacheable<Row>, PropertySink {
    private final RowType type;
    private String prefix;
    private final List<String> mnemonics;
    private final Map<String, Object> colors = new HashMap<>();
    private final Map<String, Object> uoms = new HashMap<>();

    public CurvesSpecWithPrefix(ArgQueue arg) throws PipeException {
        this(arg, Main.curves());
    }

    private CurvesSpecWithPrefix(ArgQueue arg, StandardCurves curves) throws PipeException {
        Type<Object> valueType = arg.copyFrom(1).scalar(Type.OBJECT).get().type();
        // Example: ["a_", "ROP", "WOB"] gives prefix "a_" and columns "a_" plus each curve
        // description. A single string gives a prefix and no value columns.
        String[] stringsParams = arg.constantValue(Type.STRING).array();
        // With no strings at all the prefix stays null and the mnemonic list is empty, so the row
        // contains only "__color" and "__uom".
        if (stringsParams.length > 0)
            prefix = stringsParams[0];
        this.mnemonics = new ArrayList<>();
        for (int i = 1; i < stringsParams.length; i++) {
            mnemonics.add(stringsParams[i]);
        }
        this.type = decideRowType(valueType, curves);
    }

    private RowType decideRowType(Type<Object> valueType, StandardCurves curves) {
        List<FieldInfo> fields = new ArrayList<>();
        for (String mnemonic : mnemonics) {
            Curve curve = curves.getCurve(mnemonic);
            String name = curve != null ? curve.description() : mnemonic;
            String idColor = curve != null ? curve.color() : "#000";
            // Unlike the unprefixed spec, colors are keyed by mnemonic so eval can look up a
            // single color.
            colors.put(mnemonic, idColor);
            uoms.put(mnemonic, curve != null ? curve.unit() : null);
            // String concatenation means a null prefix would be rendered as the text "null"; this
            // only happens when there are no mnemonics to add.
            fields.add(new FieldInfo(prefix + name, valueType));
        }
        fields.add(new FieldInfo("__color", Type.OBJECT));
        fields.add(new FieldInfo("__uom", Type.STRING));
        return new RowType(new RowFields(new ClauseInfo(fields)));
    }

    /**
     * Sets the value in every column whose mnemonic matches, so a mnemonic listed twice fills both
     * columns. The last two slots get that mnemonic's color and unit, or null for a mnemonic that
     * was not requested.
     */
    public Row eval(String mnemonic, Object value) {
        Object[] values = new Object[mnemonics.size() + 2];
        for (int i = 0; i < mnemonics.size(); i++) {
            if (Objects.equals(mnemonics.get(i), mnemonic))
                values[i] = value;
        }
        values[mnemonics.size()] = colors.get(mnemonic);
        values[mnemonics.size() + 1] = uoms.get(mnemonic);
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
