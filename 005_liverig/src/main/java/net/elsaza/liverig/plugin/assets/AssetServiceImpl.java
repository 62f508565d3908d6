/*
 * Holds the registered asset types and views in concurrent maps and hands out Live.Action
 * registrations whose closers remove them again. Registering a type builds its service and links
 * the type's per-name observer collection to the builder's observers, to which the factory's
 * relation observer is added. Type observers are told afterwards. Asset observers can be
 * registered by type name at any time, because the per-type collection is created on first use.
 * Views live in a separate map keyed by type and view name.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import net.elsaza.live.Live;
import com.google.common.base.Preconditions;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetServiceImpl implements AssetService, AssetViewService {

    private final ConcurrentMap<String, AssetTypeServiceImpl> types = new ConcurrentHashMap<>();
    /**
     * Entries are never removed, so the same collection object is reused when a type is
     * unregistered and registered again.
     */
    private final ConcurrentMap<String, IndirectObserverCollection<AssetObserver>> observers = new ConcurrentHashMap<>();
    /**
     * Given a type name, yields the observer added to each newly registered type's observer
     * collection.
     */
    private final Function<String, AssetObserver> assetRelationServiceObserverFactory;
    private final ObserverCollection<AssetTypeObserver> typeObservers = new SimpleObserverCollection<>(
            types::keySet,
            AssetTypeLoadedObserver.class,
            AssetTypeLoadedObserver::assetTypeLoaded);
    private final ConcurrentMap<TypeViewPair, AssetTypeViewService<?>> views = new ConcurrentHashMap<>();

    AssetServiceImpl(@NotNull Function<String, AssetObserver> assetRelationServiceObserverFactory) {
        this.assetRelationServiceObserverFactory = assetRelationServiceObserverFactory;
    }

    private IndirectObserverCollection<AssetObserver> observerCollectionFor(@NotNull String type) {
        return observers.computeIfAbsent(type, t -> new IndirectObserverCollection<>());
    }

    @Nullable
    @Override
    public AssetTypeService get(@NotNull String type) {
        return types.get(type);
    }

    @Override
    @NotNull
    public List<String> getTypes() {
        return new ArrayList<>(types.keySet());
    }

    /**
     * The lock on types makes the duplicate check, the map update and the observer linking one
     * step with respect to removeTypeService; type observers are told outside it. Registering the
     * same type a second time throws IllegalStateException.
     */
    private void putTypeService(@NotNull String type, @NotNull AssetTypeServiceImpl service, @NotNull ObserverCollection<AssetObserver> observerCollection) {
        IndirectObserverCollection<AssetObserver> observers = observerCollectionFor(type);
        synchronized (types) {
            observerCollection.addObserver(assetRelationServiceObserverFactory.apply(type));
            Preconditions.checkState(types.putIfAbsent(type, service) == null, "already registered");
            observers.setObserverCollection(observerCollection);
        }
        typeObservers.forEach(observer -> observer.assetTypeRegistered(type, observers));
    }

    private void removeTypeService(@NotNull String type, @NotNull AssetTypeServiceImpl service) {
        IndirectObserverCollection<AssetObserver> observers = observerCollectionFor(type);
        synchronized (types) {
            // Removes the type only if the map still holds this service instance, so closing an
            // old registration cannot drop a newer one for the same type; the per-type collection
            // stays in the map but is unlinked.
            if (types.remove(type, service))
                observers.setObserverCollection(null);
        }
        typeObservers.forEach(observer -> observer.assetTypeUnregistered(type, observers));
    }

    @NotNull
    private AutoCloseable register(@NotNull String type, @NotNull AssetTypeServiceBuilder builder) {
        // The service is built before any lock is taken, and the returned closer undoes exactly
        // this registration.
        AssetTypeServiceImpl service = builder.build();
        putTypeService(type, service, builder.getObservers());
        return () -> removeTypeService(type, service);
    }

    @Override
    public Live.Action register(@NotNull Live live, @NotNull String type, @NotNull AssetTypeServiceBuilder builder) throws Exception {
        // Pairs the closer from register with a label that names the type.
        return live.describeAction("Registered asset type " + type, register(type, builder));
    }

    @Override
    public Live.Action registerObserver(@NotNull Live live, @NotNull String type, @NotNull AssetObserver observer) throws Exception {
        // Works even for a type that is not registered yet, since the per-type collection is
        // created on demand.
        return observerCollectionFor(type).registerObserver(live, observer);
    }

    @Override
    public Live.Action registerTypeObserver(@NotNull Live live, @NotNull AssetTypeObserver observer) throws Exception {
        return typeObservers.registerObserver(live, observer);
    }

    @Override
    public @Nullable AssetTypeViewService<?> getView(@NotNull String type, @NotNull String view) {
        return views.get(new TypeViewPair(type, view));
    }

    @NotNull
    private AutoCloseable registerView(@NotNull String type, @NotNull String view, @NotNull AssetTypeViewService<?> service) {
        TypeViewPair key = new TypeViewPair(type, view);
        // A duplicate type and view pair throws IllegalStateException. The closer removes the
        // entry only while it still maps to this service.
        Preconditions.checkState(views.putIfAbsent(key, service) == null, "already registered");
        return () -> views.remove(key, service);
    }


    @Override
    public Live.Action registerView(@NotNull Live live, @NotNull String type, @NotNull String view, @NotNull AssetTypeViewService<?> service) throws Exception {
        return live.describeAction("Registered asset type " + type + " view " + view, registerView(type, view, service));
    }

    /**
     * The map key for views; equality and hash cover both names, so the same view name under two
     * types gives two keys.
     */
    private static final class TypeViewPair {
        private final String type;
        private final String view;

        private TypeViewPair(@NotNull String type, @NotNull String view) {
            this.type = type;
            this.view = view;
        }

        public String getType() {
            return type;
        }

        public String getView() {
            return view;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TypeViewPair that = (TypeViewPair) o;
            return Objects.equals(type, that.type) && Objects.equals(view, that.view);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, view);
        }
    }
}
