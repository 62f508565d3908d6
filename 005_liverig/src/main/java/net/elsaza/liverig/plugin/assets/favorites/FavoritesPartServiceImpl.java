/*
 * Stores the favorite integer IDs of one type for the logged-in user, under that user's private
 * settings node at /assetService/favorites/<type>. Each add or delete reads the whole stored map,
 * edits it as a set, and writes the full map back. The two mutators are synchronized so these
 * read-modify-write steps do not interleave within one instance. The stored form is a map keyed by
 * each ID as a string with the ID as value, and reading uses only the values.
 */
package net.elsaza.liverig.plugin.assets.favorites;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.LoggedUser;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FavoritesPartServiceImpl implements FavoritesPartService {

    @NotNull
    private final LoggedUser loggedUser;

    @NotNull
    private final String type;

    @NotNull
    private final SettingsRoot settings;

    public FavoritesPartServiceImpl(
            @NotNull final LoggedUser loggedUser,
            @NotNull final String type,
            @NotNull final SettingsRoot settings) {
        this.settings = settings;
        this.loggedUser = loggedUser;
        this.type = type;
    }

    @Override
    public synchronized void addFavorite(Integer id) {
        // Duplicates collapse in the set, so adding an existing ID rewrites the same map, and
        // removing an absent ID is harmless.
        Set<Integer> favorites = getFavorites();
        favorites.add(id);
        setFavorites(favorites);
    }

    @Override
    public synchronized void deleteFavorite(Integer id) {
        Set<Integer> favorites = getFavorites();
        favorites.remove(id);
        setFavorites(favorites);
    }

    @Override
    public Collection<Integer> getAllFavorites() {
        return getFavorites();
    }

    @NotNull
    private Set<Integer> getFavorites() {
        // A node that returns null here is treated as having no favorites.
        Map<?, ?> favoritesMap = favoritesSettingNode().get(Map.class);
        if (favoritesMap == null)
            return new HashSet<>();
        // Values that parseValue cannot turn into an integer are dropped rather than failing the
        // whole read.
        return favoritesMap.values()
                .stream()
                .map(FavoritesPartServiceImpl::parseValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    // Stored values may come back as Integer, Double or String depending on serialization
    @Nullable
    private static Integer parseValue(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return (int) value;
        }
        if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        try {
            // Any other type is parsed from its text, so "7" or a Long 7 gives 7, while "1.5" or
            // non-numeric text throws and yields null.
            return Integer.parseInt(value.toString());
        } catch (Exception ex) {
            return null;
        }
    }

    private void setFavorites(Set<Integer> favorites) {
        // Writes a map keyed by each ID's decimal string, e.g. {5, 12} becomes {"5"=5, "12"=12}.
        // An empty set writes an empty map.
        favoritesSettingNode().set(favorites.stream().collect(Collectors.toMap(String::valueOf, i -> i)));
    }

    private SettingsNode favoritesSettingNode() {
        // The node is resolved again on every call from the current logged-in user's ID, so reads
        // and writes follow whichever user getUser returns at that moment.
        return settings.privateUser(loggedUser.getUser().getId())
                .cd("/assetService/favorites").cd(type);
    }
}
