package renretia.processor;

import renretia.model.Query;

/**
 * Changes a query before it is searched.
 */
public class QueryProcessor extends Processor<Query> {

}
