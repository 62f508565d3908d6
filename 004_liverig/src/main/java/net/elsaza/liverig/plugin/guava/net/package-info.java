/**
 * Treats every parameter in the package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package net.elsaza.liverig.plugin.guava.net;

import javax.annotation.ParametersAreNonnullByDefault;
