/*
 * Runs a slideshow player on its own InterruptableThread: each loop pass first runs any externally
 * queued runnables, then plays one playlist item forward or backward and sleeps for its length,
 * preloading the next item partway through. When the item or the playlist has a sync code, play
 * announces the item through CommunicationService and, if that send succeeds, blocks on lock until
 * confirmPlay wakes it; confirmPrepare lets incoming announcements choose what gets preloaded.
 * Subclasses supply playInternal and prepareInternal. nextToPlay is shared with caller threads,
 * and clearing it forces a fresh resolve on the next pass. Nothing plays until start is called,
 * and stop ends the loop.
 */
package sk.dorvedor.slideshow.gui;

import java.util.concurrent.ConcurrentLinkedQueue;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.gui.play.NothingToPlay;
import sk.dorvedor.slideshow.gui.play.ToPlay;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.InterruptableRunnable;
import sk.dorvedor.slideshow.utils.InterruptableThread;

/**
 * Abstract parent of all items. This object runs in extra thread to allow
 * synchronous playing of item.
 */
public abstract class ItemThread implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ItemThread.class);

    /**
     * Wait override in milliseconds for the current item; 0 means the item's own length is used.
     * It is reset to 0 at the start of every item.
     */
    private long setLength;
    private volatile boolean shouldStop = false;
    protected final boolean mainPanel;
    /**
     * Set by interruptAndBackward and consumed once by run, so only one step goes backward.
     */
    private boolean backward = false;

    protected volatile ToPlay currentToPlay;
    /**
     * Preloaded item. Null makes runFromPlaylist resolve the next item again instead of reusing
     * it.
     */
    private volatile ToPlay nextToPlay;

    private final InterruptableThread running;

    private final ToPlayResolver toPlayResolver = new ToPlayResolver();
    private CurrentPlaylistResolver currentPlaylistResolver;

    private final ConcurrentLinkedQueue<InterruptableRunnable> toRunQueue = new ConcurrentLinkedQueue<>();
    /**
     * Single slot: a second addToRunEventually before the first one runs replaces it.
     */
    private volatile InterruptableRunnable eventualToRun = null;

    private volatile boolean paused;
    private volatile boolean itemWasPaused;

    /**
     * True while play is waiting for a confirmation. It starts true, so confirmPrepare is ignored
     * until a confirmPlay call has cleared it.
     */
    private boolean waitingForConfirmPlay = true;

    private String playlistSyncCode;

    protected String lastFileName;

    /**
     * Guards the confirmation fields and the wait/notify handshake between play and the confirm
     * methods.
     */
    private final Object lock = new Object();

    /**
     * Filled when a peer confirms the preloaded item before this thread reaches it, so play can
     * skip sending and waiting for that item.
     */
    private Integer confirmedPosition = null;
    private String confirmedCode = null;

    /**
     * Id of the item being shown, null between items; interruptIfPlayId compares against it.
     */
    private volatile Integer currentPlayId;

    protected ItemThread(String name, boolean mainPanel) {
        this.running = new InterruptableThread(this, name);
        this.mainPanel = mainPanel;
    }

    /**
     * Static form used by the lambda in interruptIfPlayId.
     */
    public static boolean isCurrentPlayId(ItemThread itemThread, int playId) {
        return itemThread.isPlayIdEqual(playId);
    }

    /**
     * Takes one queued runnable per call. The confirmation fields are cleared because the runnable
     * replaces the playlist item they referred to. The checkInterrupt between the two steps lets a
     * pending interrupt stop the thread before the eventual runnable runs.
     */
    private void checkExternalToRun() throws InterruptedException {
        InterruptableRunnable ir = toRunQueue.poll();
        if (ir != null) {
            confirmedPosition = null;
            confirmedCode = null;
            if (this.mainPanel) {
                ItemCounter.finishLastItem();
            }
            ir.run();
        }
        running.checkInterrupt();

        if (eventualToRun != null) {
            ir = eventualToRun;
            eventualToRun = null;
            confirmedPosition = null;
            confirmedCode = null;
            if (this.mainPanel) {
                ItemCounter.finishLastItem();
            }
            ir.run();
        }
    }

    /**
     * Takes milliseconds. For example, position 3725000 with duration 0 gives "(01:02:05)", and
     * with duration 7200000 gives "(01:02:05 / 02:00:00)". A negative position gives "".
     */
    protected static String formatPositionDuration(int position, int duration) {
        if (position < 0) {
            return "";
        }
        position /= 1000;
        duration /= 1000;
        if (duration <= 0) {
            return String.format("(%02d:%02d:%02d)",
                    position / 3600,
                    (position % 3600) / 60,
                    (position % 60));
        } else {
            return String.format("(%02d:%02d:%02d / %02d:%02d:%02d)",
                    position / 3600,
                    (position % 3600) / 60,
                    (position % 60),
                    duration / 3600,
                    (duration % 3600) / 60,
                    (duration % 60));
        }
    }

    private long getCurrentMillis() {
        // Monotonic clock, so changing the wall clock does not stretch or cut the waits.
        return System.nanoTime() / 1000000L;
    }

    /**
     * Keeps the current item while it can still step in the requested direction. Otherwise it asks
     * the resolver for offset 1 forward, -1 backward with nothing preloaded, or -2 backward when
     * an item is preloaded. A missing playlist yields a 3-second NothingToPlay and clears
     * playlistSyncCode.
     */
    private ToPlay getNextFromPlaylist(ToPlay current, boolean forward) {
        if (current != null && (current.canGoForward() && forward || current.canGoBackward() && !forward)) {
            return current;
        }

        final PlaylistWrapper playlist = currentPlaylistResolver.resolveCurrentPlaylist();
        if (playlist == null) {
            LOG.error("Current playlist is null");
            playlistSyncCode = null;
            return new NothingToPlay(true).setLength(3);
        }
        playlistSyncCode = playlist.getSyncCode();
        final ToPlay toPlay = toPlayResolver.resolve(
                playlist, forward ? 1 : (nextToPlay == null ? -1 : -2));
        // Secondary panels drop the item's sync code, so they synchronise only by playlist code
        // and position.
        if (!mainPanel) {
            toPlay.setSyncCode(null);
        }
        return toPlay;
    }

    private boolean isPlayIdEqual(int playId) {
        return currentPlayId != null && currentPlayId.equals(playId);
    }

    /**
     * Syncs only if a playlist or item code exists and no peer has already confirmed this position
     * or code. In that case it sends the item code, or else the playlist code plus the position.
     * If the send fails, the item plays at once. If it succeeds, the thread waits for confirmPlay,
     * and an interrupt during the wait throws out of play. Every branch clears nextToPlay so the
     * following pass resolves afresh.
     */
    private void play(ToPlay toPlay) throws InterruptedException, CantShowException {
        synchronized (lock) {
            if (playlistSyncCode != null || toPlay.getSyncCode() != null) {
                if (confirmedPosition == null || !confirmedPosition.equals(toPlay.getPosition())) {
                    if (confirmedCode == null || !confirmedCode.equals(toPlay.getSyncCode())) {
                        if (!CommunicationService.sendRunNext(
                                toPlay.getSyncCode() != null ? toPlay.getSyncCode() : playlistSyncCode,
                                toPlay.getSyncCode() == null ? toPlay.getPosition() : null)) {
                            confirmedPosition = null;
                            confirmedCode = null;
                            nextToPlay = null;
                        } else {
                            waitingForConfirmPlay = true;
                            nextToPlay = null;
                            LOG.trace("Waiting for: {}", currentToPlay);
                            lock.wait();
                        }
                    } else {
                        confirmedPosition = null;
                        confirmedCode = null;
                        nextToPlay = null;
                    }
                } else {
                    confirmedPosition = null;
                    confirmedCode = null;
                    nextToPlay = null;
                }
            } else {
                confirmedPosition = null;
                confirmedCode = null;
                nextToPlay = null;
            }
        }
        LOG.trace("Playing: {}", currentToPlay);
        currentPlayId = toPlay.getPlayId();
        playInternal(toPlay);
    }

    /**
     * With null, which runFromPlaylist passes, it resolves the next item and announces it. With a
     * position from confirmPrepare, it advances until that position is reached, giving up after
     * landing on position 0 a second time or after 200 steps. prepareInternal still runs on
     * whatever item was reached.
     */
    private void prepare(Integer runPosition) {
        synchronized (lock) {
            if (nextToPlay == null || (runPosition != null && runPosition != nextToPlay.getPosition())) {
                if (runPosition != null) {
                    int zeroPositions = 0;
                    int times = 0;
                    while (nextToPlay == null || nextToPlay.getPosition() != runPosition) {
                        nextToPlay = getNextFromPlaylist(currentToPlay, true);
                        if (nextToPlay.getPosition() == 0 && ++zeroPositions > 1 || ++times > 200) {
                            LOG.error("Requested position is {}, but active playlist can't reach this position", runPosition);
                            break;
                        }
                    }
                } else {
                    nextToPlay = getNextFromPlaylist(currentToPlay, true);
                    if (nextToPlay.getSyncCode() != null) {
                        CommunicationService.sendPrepareNext(nextToPlay.getSyncCode(), null, nextToPlay.getLength());
                    } else if (playlistSyncCode != null) {
                        CommunicationService.sendPrepareNext(playlistSyncCode, nextToPlay.getPosition(), null);
                    }
                }
                prepareInternal(nextToPlay);
            }
        }
    }

    /**
     * Maps a peer's sync code to a file name through FileDataDao. A code that is already
     * preloaded, or that maps to no file, leaves nextToPlay unchanged, and lookup errors are only
     * logged.
     */
    private void prepare(String syncCode, int length) {
        if (nextToPlay != null && syncCode.equals(nextToPlay.getSyncCode())) {
            return;
        }
        try {
            final String fileName = FileDataDao.getInstance().getFileNameBySyncCode(syncCode);
            LOG.trace("Received sync code '{}' was translated to file mame '{}'", syncCode, fileName);
            if (fileName != null) {
                nextToPlay = toPlayResolver.resolveFile(fileName, length);
                prepareInternal(nextToPlay);
            }
        } catch (Exception ex) {
            LOG.warn("Can't resolve item for sync code '{}'", syncCode, ex);
        }
    }

    /**
     * Going forward reuses the preloaded item. Going backward, or with nothing preloaded, resolves
     * a new item and announces it as the next one.
     */
    private void runFromPlaylist(boolean forward) throws InterruptedException {
        running.checkInterrupt();
        // Get and preload first/next item from playlist
        if (nextToPlay != null && forward) {
            currentToPlay = nextToPlay;
        } else {
            currentToPlay = nextToPlay = getNextFromPlaylist(currentToPlay, forward);
            if (nextToPlay.getSyncCode() != null) {
                CommunicationService.sendPrepareNext(nextToPlay.getSyncCode(), null, nextToPlay.getLength());
            } else if (playlistSyncCode != null) {
                CommunicationService.sendPrepareNext(playlistSyncCode, currentToPlay.getPosition(), null);
            }
        }
        setLength = 0;
        itemWasPaused = false;
        try {
            lastFileName = currentToPlay.getFileName();
            running.checkInterrupt();

            // Play item
            play(currentToPlay);

            // Wait for finish
            final long itemLength;
            // clearNext on another thread can null currentToPlay while the item plays.
            if (currentToPlay != null) {
                itemLength = (currentToPlay.getLength() * 1000L);
            } else {
                itemLength = 500L;
            }

            long now = getCurrentMillis();
            long shouldEnd = now + itemLength;

            // Items longer than 12 s get an initial 5 s sleep before the remaining time is
            // measured. The setLength override below is then applied from the item's start time.
            if (itemLength > 12000) {
                running.sleepWait(5000);
            }

            // override when setLength() was used
            if (setLength != 0) {
                shouldEnd = now + setLength;
            }

            now = getCurrentMillis();
            long diff = shouldEnd - now;
            // Example: for a 20 s item, after the 5 s sleep diff is 15000, so toSleep is min(6000,
            // 5000) = 5000. The thread sleeps 10000 ms, preloads, then sleeps about 5000 ms more.
            if (diff > 800) {
                // Sleep until 2/5 of the remaining time (at most 5 s) is left for preloading
                long toSleep = Math.min(2L * diff / 5L, 5000);
                running.sleepWait(diff - toSleep);
            }

            // Preload next item
            this.prepare(null);

            running.sleepWait(shouldEnd - getCurrentMillis());

            // Item was paused, wait until it isn't
            while (itemWasPaused) {
                itemWasPaused = false;
                while (paused) {
                    running.sleepWait(1000);
                }

                if (setLength != 0) {
                    running.sleepWait(currentToPlay != null ? (currentToPlay.getLength() * 1000L) : 500L);
                }
            }

        } catch (CantShowException ex) {
            LOG.warn("Can't show {}: {}", currentToPlay, ex.getMessage());
            running.sleepWait(100);
        } catch (InterruptedException ex) {
            // Interrupted while playing, continue with the next item
        } catch (Exception ex) {
            LOG.warn("Can't show {}", currentToPlay, ex);
            running.sleepWait(100);
        }
        // Cleared on every exit path so a late interruptIfPlayId cannot hit the next item, and so
        // each item starts unpaused.
        currentPlayId = null;
        paused = false;
    }

    /**
     * Only the main panel counts items. Null text closes the last counted item.
     */
    protected void addToCounter(String text) {
        if (!mainPanel) {
            return;
        }
        if (text != null) {
            ItemCounter.addItem(text);
        } else {
            ItemCounter.finishLastItem();
        }
    }

    // Run runnable run() and than continue running
    public void addToRun(InterruptableRunnable run) {
        LOG.trace("addToRun() {}, {}", running.getName(), run);
        // The interrupt cuts the current item short so the runnable runs before the next item.
        // Clearing nextToPlay discards the preload.
        toRunQueue.add(run);
        nextToPlay = null;
        interrupt();
    }

    /**
     * No interrupt here: the runnable waits until the current item ends.
     */
    public void addToRunEventually(InterruptableRunnable run) {
        eventualToRun = run;
        nextToPlay = null;
    }

    /**
     * Either resets the picker order or hands the preloaded item back to the resolver, so a later
     * resolve returns it again.
     */
    public void clearNext() {
        if (UserSettings.PLAYLIST_CHANGE_RESET_ORDER.getBoolean()) {
            toPlayResolver.resetAlphabeticalFilePicker();
        } else if (nextToPlay != null) {
            toPlayResolver.revertPreloadedItem();
        }
        nextToPlay = null;
        currentToPlay = null;
    }

    /**
     * Wakes a waiting play. Otherwise, a confirmation matching the preloaded position is recorded
     * and the current item is interrupted, so this thread jumps to that item without sending
     * again.
     */
    public void confirmPlay(int position) {
        synchronized (lock) {
            if (waitingForConfirmPlay) {
                lock.notifyAll();
                waitingForConfirmPlay = false;
            } else if (nextToPlay != null && nextToPlay.getPosition() == position) {
                confirmedPosition = position;
                confirmedCode = null;
                running.interruptIfAllowed();
            }
        }
    }

    /**
     * Same handshake by sync code. Waking requires the code to match the current item.
     */
    public void confirmPlay(String code) {
        synchronized (lock) {
            final ToPlay current = currentToPlay;
            if (waitingForConfirmPlay && current != null && code.equals(current.getSyncCode())) {
                lock.notifyAll();
                waitingForConfirmPlay = false;
            } else if (nextToPlay != null && code.equals(nextToPlay.getSyncCode())) {
                confirmedPosition = null;
                confirmedCode = code;
                running.interruptIfAllowed();
            }
        }
    }

    /**
     * Ignored while play waits for confirmation, so an announcement cannot replace the item being
     * confirmed.
     */
    public void confirmPrepare(int position) {
        synchronized (lock) {
            if (!waitingForConfirmPlay) {
                prepare(position);
            }
        }
    }

    public void confirmPrepare(String code, int length) {
        synchronized (lock) {
            if (!waitingForConfirmPlay) {
                prepare(code, length);
            }
        }
    }

    public CurrentPlaylistResolver getCurrentPlaylistResolver() {
        return currentPlaylistResolver;
    }

    public abstract String getFormattedPosition();

    public String getLastFileName() {
        return lastFileName;
    }

    public String getPlaylistSyncCode() {
        return playlistSyncCode;
    }

    public void interrupt() {
        running.interruptEventually();
    }

    public void interruptAndBackward() {
        backward = true;
        running.interruptEventually();
    }

    /**
     * The condition is evaluated when the interrupt is delivered, so it is skipped if a different
     * item is playing by then.
     */
    public void interruptIfPlayId(int playId) {
        running.interruptEventually(() -> isCurrentPlayId(this, playId));
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isShouldStop() {
        return shouldStop;
    }

    /**
     * After the thread ends, a leftover preload is handed back to the resolver unless the order is
     * reset anyway.
     */
    public void join() {
        if (running.isAlive()) {
            try {
                running.join();
            } catch (InterruptedException ex) {
                LOG.warn("InterruptedException by ItemThread.stop()", ex);
            }
        }

        if (!UserSettings.PLAYLIST_CHANGE_RESET_ORDER.getBoolean() && nextToPlay != null) {
            toPlayResolver.revertPreloadedItem();
        }
    }

    public void pause() {
        paused = true;
        itemWasPaused = true;
    }

    public void pauseOrResume() {
        if (paused) {
            resume();
        } else {
            pause();
        }
    }

    protected abstract void playInternal(ToPlay toPlay) throws CantShowException;

    protected abstract void prepareInternal(ToPlay toPlay);

    public void resume() {
        paused = false;
    }

    @Override
    public void run() {
        // InterruptedException only ends the current pass. Other exceptions and OutOfMemoryError
        // are logged and the loop continues, so only stop ends it.
        while (!shouldStop) {
            try {
                checkExternalToRun();
                if (backward) {
                    backward = false;
                    runFromPlaylist(false);
                } else {
                    runFromPlaylist(true);
                }
            } catch (InterruptedException ex) {
                /*
                    InterruptException is expected here after call
                    of interrupt() method or stop() method.
                 */
            } catch (Exception | OutOfMemoryError ex) {
                LOG.error("Unexpected error in ItemThread", ex);
            }
        }
    }

    protected void setCurrentPlaylistResolver(CurrentPlaylistResolver currentPlaylistResolver) {
        this.currentPlaylistResolver = currentPlaylistResolver;
    }

    /**
     * Length is in milliseconds, capped at VIDEO_TIMEOUT seconds. With a 60 s timeout, 90000
     * becomes 60000. Values of 0 or below are ignored.
     */
    public void setLength(long length) {
        if (length > 0) {
            long maxLen = UserSettings.VIDEO_TIMEOUT.getInteger() * 1000L;
            setLength = (length > maxLen) ? maxLen : length;
        }
    }

    public void sleep(long ms) throws InterruptedException {
        running.sleepWait(ms);
    }

    public void start() {
        // Starting twice is a no-op.
        if (running.getState() == Thread.State.NEW) {
            running.start();
        }
    }

    public void stop() {
        shouldStop = true;
        running.setShouldStop();
        running.interrupt();
    }

}
