/*
 * Builds the pipes query text and the Query objects that fill an AutoAnalysisAnnotation with
 * statistics and curve points for one qualifier over a timestamp span. Each public method first
 * creates a result holder and attaches it to the annotation's extra. It then returns a Query whose
 * listener writes incoming rows into that holder; running the query is left to the caller.
 * linearRegression reads coefficients that the general-analysis listener stored, so it only yields
 * a query after that one has run. All expressions share the same source filter, adjustment text,
 * quoted qualifier and span.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.util.SyncQuery;

public class AutoAnalysisExpressions {
    /**
     * Source event type; when null, the source is built from the first key of lookupValues
     * instead.
     */
    private String eventType;
    private String qualifier;
    private Long begin;
    private Long end;
    private List<String> computeFields;
    private Map<String, List<String>> lookupValues;
    /**
     * Inserted verbatim between the source filter and the mnemonic condition of every expression;
     * the service passes its configured index property here.
     */
    private String adjustTimestamp;

    public AutoAnalysisExpressions(String eventType, String qualifier, Long begin, Long end, List<String> computeFields,
                                   Map<String, List<String>> lookupValues, String adjustTimestamp) {
        this.eventType = eventType;
        this.qualifier = qualifier;
        this.begin = begin;
        this.end = end;
        this.computeFields = computeFields;
        this.lookupValues = lookupValues;
        this.adjustTimestamp = adjustTimestamp;
    }

    /**
     * Picks the query source: the quoted event type when set, otherwise a lookup expression on the
     * first key of lookupValues. The service builds that map with a single key, so the first key
     * is the only one.
     */
    private String filter() {
        if (eventType != null)
            return quote(eventType);
        else {
            String lookupId = lookupValues.keySet().stream().findFirst().get();
            return PipesExpressions.lookupImpl(lookupId) + "@@lookupValue";
        }
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled
     * again; it's becomes 'it\'s' and a\b becomes 'a\\b'.
     */
    private static String quote(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * With begin 1000 and end 2000 this yields from ts 1000 to ts 2000, shared by all three
     * queries.
     */
    private String getPipesTimeSpan() {
        return "from ts " + begin + " to ts " + end;
    }

    /**
     * Produces one aggregated expression: timestamp, then one aggregate per recognised compute
     * field in the requested order, then the index unit. Names the switch does not match, such as
     * derivatives, add nothing here. A repeated name adds its column again.
     */
    private String getGeneralFieldsExpression() {
        StringBuilder expr = new StringBuilder(filter() + " " + adjustTimestamp + " mnemonic!: " + quote(qualifier) + " => timestamp");

        // compute fields
        for (String field : computeFields) {
            switch (field) {
                case "min":
                    expr.append(", min(value#) as min");
                    break;
                case "max":
                    expr.append(", max(value#) as max");
                    break;
                case "avg":
                    expr.append(", avg(value#) as avg");
                    break;
                case "stdev":
                    expr.append(", stdev(value#) as stdev");
                    break;
                // The listener in generalAnalysis expects the linearRegression column to be a map
                // holding coefficients, slope, intercept and correlation.
                case "linreg":
                    expr.append(", (mregression(value#) as coefficients");
                    expr.append(", expand regression(value#)) as linearRegression");
                    break;
            }
        }
        // Appended whatever fields were requested, so the listener can always fill the index unit
        // on the extra.
        expr.append(", index_uom as indexUnit");

        expr.append(" at the end");
        return expr.toString();
    }

    /**
     * One row per item, with y taken from the two stored regression coefficients applied to the
     * item timestamp and x as the timestamp. This traces the fitted line over the same span as the
     * original curve.
     */
    private String getLinearRegressionExpression(Double coefa, Double coefb) {
        String expr = filter() + " " + adjustTimestamp + " mnemonic!: " + quote(qualifier) + " =>";
        expr += " mregression.apply((" + coefa + ", " + coefb + "), timestamp()) as y, timestamp# as x every item";
        return expr;
    }

    /**
     * One row per item with the raw value as y and the timestamp as x, feeding the points that
     * Derivatives later differentiates.
     */
    private String getOriginalCurveExpression() {
        return filter() + " " + adjustTimestamp + " mnemonic!: " + quote(qualifier) + " => value# as y, timestamp# as x";
    }

    /**
     * Requires the annotation to already carry an extra, as the service sets up. A fresh
     * GeneralAnalysis is attached before the query exists, so the listener fills it by reference
     * while the query runs.
     */
    public Query generalAnalysis(AutoAnalysisAnnotation annotation) {
        String expr = getGeneralFieldsExpression();
        String span = getPipesTimeSpan();

        GeneralAnalysis generalAnalysis = new GeneralAnalysis();
        AutoAnalysisAnnotationExtra extra = annotation.getExtra();
        extra.setGeneralAnalysis(generalAnalysis);
        // All three queries use the same span, lookup values and history reduction; only
        // expression, description and listener differ.
        return new Query(expr)
                .span(span)
                .lookupValues(lookupValues)
                .reduceHistory("@compress 640, 6400, (itermap(*) |> value#) by " +
                        "*[@@0]:object:compile.map(explode @@group)")
                .description("auto analysis - general fields")
                .listenWith(new SyncQuery.Listener() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history) {
                        // A column is copied only when it has the expected runtime type; missing
                        // or differently typed values leave the field as it was. Later rows
                        // overwrite values from earlier ones.
                        for (Map<String, Object> data : event) {
                            if (data.get("min") instanceof Double)
                                generalAnalysis.setMin((Double)data.get("min"));
                            if (data.get("indexUnit") instanceof String)
                                extra.setIndexUnit((String)data.get("indexUnit"));
                            if (data.get("max") instanceof Double)
                                generalAnalysis.setMax((Double)data.get("max"));
                            if (data.get("avg") instanceof Double)
                                generalAnalysis.setAvg((Double)data.get("avg"));
                            if (data.get("stdev") instanceof Double)
                                generalAnalysis.setStdev((Double)data.get("stdev"));
                            // Each row carrying a map replaces the extra's LinearRegression with a
                            // new one. Its presence is what makes the service build the regression
                            // query.
                            if (data.get("linearRegression") instanceof Map) {
                                Map<String, Object> linreg = (Map<String, Object>)data.get("linearRegression");
                                extra.setLinearRegression(new LinearRegression());
                                if (linreg.get("coefficients") instanceof List) {
                                    List<Double> coeff = (List<Double>)linreg.get("coefficients");
                                    // Only the first two coefficients are kept. With fewer than
                                    // two, coefficients stay unset and linearRegression later
                                    // returns null.
                                    if (coeff.size() > 1) {
                                        Double c1 = coeff.get(0);
                                        Double c2 = coeff.get(1);
                                        extra.getLinearRegression().setCoefficients(new Double[]{c1, c2});
                                    }
                                }
                                if (linreg.get("slope") instanceof Double)
                                    extra.getLinearRegression().setSlope((Double)linreg.get("slope"));
                                if (linreg.get("intercept") instanceof Double)
                                    extra.getLinearRegression().setIntercept((Double)linreg.get("intercept"));
                                if (linreg.get("correlation") instanceof Double)
                                    extra.getLinearRegression().setCorrelation((Double)linreg.get("correlation"));
                            }
                        }
                    }
                });
    }

    /**
     * Must run after generalAnalysis on the same annotation, because the points list is stored in
     * the GeneralAnalysis that call attached. The list grows as events arrive.
     */
    public Query originalCurve(AutoAnalysisAnnotation annotation) {
        String expr = getOriginalCurveExpression();
        String span = getPipesTimeSpan();

        List<CurvePoint> points = new ArrayList<>();
        annotation.getExtra().getGeneralAnalysis().setOriginalCurvePoints(points);
        return new Query(expr)
                .span(span)
                .lookupValues(lookupValues)
                .reduceHistory("@compress 640, 6400, (itermap(*) |> value#) by " +
                        "*[@@0]:object:compile.map(explode @@group)")
                .description("auto analysis - original points")
                .listenWith(new SyncQuery.Listener() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history) {
                        for (Map<String, Object> data : event) {
                            // The casts are unchecked, so a non-Double value throws
                            // ClassCastException, while an absent column gives a null coordinate.
                            Double timestamp = (Double)data.get("timestamp");
                            Double x = (Double)data.get("x");
                            Double y = (Double)data.get("y");
                            points.add(new CurvePoint(timestamp, x, y));
                        }
                    }
                });
    }

    /**
     * Returns null when no regression was recorded or fewer than two coefficients are present.
     * Otherwise the returned query fills a new points list on the existing LinearRegression.
     */
    public Query linearRegression(AutoAnalysisAnnotation annotation) {
        if (annotation.getExtra().getLinearRegression() == null)
            return null;

        Double[] coefficients = annotation.getExtra().getLinearRegression().getCoefficients();
        if (coefficients != null && coefficients.length >= 2) {
            String expr = getLinearRegressionExpression(coefficients[0], coefficients[1]);
            String span = getPipesTimeSpan();

            List<CurvePoint> points = new ArrayList<>();
            annotation.getExtra().getLinearRegression().setPoints(points);
            return new Query(expr)
                    .span(span)
                    .lookupValues(lookupValues)
                    .reduceHistory("@compress 640, 6400, (itermap(*) |> value#) by " +
                            "*[@@0]:object:compile.map(explode @@group)")
                    .description("auto analysis - linear regression points")
                    .listenWith(new SyncQuery.Listener() {
                        @Override
                        public void onEvent(QueryEvent event, boolean history) {
                            for (Map<String, Object> data : event) {
                                Double timestamp = (Double)data.get("timestamp");
                                Double x = (Double)data.get("x");
                                Double y = (Double)data.get("y");
                                points.add(new CurvePoint(timestamp, x, y));
                            }
                        }
                    });
        } else {
            return null;
        }
    }
}
