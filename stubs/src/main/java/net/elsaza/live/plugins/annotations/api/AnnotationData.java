/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: an annotation on a
 * dashboard's time line.
 */
package net.elsaza.live.plugins.annotations.api;

public class AnnotationData {
    private Integer authorId;
    private Integer dashboardId;
    private String author;
    private String dashboard;
    private String color;
    private Long begin;
    private Long end;
    private Long createdAt;
    private String dashboardSpan;
    private String source;
    private String message;
    private Object extra;

    public Integer getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    public Integer getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(Integer dashboardId) {
        this.dashboardId = dashboardId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDashboard() {
        return dashboard;
    }

    public void setDashboard(String dashboard) {
        this.dashboard = dashboard;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Long getBegin() {
        return begin;
    }

    public void setBegin(Long begin) {
        this.begin = begin;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDashboardSpan(String dashboardSpan) {
        this.dashboardSpan = dashboardSpan;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
