package net.elsaza.liverig.plugin.widgets;

import net.elsaza.live.Live;
import net.elsaza.pipes.PipeException;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether the host's pipes know a macro, by compiling a reference to it.
 */
public class PipesMacroService {
    @NotNull
    private final Live.Pipes pipes;

    public PipesMacroService(@NotNull Live.Pipes pipes) {
        this.pipes = pipes;
    }

    public boolean macroExists(String name) {
        try {
            pipes.compiler().expression().compileToQueue("@@" + name);
            return true;
        } catch (PipeException e) {
            return false;
        }
    }
}
