/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the entity store,
 * lists of entities by class held in memory. A transaction runs its body under the store's lock.
 */
package net.elsaza.live.host;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.live.CriteriaSpecification;
import net.elsaza.live.EntityContext;
import net.elsaza.live.EntityList;
import net.elsaza.live.model.User;

class HostEntities implements EntityContext {
    private final Map<Class<?>, List<Object>> entities = new HashMap<>();

    @Override
    public synchronized <T> EntityList<T> find(CriteriaSpecification<T> specification) {
        return new EntityList<>(specification.select(list(specification.entityClass())));
    }

    @Override
    public synchronized <T> T findOneOf(CriteriaSpecification<T> specification) {
        List<T> found = specification.select(list(specification.entityClass()));
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public synchronized <T> T get(Class<T> cls, Serializable id) {
        for (T entity : list(cls)) {
            if (id != null && id.toString().equals(String.valueOf(idOf(entity))))
                return entity;
        }
        return null;
    }

    /**
     * Adds the entity unless the store holds it already.
     */
    @Override
    public synchronized void save(Object entity) {
        List<Object> list = entities.computeIfAbsent(entity.getClass(), cls -> new ArrayList<>());
        if (list.stream().noneMatch(e -> e == entity))
            list.add(entity);
    }

    @Override
    public synchronized <T, E extends Exception> T inTransaction(Body<T, E> body) throws E {
        return body.get();
    }

    /**
     * The enabled user of that name and password, or null.
     */
    synchronized User login(String username, String password) {
        for (User user : list(User.class)) {
            if (user.isEnabled() && user.getUsername().equals(username) && user.getPassword().equals(password))
                return user;
        }
        return null;
    }

    synchronized int nextId(Class<?> cls) {
        return list(cls).size() + 1;
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> list(Class<T> cls) {
        return new ArrayList<>((List<T>) entities.getOrDefault(cls, new ArrayList<>()));
    }

    private static Object idOf(Object entity) {
        try {
            return entity.getClass().getMethod("getId").invoke(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No id in " + entity.getClass().getName(), e);
        }
    }
}
