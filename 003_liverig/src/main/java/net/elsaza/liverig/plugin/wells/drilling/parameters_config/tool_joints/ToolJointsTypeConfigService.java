/*
 * Stores the tool joints configuration under the tool_joints key and rejects writes that would
 * leave two tool joints sharing a name. Both the single-entry save and the whole-list set are
 * checked against the configuration stored at the time of the call, before the base service writes
 * anything. A failed check throws BadRequest, and nothing is written.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config.tool_joints;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Objects;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.WebService;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.BaseParametersTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterTypeConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolJointsTypeConfigService extends BaseParametersTypeConfigService<ToolJointsTypeConfig> {

    public static final String TOOL_JOINTS = "tool_joints";

    public ToolJointsTypeConfigService(@NotNull Live live) throws Exception {
        super(live, TOOL_JOINTS, ToolJointsTypeConfig.class);
    }

    @NotNull
    @Override
    public Class<ToolJointsTypeConfig> getTypeClass() {
        return ToolJointsTypeConfig.class;
    }

    /**
     * Skips when there is nothing to check or nothing stored. A stored entry clashes only if its
     * name matches and its id differs. Resaving entry id a named X passes, while a new entry id b
     * named X throws.
     */
    private void validate(@Nullable ToolJointsTypeConfig toolJointsTypeConfig, @Nullable ParameterTypeConfig parameterTypeConfig) {
        if (toolJointsTypeConfig == null || parameterTypeConfig == null) {
            return;
        }

        String name = toolJointsTypeConfig.getName();
        if (Strings.isNullOrEmpty(name)) {
            throw new WebService.BadRequest("Tool joint name can't be empty.");
        }

        Collection<Map<String, Object>> configs = parameterTypeConfig.getConfigs();
        ToolJointsTypeConfig foundToolJoint = configs
                .stream()
                .map(this::fromMap)
                .filter(entry -> entry != null && name.equals(entry.getName()) && !Objects.equals(entry.getId(), toolJointsTypeConfig.getId()))
                .findAny()
                .orElse(null);
        if (foundToolJoint != null) {
            throw new WebService.BadRequest("Tool joint name already exists: " + name);
        }
    }

    /**
     * Checks every incoming entry against the stored configs and against the other entries
     * in the same payload.
     */
    private void validate(@Nullable ParameterTypeConfig data, @Nullable ParameterTypeConfig parameterTypeConfig) {
        if (data == null) {
            return;
        }
        // Collects the names seen so far in this payload: a second entry named A fails add and
        // throws even when nothing is stored. Each entry is first checked against storage, so a
        // clash with storage is reported before one within the payload.
        Set<String> names = new HashSet<>();
        data.getConfigs().forEach(entry -> {
            ToolJointsTypeConfig toolJoint = fromMap(entry);
            validate(toolJoint, parameterTypeConfig);
            if (toolJoint != null && !Strings.isNullOrEmpty(toolJoint.getName()) && !names.add(toolJoint.getName())) {
                throw new WebService.BadRequest("Tool joint name already exists: " + toolJoint.getName());
            }
        });
    }

    @Nullable
    @Override
    public synchronized ToolJointsTypeConfig save(@Nullable Map<String, Object> rawData) {
        validate(fromMap(rawData), super.get());
        return super.save(rawData);
    }

    @Override
    public synchronized ParameterTypeConfig set(@Nullable ParameterTypeConfig data) {
        // Entries are compared with what is stored now, not with what this payload leaves. Giving
        // a stored name to a new id throws even when the payload drops the old entry.
        validate(data, super.get());
        return super.set(data);
    }

}
