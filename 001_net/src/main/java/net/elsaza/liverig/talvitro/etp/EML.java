package net.elsaza.liverig.talvitro.etp;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class EML {

    private static final String BASE_URI = "eml://talvitro20";

    private List<String> tokens;

    private EML(Builder builder) {
        // The built object keeps the builder's own list rather than a copy, so later addPath calls
        // on the same builder also change this URI.
        this.tokens = builder.tokens;
    }

    public String getURI() {
        // This is reached only after tokens(null) was passed to the builder.
        if (tokens == null) {
            return "";
        }

        return Joiner.on("").join(tokens);
    }

    public static final class Builder {
        private List<String> tokens;

        public Builder() {
            tokens = new ArrayList<>();
            tokens.add(BASE_URI);
        }

        /**
         * Replaces the whole token list, base URI included, and later addPath calls append to the
         * list that was passed in.
         */
        public Builder tokens(List<String> val) {
            tokens = val;
            return this;
        }

        public Builder addPath(String path) {
            tokens.add("/");
            tokens.add(path);
            return this;
        }

        public Builder addPath(String path, String id) {
            tokens.add("/");
            tokens.add(path);
            tokens.add("(");
            tokens.add(id);
            tokens.add(")");
            return this;
        }

        public Builder addWell(String id) {
            addPath("Well", id);
            return this;
        }

        public Builder addWellbore(String id) {
            addPath("Wellbore", id);
            return this;
        }

        public Builder addLog(String id) {
            addPath("Log", id);
            return this;
        }

        public Builder addChannelSet(String id) {
            addPath("ChannelSet", id);
            return this;
        }

        public EML build() {
            return new EML(this);
        }

    }


}
