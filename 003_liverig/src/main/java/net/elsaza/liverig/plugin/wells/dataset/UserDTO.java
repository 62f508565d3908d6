/*
 * Holds a user's id, username and display name; DatasetStore uses it as a dataset's author.
 */
package net.elsaza.liverig.plugin.wells.dataset;

import net.elsaza.live.UserDef;

public class UserDTO {
    private Integer id;
    private String username;
    private String name;

    public UserDTO(UserDef user){
        this.id = user.getId();
        this.username = user.getUsername();
        this.name = user.getDisplayName();
    }
}
