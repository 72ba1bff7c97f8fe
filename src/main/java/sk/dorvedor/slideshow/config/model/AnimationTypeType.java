package sk.dorvedor.slideshow.config.model;

/**
 * Transition of a panel, by the names of TransitionType.
 */
public enum AnimationTypeType {
    /**
     * Constant names are the XML values. Renaming one makes existing files fail to parse.
     */
    NONE,
    CROSSFADE,
    CROSSFADE_TRUE
}
