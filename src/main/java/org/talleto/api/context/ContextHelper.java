package org.talleto.api.context;

import lombok.experimental.UtilityClass;

/**
 * Holds the context that the calling application binds once at start.
 */
@UtilityClass
public class ContextHelper {

    private static volatile AppContext context;

    public static void bind(AppContext appContext) {
        context = appContext;
    }

    public static AppContext get() {
        return context;
    }
}
