/*
 * Holds a facet given as a plain string, keeping both the raw expression and the operator name
 * that precedes its first parenthesis.
 */
package renretia.search.solr.facet.json.query;

public class AggregationRequest extends FacetRequest {

    protected String aggregation;
    protected String expression;

    public AggregationRequest(String expression) {
        this.expression = expression;
        this.aggregation = parse(expression);
    }

    public String getAggregation() {
        return aggregation;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Extract the aggregation operator from the expression
     */
    private static final String parse(String expression) {
        // "sum(price)" yields "sum", and an expression without a parenthesis, such as "unique", is
        // returned whole.
        if (expression.contains("(")) {
            return expression.substring(0, expression.indexOf('('));
        } else {
            return expression;
        }
    }

}
