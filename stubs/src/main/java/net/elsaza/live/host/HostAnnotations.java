/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the host's annotation
 * plugin, keeping annotations in memory.
 */
package net.elsaza.live.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.elsaza.live.plugins.annotations.api.AnnotationData;
import net.elsaza.live.plugins.annotations.api.AnnotationService;

class HostAnnotations implements AnnotationService {
    private final List<AnnotationData> annotations = new CopyOnWriteArrayList<>();

    @Override
    public AnnotationData createOrUpdate(AnnotationData annotation, boolean update, boolean notify) {
        if (!annotations.contains(annotation))
            annotations.add(annotation);
        return annotation;
    }
}
