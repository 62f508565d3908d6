/*
 * Accepts every EventBuilder call and does nothing with it, so whatever a parser writes here is
 * lost. No state is kept, and the overrides drop the interface's IOException because nothing here
 * can fail.
 */
package net.elsaza.liverig.parser;

/**
 * Drops everything written to it; parsers write hidden elements here.
 */
public class EventDiscarder implements EventBuilder {
    /**
     * No begin/end pairing is checked, so unbalanced or out-of-order calls are accepted as well.
     */
    @Override
    public void beginEvent() {
    }

    @Override
    public void endEvent() {
    }

    @Override
    public void beginObject() {
    }

    @Override
    public void endObject() {
    }

    @Override
    public void beginArray() {
    }

    @Override
    public void endArray() {
    }

    @Override
    public void name(String name) {
    }

    @Override
    public void value(String value) {
    }

    @Override
    public void value(double value) {
    }

    @Override
    public void value(long value) {
    }

    @Override
    public void value(boolean value) {
    }

    @Override
    public void nullValue() {
    }
}
