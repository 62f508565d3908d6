/*
 * Guards an AssetTypeViewService for web callers: view reads, creates, updates and deletes are
 * checked against an AssetPerspectivePermission through the AssetPermissionView that the wrapped
 * service derives from an id, a view object or a map, and that view must also report isWeb to
 * pass. Missing data or ids give 404 and refusals 403, using WebService's exceptions. Lists are
 * filtered rather than refused. The getView factory is the only way to build an instance.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebAssetTypeViewService<T> extends WebService implements AssetTypeViewService<T> {

    private final AssetTypeViewService<T> assetTypeViewService;
    private final AssetPerspectivePermission assetPerspectivePermission;

    private WebAssetTypeViewService(@NotNull AssetTypeViewService<T> assetTypeViewService,
                                    @NotNull AssetPerspectivePermission assetPerspectivePermission) {
        this.assetTypeViewService = assetTypeViewService;
        this.assetPerspectivePermission = assetPerspectivePermission;
    }

    /**
     * Throws 404 when no service exists for the type and view pair; the constructor is private, so
     * this is the only way to build one.
     */
    @NotNull
    public static WebAssetTypeViewService<?> getView(@NotNull AssetViewService assetViewService, @NotNull String type,
                                                     @NotNull String view,
                                                     @NotNull AssetPerspectivePermission assetPerspectivePermission) {
        final AssetTypeViewService<?> service = assetViewService.getView(type, view);
        if (service == null) throw new NotFound("Service not found for (" + type + "," + view + ".)");
        return new WebAssetTypeViewService<>(service, assetPerspectivePermission);
    }

    /**
     * A null permission view, a view not marked for the web and a denied user all give the same
     * 403.
     */
    public void checkCanView(@Nullable AssetPermissionView view) {
        if (view == null || !view.isWeb() || !this.assetPerspectivePermission.userCanView(view))
            throw new Forbidden();
    }

    public void checkCanManage(@Nullable AssetPermissionView view) {
        if (view == null || !view.isWeb() || !this.assetPerspectivePermission.userCanManage(view))
            throw new Forbidden();
    }

    /**
     * Null data is a 404, while existing data whose permission view is null gets 403 from the
     * check above.
     */
    public T checkCanView(@Nullable T data) {
        if (data == null) throw new NotFound("View not found.");

        this.checkCanView(this.toPermissionView(data));
        return data;
    }

    /**
     * Unlike the view check there is no 404 for null data; a null permission view gives 403.
     */
    public T checkCanManage(@NotNull T data) {
        this.checkCanManage(this.toPermissionView(data));
        return data;
    }

    /**
     * The map is first turned into a view, and permission is judged on that converted view.
     */
    public T checkCanManage(@NotNull Map<String, ?> map) {
        return this.checkCanManage(this.toView(map));
    }

    /**
     * Looks up the stored item by id, giving 404 when it is unknown, and returns the id so it can
     * be passed straight to the wrapped call.
     */
    public String checkCanManage(@NotNull String id) {
        final AssetPermissionView view = this.toPermissionView(id);
        if (view == null) throw new NotFound("View not found.");

        this.checkCanManage(view);
        return id;
    }

    @NotNull
    @Override
    public Class<T> getViewClass() {
        return this.assetTypeViewService.getViewClass();
    }

    @NotNull
    @Override
    public T toView(@NotNull Map<String, ?> map) {
        return this.assetTypeViewService.toView(map);
    }

    @NotNull
    @Override
    public Map<String, Object> toMap(@NotNull T view) {
        return this.assetTypeViewService.toMap(view);
    }

    @NotNull
    @Override
    public String createFromView(@NotNull T data) throws AssetViewException {
        // Manage permission is judged on the data being created, since no stored item exists yet
        // for it.
        return this.assetTypeViewService.createFromView(this.checkCanManage(data));
    }

    @NotNull
    @Override
    public String createFromView(@NotNull Map<String, ?> map) throws AssetViewException {
        return this.assetTypeViewService.createFromView(this.checkCanManage(map));
    }

    @Override
    public T updateFromView(@NotNull String id, @NotNull T data) throws AssetViewException {
        // Both the stored item and the new data must pass the manage check; arguments evaluate
        // left to right, so an unknown id fails with 404 before the data is checked.
        return this.assetTypeViewService.updateFromView(this.checkCanManage(id), this.checkCanManage(data));
    }

    @Override
    public void deleteFromView(@NotNull String id) throws AssetViewException {
        this.assetTypeViewService.deleteFromView(this.checkCanManage(id));
    }

    @Override
    public T updateFromView(@NotNull String id, @NotNull Map<String, ?> map) throws AssetViewException {
        return this.assetTypeViewService.updateFromView(this.checkCanManage(id), this.checkCanManage(map));
    }

    @Nullable
    @Override
    public T getAsView(@NotNull String id) {
        // Every getAsView overload, including the deprecated ones, builds a GetAsViewParameters
        // and ends in the last overload, where the view check happens.
        return this.getAsView(id, new GetAsViewParameters());
    }

    @Override
    @Deprecated
    @Nullable
    public T getAsView(@NotNull String id, long timestamp) {
        return this.getAsView(id, new GetAsViewParameters.WithTimestamp(timestamp));
    }

    @Override
    @Deprecated
    @Nullable
    public T getAsView(@NotNull String id, long begin, long end) {
        return this.getAsView(id, new GetAsViewParameters.WithRange(begin, end));
    }

    @Nullable
    @Override
    public T getAsView(@NotNull String id, @NotNull Map<String, ?> params) {
        return this.getAsView(id, new GetAsViewParameters(params));
    }

    @Override
    @Deprecated
    @Nullable
    public T getAsView(@NotNull String id, long timestamp, @NotNull Map<String, ?> params) {
        return this.getAsView(id, new GetAsViewParameters.WithTimestamp(timestamp, params));
    }

    @Override
    @Deprecated
    @Nullable
    public T getAsView(@NotNull String id, long begin, long end, @NotNull Map<String, ?> params) {
        return this.getAsView(id, new GetAsViewParameters.WithRange(begin, end, params));
    }

    @Nullable
    @Override
    public T getAsView(@NotNull String id, @NotNull GetAsViewParameters parameters) {
        // A null result from the wrapped service becomes 404, so this never actually returns null.
        return this.checkCanView(this.assetTypeViewService.getAsView(id, parameters));
    }

    @NotNull
    @Override
    public Collection<? extends T> listAsView() throws ViewMethodNotAllowedException {
        // Views the user cannot see are dropped rather than failing the whole list; the isWeb
        // requirement is applied here as well.
        return this.assetTypeViewService.listAsView().stream()
                .filter(it -> {
                    // A null permission view drops the item here, where the single-item checks
                    // would raise 403.
                    final AssetPermissionView view = this.toPermissionView(it);
                    return view != null && view.isWeb() && this.assetPerspectivePermission.userCanView(view);
                })
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull String id) {
        return this.assetTypeViewService.toPermissionView(id);
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull T view) {
        return this.assetTypeViewService.toPermissionView(view);
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull Map<String, ?> map) {
        return this.assetTypeViewService.toPermissionView(map);
    }
}
