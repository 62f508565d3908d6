/**
 * Makes parameters non-null by default and flags discarded return values.
 */
@CheckReturnValue
@ParametersAreNonnullByDefault
package net.elsaza.liverig.plugin.guava.eventbus;

import com.google.errorprone.annotations.CheckReturnValue;

import javax.annotation.ParametersAreNonnullByDefault;
