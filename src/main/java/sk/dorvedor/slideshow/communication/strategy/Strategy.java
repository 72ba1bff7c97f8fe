package sk.dorvedor.slideshow.communication.strategy;

import sk.dorvedor.slideshow.communication.Community;

/**
 * A step that {@link sk.dorvedor.slideshow.communication.IPv8} runs on its community every few
 * seconds.
 */
public abstract class Strategy<T extends Community> {

    protected final T community;

    public Strategy(final T community) {
        this.community = community;
    }

    /**
     * One round of work. It runs again every few seconds, so each call should finish rather than
     * wait.
     */
    public abstract void takeStep();
}
