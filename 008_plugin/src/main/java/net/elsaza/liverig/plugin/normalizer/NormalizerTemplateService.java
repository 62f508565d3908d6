/*
 * Stores normalizer templates as child settings nodes under "normalizationTemplates", one child
 * per template id, and reads them back with author display names added. New ids come from a
 * counter kept in a separate settings node. Save stamps the id, authors and dates, then writes the
 * whole template to its node. Every read goes through fillTemplateWithUserName: a missing template
 * becomes a NOT_FOUND web error, and names are set on a new NormalizerTemplate built from the one
 * read. Logged versions are read through SettingLogReader from the same per-id node.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.model.SettingLog;
import net.elsaza.live.model.User;
import net.elsaza.live.queries.AllUsers;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.settings.SettingLogReader;
import net.elsaza.liverig.util.SafeConsumer;
import net.elsaza.pipes.time.Clock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalizerTemplateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(NormalizerTemplateResource.class);

    /**
     * Parent node whose children each hold one template, named by template id.
     */
    @NotNull
    private final SettingsNode templatesRoot;

    /**
     * Holds the next id to hand out as a Long. It is read and advanced only in newTemplateId.
     */
    @NotNull
    private final SettingsNode nextIdNode;

    @NotNull
    private final Clock clock;

    @NotNull
    private final LoggedUser loggedUser;

    @NotNull
    private final EntityContext context;

    @NotNull
    private final Live live;

    @NotNull
    private final AllUsers allUsers;

    private static final String NORMALIZATION_TEMPLATE_ROOT = "normalizationTemplates";

    private static final String NEXT_TEMPLATE_ID = "nextTemplateId";

    public NormalizerTemplateService(@NotNull Live live,
                                     @NotNull LoggedUser loggedUser,
                                     @NotNull EntityContext context) {
        // Both nodes are resolved once from the settings home, so every later read and write uses
        // the same two paths.
        this.templatesRoot = live.settings().home().cd(NORMALIZATION_TEMPLATE_ROOT);
        this.nextIdNode = live.settings().home().cd(NEXT_TEMPLATE_ID);
        this.clock = live.time().clock();
        this.loggedUser = loggedUser;
        this.context = context;
        this.live = live;
        this.allUsers = new AllUsers();
    }

    @NotNull
    List<NormalizerTemplate> getTemplates() {
        ArrayList<NormalizerTemplate> templates = new ArrayList<>();
        // Each child is read as a template and given user names inside a SafeConsumer wrapper. A
        // child that reads as null reaches fillTemplateWithUserName and triggers its NOT_FOUND
        // exception inside that wrapper.
        templatesRoot.children()
                .forEach(SafeConsumer.safeConsumer(settingsNode ->
                        templates.add(fillTemplateWithUserName(settingsNode.get(NormalizerTemplate.class)))
                ));
        // Sorts by name with null names last. For example, "b", null, "a" becomes "a", "b", null.
        templates.sort(Comparator.comparing(NormalizerTemplate::getName, Comparator.nullsLast(Comparator.naturalOrder())));
        return templates;
    }

    @Nullable
    public NormalizerTemplate get(@NotNull String id) {
        // An id with no stored template reads as null here. fillTemplateWithUserName turns that
        // into a 404 instead of a null return.
        NormalizerTemplate template = this.templatesRoot.cd(id).get(NormalizerTemplate.class);
        return fillTemplateWithUserName(template);
    }

    @NotNull
    Collection<SettingLogData> getTemplateLoggedVersions(@NotNull String id) {
        // Null log entries are dropped. Each remaining entry then gets its author from the
        // template JSON stored in that entry.
        SettingLogReader loggedReader = new SettingLogReader(context, templatesRoot.cd(id));
        return loggedReader.loggedSettingsExact()
                .filter(Objects::nonNull)
                .map(this::getSettingLogDataWithAuthorAsLastUser)
                .collect(Collectors.toList());
    }

    @NotNull
    private SettingLogData getSettingLogDataWithAuthorAsLastUser(SettingLog settingLog) {
        // The author comes from the logged template's lastModificationAuthor, not from the log
        // entry, so each version shows who saved it. Any parse or lookup failure is logged and
        // leaves the author null instead of failing the whole list.
        User lastModificationAuthor = null;
        try {
            lastModificationAuthor = live.data().getContext()
                    .get(User.class, LiveJson.fromJson(settingLog.getNewValue(), NormalizerTemplate.class).getLastModificationAuthor());
        } catch (Exception e) {
            LOGGER.error("Error retrieving template last modification author", e);
        }
        return new SettingLogData(
                settingLog.getId(),
                lastModificationAuthor,
                settingLog.getDateCreated(),
                settingLog.getSettingId(),
                settingLog.getNewValue());
    }

    @Nullable
    NormalizerTemplate loggedTemplateById(@NotNull String id, @NotNull Integer settingsId) {
        // Uses the same reader as the version list. The chosen entry is parsed as a template and
        // decorated, so a null result from the reader ends in NOT_FOUND.
        SettingLogReader loggedReader = new SettingLogReader(context, templatesRoot.cd(id));
        return fillTemplateWithUserName(loggedReader.loggedSettingsById(settingsId, NormalizerTemplate.class));
    }

    @NotNull
    public String save(@NotNull NormalizerTemplate normalizerTemplate) {
        // A null id marks a new template: it gets a fresh id, the current user as author, and a
        // creation date. An existing template keeps those fields as the caller sent them.
        if (normalizerTemplate.getId() == null) {
            normalizerTemplate.setId(newTemplateId());
            normalizerTemplate.setAuthor(loggedUser.getUser().getId());
            normalizerTemplate.setDateCreated(clock.now());
        }
        // Every save updates the modification date and last author, then overwrites the whole node
        // for that id.
        normalizerTemplate.setDateModified(clock.now());
        normalizerTemplate.setLastModificationAuthor(loggedUser.getUser().getId());
        this.templatesRoot.cd(normalizerTemplate.getId()).set(normalizerTemplate);
        return normalizerTemplate.getId();
    }

    public void delete(@NotNull String id) {
        this.templatesRoot.cd(id).delete();
    }

    /**
     * synchronized so concurrent saves through this instance cannot read the same counter value. A
     * missing or zero counter starts at 1: a missing node gives id "1" and stores 2.
     */
    private synchronized String newTemplateId() {
        Long id = nextIdNode.get(Long.class);
        if (id == null || id == 0L) {
            id = 1L;
        }
        nextIdNode.set(id + 1L);
        return id.toString();
    }

    private NormalizerTemplate fillTemplateWithUserName(NormalizerTemplate template) {
        // A missing template surfaces as HTTP 404 to callers of every read method.
        if (template == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
        NormalizerTemplate normalizerTemplate = new NormalizerTemplate(template);

        // Name lookups use the ids of the template passed in. A failed lookup is logged and leaves
        // the name unset, and the template is still returned.
        if (normalizerTemplate.getAuthor() != null) {
            User author = null;
            try {
                author = live.data().getContext().get(User.class, template.getAuthor());
            } catch (Exception e) {
                LOGGER.error("Error retrieving template author", e);
            }

            if (author != null) {
                normalizerTemplate.setAuthorName(author.getDisplayName());
            }
        }

        // Same pattern for the last modifier: any failure only leaves its display name unset.
        if (normalizerTemplate.getLastModificationAuthor() != null) {
            User lastModificationAuthor = null;
            try {
                lastModificationAuthor = live.data().getContext().get(User.class, template.getLastModificationAuthor());
            } catch (Exception e) {
                LOGGER.error("Error retrieving template last modification author", e);
            }

            if (lastModificationAuthor != null) {
                normalizerTemplate.setLastModificationAuthorName(lastModificationAuthor.getDisplayName());
            }
        }

        return normalizerTemplate;
    }
}
