package org.talleto.api.context;

/**
 * The calling application's context, which serves its beans by type.
 */
public interface AppContext {

    <T> T beanForType(Class<T> type);
}
