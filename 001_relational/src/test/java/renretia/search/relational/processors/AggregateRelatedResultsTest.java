/*
 * Checks that AggregateRelatedResults gathers the results a given number of related-result hops
 * below a response's top results and stores them as a list in the request attribute named by its
 * var parameter.
 */
package renretia.search.relational.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import renretia.RenreTiaApplication;
import renretia.model.Response;
import renretia.model.Result;

class AggregateRelatedResultsTest {

    private static Result result(String id, Result... related) {
        Result result = new Result();
        result.setId(id);
        for (Result r : related) {
            result.addRelated(r);
        }
        return result;
    }

    /**
     * Each call builds a new processor from the injector and runs init before change; level is an
     * Object so both 1 and "2" are tried, and null leaves it unset.
     */
    private static Set<String> aggregate(Response response, Object level) {
        AggregateRelatedResults processor = RenreTiaApplication.getInstance().getInjector().getInstance(AggregateRelatedResults.class);
        processor.setParameterValue(AggregateRelatedResults.PARAM_VAR, "aggregated");
        if (level != null) {
            processor.setParameterValue(AggregateRelatedResults.PARAM_LEVEL, level);
        }
        MockHttpServletRequest request = new MockHttpServletRequest();
        processor.setHttpRequest(request);
        processor.init();
        processor.change(response);
        return ((List<Result>) request.getAttribute("aggregated")).stream().map(Result::getId).collect(Collectors.toSet());
    }

    @Test
    void theResultsLevelHopsDownAreStoredAsARequestAttribute() {
        // b sits under both r1 and r2 and has c below it, so level 1 is a and b, level 2 is c, and
        // level 3 finds nothing; ids are compared as a set, so a repeated b would go unseen.
        Result shared = result("b", result("c"));
        Response response = new Response();
        response.addResult(result("r1", result("a"), shared));
        response.addResult(result("r2", shared));
        assertEquals(Set.of("r1", "r2"), aggregate(response, null));
        assertEquals(Set.of("a", "b"), aggregate(response, 1));
        assertEquals(Set.of("c"), aggregate(response, "2"));
        assertEquals(Set.of(), aggregate(response, 3));
    }
}
