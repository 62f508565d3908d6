/*
 * Contract for adding, removing and listing integer favorite IDs.
 */
package net.elsaza.liverig.plugin.assets.favorites;

import java.util.Collection;

public interface FavoritesPartService {
  void addFavorite(Integer favorite);

  void deleteFavorite(Integer favorite);

  Collection<Integer> getAllFavorites();
}
