package net.elsaza.liverig.plugin.guava.util.concurrent;

import net.elsaza.liverig.plugin.guava.annotations.GwtCompatible;

/**
 * Empty supertype kept for GWT emulation.
 */
@GwtCompatible(emulated = true)
abstract class GwtFuturesCatchingSpecialization {}
