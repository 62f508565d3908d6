/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the host's annotation
 * plugin, got through getPluginService.
 */
package net.elsaza.live.plugins.annotations.api;

public interface AnnotationService {
    AnnotationData createOrUpdate(AnnotationData annotation, boolean update, boolean notify) throws Exception;
}
