/**
 * Treats parameters as non-null by default and flags ignored return values.
 */
@ParametersAreNonnullByDefault
@CheckReturnValue
package net.elsaza.liverig.plugin.guava.math;

import com.google.errorprone.annotations.CheckReturnValue;

import javax.annotation.ParametersAreNonnullByDefault;
