/*
 * Assembles an AssetTypeServiceImpl around one AssetTypeBase by collecting part services keyed by
 * part key and extra services keyed by class. The constructor checks whether the base is itself a
 * normalizer or state service and registers the matching parts at once. Each add method also hooks
 * observers into the base's own observer collection, so those observers are live before build is
 * called. Only the package-private build produces the service, and it freezes both maps.
 */
package net.elsaza.liverig.plugin.assets;

import com.google.common.collect.ImmutableMap;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;

public class AssetTypeServiceBuilder {
    private final AssetTypeBase base;
    /**
     * Guava's ImmutableMap builder rejects duplicate keys when build runs, so two parts with the
     * same key make build throw IllegalArgumentException.
     */
    private final ImmutableMap.Builder<String, AssetPartService<?>> parts = ImmutableMap.builder();
    private final ImmutableMap.Builder<Class<?>, Object> partServices = ImmutableMap.builder();

    public AssetTypeServiceBuilder(@NotNull AssetTypeBase base) {
        this.base = base;

        // Constructor-time detection means a base that implements both interfaces gets both parts
        // without any call from the caller.
        if (base instanceof AssetNormalizerService) {
            addNormalizerPart(((AssetNormalizerService) base));
        }
        if (base instanceof AssetStateService) {
            addStatePart(((AssetStateService) base));
        }
    }

    public ObserverCollection<AssetObserver> getObservers() {
        return base.getObservers();
    }

    public AssetTypeServiceBuilder addObserver(@NotNull AssetObserver observer) {
        getObservers().addObserver(observer);
        return this;
    }

    public AssetTypeServiceBuilder addPart(@NotNull AssetPartService<?> service) {
        this.parts.put(service.getPartKey(), service);
        return this;
    }

    public <T> AssetTypeServiceBuilder addPartService(@NotNull Class<T> cls, @NotNull T service) {
        this.partServices.put(cls, service);
        return this;
    }

    public AssetTypeServiceBuilder addNormalizerPart(@NotNull AssetNormalizerService service) {
        // The observer receives the base's collection rather than a copy, so it shares the same
        // observer set as the asset type.
        addObserver(new NormalizerPartService.Observer(getObservers()));
        addPart(new NormalizerPartService(service));
        addPartService(AssetNormalizerService.class, service);

        // Every normalizer part also adds the event-type service, so calling
        // addNormalizerEventTypePartService separately as well registers AssetEventTypeService
        // twice and build fails.
        addNormalizerEventTypePartService();

        return this;
    }

    public AssetTypeServiceBuilder addStatePart(@NotNull AssetStateService service) {
        addObserver(new StatePartService.Observer(getObservers()));
        addPart(new StatePartService(service));
        addPartService(AssetStateService.class, service);
        return this;
    }

    public AssetTypeServiceBuilder addNormalizerEventTypePartService() {
        // One instance serves as both an observer of this asset type and the service returned for
        // AssetEventTypeService.class.
        AssetEventTypeServiceImpl service = new AssetEventTypeServiceImpl();
        addObserver(service);
        addPartService(AssetEventTypeService.class, service);
        return this;
    }

    AssetTypeServiceImpl build() {
        return new AssetTypeServiceImpl(base, parts.build(), partServices.build());
    }
}
