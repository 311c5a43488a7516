package renretia.util;

/**
 * Encoder handed to the processors by the injector.
 */
public class Encoder {
}
