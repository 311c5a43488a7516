package renretia.processor;

import renretia.model.Response;

/**
 * Changes a response after it was searched.
 */
public class ResponseProcessor extends Processor<Response> {

}
