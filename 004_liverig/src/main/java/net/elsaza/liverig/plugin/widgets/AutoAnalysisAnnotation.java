/*
 * Represents an annotation posted by auto analysis, with its time range, dashboard, author, colour
 * and asset-specific extra data. It can check that the required fields are present and consistent,
 * and it converts itself into the platform's annotation record with a fixed source.
 */
package net.elsaza.liverig.plugin.widgets;

import com.google.gson.Gson;

import java.util.Map;

import net.elsaza.live.plugins.annotations.api.AnnotationData;

public class AutoAnalysisAnnotation {
    private String uid;
    private String message;
    private String color;
    private Long begin;
    private Long end;
    private Long createdAt;
    private String dashboard;
    private Integer dashboardId;
    private String dashboardSpan;
    private Integer authorId;
    private String authorName;
    private AutoAnalysisAnnotationExtra extra;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public String getDashboard() {
        return dashboard;
    }

    public void setDashboard(String dashboard) {
        this.dashboard = dashboard;
    }

    public Integer getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(Integer dashboardId) {
        this.dashboardId = dashboardId;
    }

    public String getDashboardSpan() {
        return dashboardSpan;
    }

    public void setDashboardSpan(String dashboardSpan) {
        this.dashboardSpan = dashboardSpan;
    }

    public Integer getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public AutoAnalysisAnnotationExtra getExtra() {
        return extra;
    }

    public void setExtra(AutoAnalysisAnnotationExtra extra) {
        this.extra = extra;
    }

    /**
     * Converts an untyped map into the typed extra by serialising it to JSON and reading it back
     * with Gson. Keys that match no field are dropped.
     */
    public void setExtra(Map<?, ?> extra) {
        final Gson GSON = new Gson();
        this.extra = GSON.fromJson(GSON.toJson(extra), AutoAnalysisAnnotationExtra.class);
    }

    /**
     * The source is always "auto-analysis". The message is copied only when it is not empty, and
     * uid is not copied at all.
     */
    public AnnotationData toAnnotationData() {
        AnnotationData annotationData = new AnnotationData();

        annotationData.setDashboard(this.dashboard);
        annotationData.setDashboardId(this.dashboardId);
        annotationData.setDashboardSpan(this.dashboardSpan);
        annotationData.setAuthor(this.authorName);
        annotationData.setAuthorId(this.authorId);
        annotationData.setBegin(this.begin);
        annotationData.setEnd(this.end);
        annotationData.setCreatedAt(this.createdAt);
        annotationData.setColor(this.color);
        annotationData.setSource("auto-analysis");
        annotationData.setExtra(this.extra);

        if (this.message != null && !this.message.isEmpty()) {
            annotationData.setMessage(this.message);
        }

        return annotationData;
    }

    /**
     * Returns true when any required field is missing, blank or negative, or when end is before
     * begin. For example, begin 100 and end 50 give true. Uid and message are never checked, and
     * extra must name both a qualifier and an asset.
     */
    public boolean hasInsufficientFields() {
        return this.authorId == null ||
                this.authorName == null || this.authorName.isEmpty() ||
                this.begin == null || this.begin < 0 ||
                this.end == null || this.end < 0 || this.end < this.begin ||
                this.dashboard == null || this.dashboard.isEmpty() ||
                this.dashboardId == null ||
                this.color == null || this.color.isEmpty() ||
                this.createdAt == null || this.createdAt < 0 ||
                this.extra == null ||
                this.extra.getQualifier() == null ||
                this.extra.getQualifier().isEmpty() ||
                this.extra.getAsset() == null ||
                this.extra.getAsset().isEmpty();
    }
}
