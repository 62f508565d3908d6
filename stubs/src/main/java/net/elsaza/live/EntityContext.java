/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the store of the
 * host's entities (users, roles, dashboards, setting logs, extensions...), held in memory by
 * net.elsaza.live.host.HostEntities.
 */
package net.elsaza.live;

import java.io.Serializable;

public interface EntityContext {
    <T> EntityList<T> find(CriteriaSpecification<T> specification);

    <T> T findOneOf(CriteriaSpecification<T> specification);

    <T> T get(Class<T> cls, Serializable id);

    void save(Object entity);

    /**
     * Runs the body as one transaction; it throws what the body throws.
     */
    <T, E extends Exception> T inTransaction(Body<T, E> body) throws E;

    @FunctionalInterface
    interface Body<T, E extends Exception> {
        T get() throws E;
    }
}
