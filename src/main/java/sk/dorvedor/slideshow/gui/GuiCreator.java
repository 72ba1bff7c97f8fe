package sk.dorvedor.slideshow.gui;

import static sk.dorvedor.slideshow.ContextHolder.CONTEXT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.PercentageLayout.LayoutParams;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.ColorUtils;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.LicenseKeyUtils;

/**
 * Creates the whole user interface based on given layout from database
 */
public class GuiCreator {

    private static final Logger LOG = LoggerFactory.getLogger(GuiCreator.class);
    private final PercentageLayout layout;
    private static final Random RANDOM = new Random(System.currentTimeMillis());
    private List<Couple<PlaylistPanel, PanelItem>> panels = Collections.emptyList();
    private boolean fullscreen;
    private PlaylistPanel mainPlaylistPanel;

    /**
     * @param layout main layout of the app
     */
    public GuiCreator(PercentageLayout layout) {
        this.layout = layout;
    }

    /**
     * Creates text marking that this is version for testing.
     */
    private void addBetaSign() {
        TextView text = new TextView(CONTEXT);
        text.setText("For testing only");

        // Grey level in 95..159, giving a slightly different shade each time.
        int color = new Random().nextInt(65) + 95;
        text.setTextColor(Color.argb(180, color, color, color));
        text.setTextSize(42);
        text.setTypeface(null, Typeface.BOLD_ITALIC);

        layout.addView(text, new LayoutParams(
                10f, 10f, 80f, 80f));
    }

    /**
     * Creates text marking that this is a free trial version.
     */
    private void addTrialSign() {
        // Free trial text
        TextView text = new TextView(CONTEXT);
        text.setText(Localization.getString("free_trial").toUpperCase());
        text.setTextColor(Color.argb(200, 200, 200, 205));
        text.setTextSize(120);
        text.setTypeface(null, Typeface.BOLD);
        text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        layout.addView(text, new LayoutParams(15f, 15f, 70f, 35f));

        // Get license now label
        text = new TextView(CONTEXT);
        text.setText(Localization.getString("licence_key_how_to_get"));
        text.setTextColor(Color.argb(200, 200, 200, 205));
        text.setTextSize(38);
        text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        layout.addView(text, new LayoutParams(15f, 50f, 70f, 35f));
    }

    private static void startItemThreads(List<Couple<PlaylistPanel, PanelItem>> playlistPanels) {
        for (Couple<PlaylistPanel, PanelItem> pair : playlistPanels) {
            pair.getFirst().getItemThread().start();
        }
    }

    /**
     * Checks if the layout of panels should be changed periodically and if yes, it randomly flips the layout.
     */
    private void checkRotateLayout() {
        // A single panel has no other panel to swap places with, so rotation needs at least two.
        if (UserSettings.ROTATE_LAYOUT_PERIODICALLY.getBoolean() && panels.size() > 1) {
            // Case 0 keeps the configured layout, so each of the four outcomes (none, X, Y, both)
            // is equally likely.
            switch (RANDOM.nextInt(4)) {
                case 1:
                    changeLayout(true, false);
                    break;
                case 2:
                    changeLayout(false, true);
                    break;
                case 3:
                    changeLayout(true, true);
                    break;
            }
        }
    }

    /**
     * Creates non rectangle background drawable based on the data.
     *
     * @param panelParams parameters for first or second color and gradient information
     * @param colorStr    RGBA color
     * @param radii       corner radii of the background
     * @return background drawable for panel
     */
    private GradientDrawable createGradientDrawable(Map<String, String> panelParams, String colorStr, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);

        String gradType = panelParams.get("gradType");
        // Without a gradient type only the first colour is used; with one, the second colour,
        // radius and orientation are each optional and left at the drawable's defaults when
        // missing.
        if (gradType == null || gradType.isEmpty()) {
            // No gradient
            drawable.setColor(ColorUtils.parseColorRGBA(colorStr));
        } else {
            // Gradient
            drawable.setGradientType(Integer.parseInt(gradType));
            String color2Str = panelParams.get("color2");
            if (color2Str != null && !color2Str.isEmpty()) {
                drawable.setColors(new int[]{
                        ColorUtils.parseColorRGBA(colorStr),
                        ColorUtils.parseColorRGBA(color2Str)
                });
            }
            String gradRadius = panelParams.get("gradRadius");
            if (gradRadius != null && !gradRadius.isEmpty()) {
                drawable.setGradientRadius(Integer.parseInt(gradRadius));
            }
            String gradOrient = panelParams.get("gradOrient");
            if (gradOrient != null && !gradOrient.isEmpty()) {
                // The orientation must be an exact constant name of GradientDrawable.Orientation,
                // otherwise valueOf throws and the caller falls back.
                drawable.setOrientation(GradientDrawable.Orientation.valueOf(gradOrient));
            }
        }
        return drawable;
    }

    /**
     * @param panelParams panel parameters
     * @return corner radii of the panel
     */
    private float[] getCornerRadii(Map<String, String> panelParams) {
        // Android expects four corners as x/y pairs in the order top-left, top-right,
        // bottom-right, bottom-left; each pair gets the same value for circular corners, and a
        // missing key leaves 0 (a square corner).
        float[] radii = new float[8];
        String radiusTopLeft = panelParams.get("radiusTopLeft");
        if (radiusTopLeft != null && !radiusTopLeft.isEmpty()) {
            radii[0] = radii[1] = Integer.parseInt(radiusTopLeft);
        }
        String radiusTopRight = panelParams.get("radiusTopRight");
        if (radiusTopRight != null && !radiusTopRight.isEmpty()) {
            radii[2] = radii[3] = Integer.parseInt(radiusTopRight);
        }
        String radiusBottomRight = panelParams.get("radiusBottomRight");
        if (radiusBottomRight != null && !radiusBottomRight.isEmpty()) {
            radii[4] = radii[5] = Integer.parseInt(radiusBottomRight);
        }
        String radiusBottomLeft = panelParams.get("radiusBottomLeft");
        if (radiusBottomLeft != null && !radiusBottomLeft.isEmpty()) {
            radii[6] = radii[7] = Integer.parseInt(radiusBottomLeft);
        }

        return radii;
    }

    private List<PanelItem> getPanelItems(Integer layoutId) {
        final List<PanelItem> panelItems;
        // A null layout id means the layout has no stored panels, so a single black main panel
        // covering 0..100 percent in both directions stands in for the whole screen.
        if (layoutId == null) {
            // Create fake item representing whole screen
            PanelItem fakeItem = new PanelItem();
            fakeItem.setName("");
            fakeItem.setMainPanel(true);
            fakeItem.setHeight(100f);
            fakeItem.setWidth(100f);
            fakeItem.setX(0f);
            fakeItem.setY(0f);
            fakeItem.setBackgroundColor("#000000");
            panelItems = Arrays.asList(fakeItem);
        } else {
            // Load from database
            try {
                panelItems = PanelItemDao.getInstance().getAllForLayout(layoutId);
            } catch (SQLException ex) {
                // A database failure is rethrown unchecked, which aborts createGui for the whole
                // layout.
                throw new RuntimeException("Can't load panel item data", ex);
            }
        }
        return panelItems;
    }

    /**
     * @param strokeColorStr A string with RGBA color
     * @return stroke color or null if no stroke should be shown
     */
    private Integer getStrokeColor(String strokeColorStr) {
        final Integer strokeColor;
        if (strokeColorStr == null || strokeColorStr.isEmpty()) {
            strokeColor = null;
        } else {
            strokeColor = ColorUtils.parseColorRGBA(strokeColorStr);
        }
        return strokeColor;
    }

    private int getStrokeWidth(String lineWidthStr) {
        final int strokeWidth;
        if (lineWidthStr == null || lineWidthStr.isEmpty()) {
            strokeWidth = 0;
        } else {
            strokeWidth = Integer.parseInt(lineWidthStr);
        }
        return strokeWidth;
    }

    /**
     * Mutes all panels audio.
     * This method must be called on UI thread.
     */
    private void mutePanels() {
        for (Couple<PlaylistPanel, PanelItem> couplePanel : panels) {
            couplePanel.getFirst().mute();
        }
    }

    /**
     * Unmutes all panels audio.
     */
    private void unMutePanels() {
        for (Couple<PlaylistPanel, PanelItem> couplePanel : panels) {
            couplePanel.getFirst().unMute();
        }
    }

    /**
     * Mutes all panels of the creator; run on the UI thread (GuiCreatorTask).
     */
    public static void muteAll(GuiCreator creator) {
        creator.mutePanels();
    }

    /**
     * Unmutes all panels of the creator; run on the UI thread (GuiCreatorTask).
     */
    public static void unMuteAll(GuiCreator creator) {
        creator.unMutePanels();
    }

    /**
     * Refreshes the background of a panel
     */
    private void refreshBackground(PanelItem panelItem, RoundedRelativeLayout layout) {
        // Only panels that carry corner radii get their background rebuilt; errors are logged and
        // the old background is kept.
        if (layout.getCornerRadii() != null) {
            try {
                layout.setBackground(createGradientDrawable(panelItem.getProperties(), panelItem.getBackgroundColor(),
                        layout.getCornerRadii()));
            } catch (Exception ex) {
                LOG.error("Can't create background of panel [id={}]", panelItem.getId(), ex);
            }
        }
    }

    private void setLayoutParamsIfChanged(View view, PercentageLayout.LayoutParams params) {
        // LayoutParams are compared by value, so an unchanged layout skips setLayoutParams and
        // avoids a needless relayout of that panel.
        if (!view.getLayoutParams().equals(params)) {
            view.setLayoutParams(params);
        }
    }

    /**
     * Changes layout for all panels
     *
     * @param changeX whether to change X or not
     * @param changeY whether to change Y or not
     */
    public void changeLayout(boolean changeX, boolean changeY) {
        // In fullscreen only the main panel is sized, and with one panel or none there is nothing
        // to swap, so flipping is skipped.
        if (!fullscreen && panels.size() > 1) {
            for (Couple<PlaylistPanel, PanelItem> couplePanel : panels) {
                RoundedRelativeLayout panelView = couplePanel.getFirst().getView();
                // The panel view flips its own corner radii first, so the background is rebuilt
                // afterwards to follow the new corners.
                panelView.changeLayout(changeX, changeY);
                refreshBackground(couplePanel.getSecond(), panelView);
                // Set new X and Y
                PercentageLayout.LayoutParams newLayout = (PercentageLayout.LayoutParams) panelView.getLayoutParams();
                if (changeX) {
                    // Mirrors the panel horizontally inside the 0..100 range, e.g. x=10, width=30
                    // becomes x=60, so the panel still ends at the same distance from the opposite
                    // edge.
                    newLayout.setxPercentage(100f - newLayout.getxPercentage() - newLayout.getWidthPercentage());
                }
                if (changeY) {
                    // Same mirroring vertically, e.g. y=0, height=25 becomes y=75.
                    newLayout.setyPercentage(100f - newLayout.getyPercentage() - newLayout.getHeightPercentage());
                }
                panelView.setLayoutParams(newLayout);
            }
        }
    }

    /**
     * Creates all panels and adds them to the main layout with given layout parameters
     */
    public void createGui() {
        ScreenLayoutWrapper currentLayout = CurrentScreenLayoutResolver.getCurrentLayout();
        // With no current layout the panel list is reset to empty, so the lookups and fullscreen
        // handling work on nothing instead of on stale panels.
        if (currentLayout == null) {
            // No layout, don't create GUI
            panels = Collections.emptyList();
            return;
        }

        // Rotation is applied before panels are built because each panel also receives the same
        // rotation value.
        layout.setRotation(currentLayout.getRotation());
        List<PanelItem> panelItems = getPanelItems(currentLayout.getId());

        panels = new ArrayList<>(panelItems.size());
        for (PanelItem panelItem : panelItems) {
            float[] radii = getCornerRadii(panelItem.getProperties());
            int strokeWidth = getStrokeWidth(panelItem.getProperties().get("strokeWidth"));
            Integer strokeColor = getStrokeColor(panelItem.getProperties().get("strokeColor"));

            // Create panel with playlist system
            PlaylistPanel playlistPanel = PlaylistPanel.initialize(panelItem, panelItem.isMainPanel(),
                    radii, strokeWidth, strokeColor, currentLayout.getRotation());
            // If several items are marked as main, the last one wins; if none is,
            // mainPlaylistPanel keeps its earlier value.
            if (playlistPanel.isMainPanel()) {
                mainPlaylistPanel = playlistPanel;
            }
            panels.add(new Couple<>(playlistPanel, panelItem));
            View view = playlistPanel.getView();

            // Set background
            try {
                view.setBackground(createGradientDrawable(panelItem.getProperties(),
                        panelItem.getBackgroundColor(), radii));
            } catch (Exception ex) {
                LOG.error("Can't create background of panel [id={}]", panelItem.getId(), ex);
                view.setBackgroundColor(ColorUtils.parseColorRGBA(panelItem.getBackgroundColor()));
            }

            // Add to layout
            layout.addView(view, new LayoutParams(panelItem.getX(), panelItem.getY(), panelItem.getWidth(),
                    panelItem.getHeight()));
        }

        // Rotation is checked after all panels are added, because it reads the layout params that
        // addView set.
        checkRotateLayout();
        if (BuildInfo.IS_BETA) {
            addBetaSign();
        }
        if (!LicenseKeyUtils.isStoredLicenceKeyValid()) {
            LOG.debug("Not licensed, displaying 'Free trial' sign");
            addTrialSign();
        }
        // The list is captured in a local because stop() or reload() may replace the field before
        // the posted task runs; the threads started are always those created here.
        final List<Couple<PlaylistPanel, PanelItem>> finalPanels = panels;
        // Starting the item threads is posted to the main looper, so it runs only after the views
        // above have been added in this pass.
        new Handler(Looper.getMainLooper()).postDelayed(() -> startItemThreads(finalPanels), 1);

        CurrentScreenLayoutResolver.processScreenPower();
    }

    /**
     * Returns all created display item threads inside panels
     *
     * @return list of thread pairs with panel item
     */
    public List<Couple<PanelItem, ItemThread>> getAllDisplayItemThreads() {
        List<Couple<PanelItem, ItemThread>> result = new ArrayList<>();
        for (Couple<PlaylistPanel, PanelItem> panel : panels) {
            result.add(new Couple<>(panel.getSecond(), panel.getFirst().getItemThread()));
        }
        return result;
    }

    /**
     * @return the mainPlaylistPanel
     */
    public PlaylistPanel getMainPlaylistPanel() {
        return mainPlaylistPanel;
    }

    /**
     * Returns IDs and names of all panels in the layout
     *
     * @return directory consisting of IDs and names of all panels in the layout
     */
    public Map<String, String> getPanels() {
        Map<String, String> result = new HashMap<>();
        for (Couple<PlaylistPanel, PanelItem> m : panels) {
            result.put(Integer.toString(m.getSecond().getId()), m.getSecond().getName());
        }
        return result;
    }

    /**
     * Returns playlist panel by panel item ID
     *
     * @param panelItemId ID of requested panel item
     * @return playlist panel or null if not found
     */
    public PlaylistPanel getPlaylistPanelById(int panelItemId) {
        for (Couple<PlaylistPanel, PanelItem> panel : panels) {
            // Objects.equals boxes the int, so the match also works if getId returns an Integer.
            if (Objects.equals(panel.getSecond().getId(), panelItemId)) {
                return panel.getFirst();
            }
        }
        return null;
    }

    /**
     * Returns paylist panel by panel item name
     *
     * @param name panel item name
     * @return playlist panel or null if not found
     */
    public PlaylistPanel getPlaylistPanelByName(String name) {
        for (Couple<PlaylistPanel, PanelItem> panel : panels) {
            // Names are matched exactly and case-sensitively; the first panel with that name wins.
            if (panel.getSecond().getName().equals(name)) {
                return panel.getFirst();
            }
        }
        return null;
    }

    /**
     * @return the resolution
     */
    public Couple<Integer, Integer> getResolution() {
        return new Couple<>(layout.getWidth(), layout.getHeight());
    }

    /**
     * @return the fullscreen
     */
    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Mute audio on all panels
     */
    public void mute() {
        CONTEXT.runOnUiThread(this::mutePanels);
    }

    /**
     * Reloads all panels and whole item GUI
     */
    public synchronized void reload() {
        stop();
        // The panels are created again at their configured places, so fullscreen is left.
        fullscreen = false;
        createGui();
    }

    /**
     * @param fullscreen the fullscreen to set
     */
    public void setFullscreen(boolean fullscreen) {
        // Repeated calls with the same state do nothing, so restore logic never runs twice.
        if (fullscreen == this.fullscreen) {
            return;
        }
        this.fullscreen = fullscreen;

        if (fullscreen) {
            // Keep only main panel visible in fullscreen mode
            for (Couple<PlaylistPanel, PanelItem> panel : panels) {
                if (!panel.getFirst().isMainPanel()) {
                    // Non-main panels are shrunk to zero size instead of removed, so leaving
                    // fullscreen can restore them without creating them again.
                    panel.getFirst().getView().setLayoutParams(new LayoutParams(0f, 0f, 0f, 0f));
                }
            }
            // Assumes a main panel exists; with no main panel this dereferences null.
            setLayoutParamsIfChanged(mainPlaylistPanel.getView(),
                    new LayoutParams(0f, 0f, 100f, 100f));
        } else {
            // Restore all panels to their original configured layout
            for (Couple<PlaylistPanel, PanelItem> panel : panels) {
                PanelItem item = panel.getSecond();
                RoundedRelativeLayout view = panel.getFirst().getView();
                // Corner radii are reset from the stored properties because changeLayout may have
                // flipped them while rotated.
                view.setCornerRadii(getCornerRadii(item.getProperties()));
                refreshBackground(panel.getSecond(), view);
                setLayoutParamsIfChanged(view, new LayoutParams(item.getX(), item.getY(), item.getWidth(),
                        item.getHeight()));
            }
            // Leaving fullscreen restores the configured positions, so the random flip is rolled
            // again.
            checkRotateLayout();
        }
    }

    /**
     * Stops all panels and clears them from the main layout.
     * All panels are asked to stop first and then it waits for each of them to end.
     */
    public void stop() {
        // All panels are asked to stop before any join, so they shut down in parallel instead of
        // one after another.
        for (Couple<PlaylistPanel, PanelItem> panel : panels) {
            panel.getFirst().stop();
        }
        for (Couple<PlaylistPanel, PanelItem> panel : panels) {
            panel.getFirst().join();
        }

        // Views are removed only after every panel has ended, so no item thread still touches a
        // detached view.
        layout.removeAllViews();

        panels = Collections.emptyList();
    }

    /**
     * Unmute audio on all panels
     */
    public void unMute() {
        CONTEXT.runOnUiThread(this::unMutePanels);
    }

}
