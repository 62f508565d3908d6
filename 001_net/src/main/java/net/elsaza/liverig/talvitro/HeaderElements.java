package net.elsaza.liverig.talvitro;

/**
 * How much of an object header a list or log query asks for. ID_ONLY asks for the identifiers
 * alone; FULL adds the index, the short header and the full header with its curve descriptions.
 */
public enum HeaderElements {
    ID_ONLY(false, false, false),
    FULL(true, true, true);

    private final boolean index;
    private final boolean shortHeader;
    private final boolean fullHeader;

    HeaderElements(boolean index, boolean shortHeader, boolean fullHeader) {
        this.index = index;
        this.shortHeader = shortHeader;
        this.fullHeader = fullHeader;
    }

    public boolean hasIndex() {
        return index;
    }

    public boolean hasShortHeader() {
        return shortHeader;
    }

    public boolean hasFullHeader() {
        return fullHeader;
    }
}
