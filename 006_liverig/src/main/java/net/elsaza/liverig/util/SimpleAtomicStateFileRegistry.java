/*
 * Callback that receives the path of each SimpleAtomicStateFile as it is constructed.
 */
package net.elsaza.liverig.util;

import java.nio.file.Path;

public interface SimpleAtomicStateFileRegistry {

    void register(Path path);

}
