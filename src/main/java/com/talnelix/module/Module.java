package com.talnelix.module;

/**
 * What the scene graph opens; create() hands it to the engine.
 */
public abstract class Module {

    /**
     * How a link was reached; the engine receives it as toInt().
     */
    public enum LaunchMethod {
        ExternalLink, Recents, Favorites;

        public int toInt() {
            return ordinal();
        }
    }

    public abstract void create();
}
