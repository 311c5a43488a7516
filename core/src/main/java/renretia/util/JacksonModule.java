package renretia.util;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * The Jackson module of the back end's JSON mappers.
 */
public class JacksonModule extends SimpleModule {

    public JacksonModule() {
        // The module's name. Jackson uses it to tell registered modules apart.
        super("renretia");
    }
}
