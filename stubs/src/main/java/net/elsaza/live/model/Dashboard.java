/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a dashboard.
 */
package net.elsaza.live.model;

public class Dashboard {
    private Integer id;
    private String title;
    private Long dateModified;
    private VisibilityStatus visibility;
    private Perspective perspective;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Long getDateModified() {
        return dateModified;
    }

    public VisibilityStatus getVisibility() {
        return visibility;
    }

    public Perspective getPerspective() {
        return perspective;
    }
}
