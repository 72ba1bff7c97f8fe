/*
 * Serves the form that creates, edits or clones a screen layout with its panels, and saves it on
 * POST. process picks the layout: it loads it by id, or uses a fresh one when creating or cloning.
 * processPost then writes the layout row first and the panels second, and process fills the
 * template model afterwards. Panels reach the page as the JSON array built by convertPanels and
 * come back as flat list[i].field params, which parsePanelItem reads. When cloning, clonePanelList
 * pairs each new panel with the id of its source panel, so playlist schedules can be copied once
 * the panels are stored.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.DateUtils;

/**
 * Page for configure of a screen layout
 *
 */
public class ScreenLayoutFormPage extends AbstractTemplatePage {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenLayoutFormPage.class);

    /**
     * Used only on the clone path. process creates it as an empty list whenever the clone param is
     * present and leaves it null otherwise. Each entry pairs a parsed panel that has no id yet
     * with the id of the panel it was copied from.
     */
    private List<Couple<PanelItem, Integer>> clonePanelList;

    /**
     * Maps the property keys the page posts (the constant names) to the keys stored in a panel's
     * property map. ANIMATION_TYPE and ANIMATION_LENGTH have a null code because they live in
     * dedicated PanelItem fields, and the loops over values() skip null codes.
     */
    private enum ScreenLayoutPanelProperty {
        ANIMATION_TYPE(null), ANIMATION_LENGTH(null), STROKE_WIDTH("strokeWidth"), STROKE_COLOR("strokeColor"),
        RADIUS_TOP_LEFT("radiusTopLeft"), RADIUS_TOP_RIGHT("radiusTopRight"),
        RADIUS_BOTTOM_RIGHT("radiusBottomRight"), RADIUS_BOTTOM_LEFT("radiusBottomLeft"),
        GRADIENT_TYPE("gradType"), GRADIENT_ORIENTATION("gradOrient"),
        GRADIENT_RADIUS("gradRadius"), GRADIENT_COLOR_2("color2");

        private final String code;

        private ScreenLayoutPanelProperty(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

    }

    public ScreenLayoutFormPage(NanoHTTPD.Method method, Map<String, String> map) {
        super(method, map);
    }

    @Override
    protected String getTemplateName() {
        return "pages/screen_layout_form";
    }

    @Override
    protected void process() {
        try {
            boolean clone = false;
            ScreenLayout layout;
            // With clone set, the layout param is ignored and a new ScreenLayout is used, so
            // saving inserts a new row instead of changing the source layout.
            if (params.containsKey("clone")) {
                clone = true;
                clonePanelList = new ArrayList<>();
            }
            if (params.containsKey("layout") && !clone) {
                layout = ScreenLayoutDao.getInstance().get(Integer.parseInt(params.get("layout")));
            } else {
                layout = new ScreenLayout();
            }

            // POST is handled before the model is filled, so the form shows the stored result.
            // After a successful create or clone the layout has an id, and its panels are reloaded
            // from the database.
            if (isPost()) {
                processPost(layout, clone);
            }

            // Layout data
            params.put("layoutName", layout.getName());
            // Values are copied back into params as strings so the form fields show them,
            // including any " (copy)" suffix added during save.
            params.put("rotation", Integer.toString(layout.getRotation()));
            params.put("interval", Float.toString(layout.getInterval()));

            List<PanelItem> panels;
            // An unsaved layout starts with one main panel, 100 by 100 with a black background,
            // because processPost refuses a panel list without a main panel.
            if (layout.getId() != null) {
                panels = PanelItemDao.getInstance().getAllForLayout(layout.getId());
            } else {
                // Create main panel
                panels = new ArrayList<>(1);
                PanelItem mainPanel = new PanelItem();
                mainPanel.setWidth(100F);
                mainPanel.setHeight(100F);
                mainPanel.setBackgroundColor("#000000");
                mainPanel.setMainPanel(true);
                mainPanel.setName(Localization.getString("main_panel"));
                panels.add(mainPanel);
            }

            model.put("screenLayout", layout);
            model.put("panels", convertPanels(panels).toString());

            // Per-layout schedules are listed only for stored layouts, and only when layouts are
            // switched by schedule rather than by interval.
            if (layout.getId() != null && !UserSettings.USE_SCREEN_LAYOUT_INTERVALS.getBoolean()) {
                // Scheduling
                model.put("schedules", ScreenLayoutScheduleDao.getInstance().getAllForLayout(layout.getId()));
            }
        } catch (SQLException | JSONException ex) {
            LOG.error("Can't insert panel items into DB", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }

        // Everything below also runs after a caught database error, so the template always gets
        // the resolution, the current layout id and the calendar helpers.
        Couple<Integer, Integer> screenResolution = PlatformDependentFactory.getScreenResolution();
        model.put("screenResolution", screenResolution);
        ScreenLayoutWrapper currentLayout = CurrentScreenLayoutResolver.getCurrentLayout();
        model.put("currentId", currentLayout != null ? currentLayout.getId() : null);
        model.put("weekdays", DateUtils.getWeekdayNames());
        model.put("hours", makeSequence(23));
        model.put("useIntervals", UserSettings.USE_SCREEN_LAYOUT_INTERVALS.getBoolean());
        // getShortWeekdays returns eight entries indexed by the Calendar day constants, with index
        // 0 empty, so Sunday sits at 1.
        model.put("daysOfWeek", new DateFormatSymbols(Localization.getLanguage().getLocale()).getShortWeekdays());
    }

    /**
     * Process POST request from user
     *
     * @param layout layout to store into DB
     * @param clone whether the layout is saved as a copy
     * @throws SQLException if database error occurs
     */
    private void processPost(ScreenLayout layout, boolean clone) throws SQLException {
        // Rotation and interval are set before the name check, but an empty name returns before
        // any database write. A missing interval param keeps the layout's current value.
        layout.setRotation(Short.parseShort(params.get("rotation")));
        if (params.containsKey("interval")) {
            layout.setInterval(Float.parseFloat(params.get("interval")));
        }
        String name = params.get("layoutName").trim();
        if (name.isEmpty()) {
            addError("layoutName", Localization.getString("name2_empty"));
            return;
        }

        // A clone always has a null id here, so it takes the create branch, and the panels below
        // are attached to the new id.
        layout.setName(name + (clone ? " (copy)" : ""));
        if (layout.getId() == null) {
            layout.setId(ScreenLayoutDao.getInstance().create(layout));
        } else {
            ScreenLayoutDao.getInstance().update(layout);
        }

        // Save panels
        int maxFromParams = getMaxFromParams();
        List<PanelItem> panelItems = new ArrayList<>();
        // Every index from 0 to the highest posted one is tried. An index whose name is missing or
        // empty is skipped, so names at list[0] and list[2] give two panels.
        for (int i = 0; i <= maxFromParams; i++) {
            String panelName = params.get("list[" + i + "].name");
            if (panelName != null && !panelName.isEmpty()) {
                panelItems.add(parsePanelItem(layout, i, panelName, clone));
            }
        }
        // At least one panel must be flagged main. The layout row has already been written at this
        // point; only the panel save is skipped.
        if (!hasMainPanel(panelItems)) {
            addError("layoutName", Localization.getString("main_panel_empty"));
            return;
        }

        // updateAll must run before the schedule copy, because the copy reads each new panel's id
        // from the stored item.
        PanelItemDao.getInstance().updateAll(layout.getId(), panelItems);
        if (clone) {
            for (Couple<PanelItem, Integer> item : clonePanelList) {
                PlaylistScheduleDao.getInstance()
                        .copyBetweenPanels(item.getSecond().longValue(), item.getFirst().getId().longValue());
            }
        } else {
            // Current layout may be impacted
            ScreenLayoutWrapper currentLayoutDirect = CurrentScreenLayoutResolver.getCurrentLayoutDirect();
            // Only a non-clone save can change the layout on screen. When its id matches, the
            // resolver reloads it so the display picks up the edited panels.
            if (currentLayoutDirect != null
                    && currentLayoutDirect.getId() != null
                    && currentLayoutDirect.getId().equals(layout.getId())) {
                CurrentScreenLayoutResolver.reloadCurrentLayout();
            }
        }
        resultMessage = Localization.getString(clone ? "screen_layout_clone_success" : "screen_layout_save_success");
    }

    /**
     * Parse panel data from user into PanelItem object
     *
     * @param layout layout
     * @param i in list position
     * @param name name of panel
     * @param clone whether the panel is copied from another layout
     * @return new parsed PanelItem
     */
    private PanelItem parsePanelItem(ScreenLayout layout, int i, String name, boolean clone) {
        PanelItem item = new PanelItem();
        String id = params.get("list[" + i + "].id");
        // An empty id marks a panel that is not yet stored, since convertPanels writes "" for null
        // ids. For a clone, a non-empty id is the source panel's id. It is recorded in
        // clonePanelList and the new item keeps no id, so the item is inserted rather than
        // overwriting the source panel.
        if (!"".equals(id)) {
            if (clone) {
                clonePanelList.add(new Couple<>(item, Integer.parseInt(id)));
            } else {
                item.setId(Integer.parseInt(id));
            }
        }
        item.setName(name);
        // Geometry, main flag and display order must be posted for every kept index; a missing or
        // malformed number makes its parse throw.
        item.setX(Float.parseFloat(params.get("list[" + i + "].left")));
        item.setY(Float.parseFloat(params.get("list[" + i + "].top")));
        item.setWidth(Float.parseFloat(params.get("list[" + i + "].width")));
        item.setHeight(Float.parseFloat(params.get("list[" + i + "].height")));
        item.setBackgroundColor(params.get("list[" + i + "].backgroundColor"));
        item.setScreenLayoutId(layout.getId());
        item.setMainPanel(Boolean.parseBoolean(params.get("list[" + i + "].main")));
        item.setDisplayOrder(Integer.parseInt(params.get("list[" + i + "].displayOrder")));
        // Without these params the animation is TransitionType.NONE with length 0. A type name not
        // in TransitionType makes valueOf throw IllegalArgumentException.
        String animationType = params.get("list[" + i + "].properties[\"ANIMATION_TYPE\"]");
        item.setAnimationType(animationType != null ? TransitionType.valueOf(animationType) : TransitionType.NONE);
        String animationLength = params.get("list[" + i + "].properties[\"ANIMATION_LENGTH\"]");
        item.setAnimationLength(animationLength != null ? Integer.parseInt(animationLength) : 0);
        // The other properties are read by constant name and stored under their code. For example,
        // list[0].properties["STROKE_WIDTH"] is stored as strokeWidth. Absent properties are not
        // put.
        for (ScreenLayoutPanelProperty property : ScreenLayoutPanelProperty.values()) {
            if (property.getCode() == null) {
                continue;
            }
            String propertyValue = params.get("list["
                    + i
                    + "].properties[\""
                    + property.name()
                    + "\"]");
            if (propertyValue != null) {
                item.getProperties().put(property.getCode(), propertyValue);
            }
        }
        return item;
    }

    /**
     * Convert PanelItems into JSON array
     *
     * @param panels panels to convert
     * @return JSON array of the panels
     * @throws JSONException if JSON can't be built
     */
    private JSONArray convertPanels(List<PanelItem> panels) throws JSONException {
        JSONArray panelsArray = new JSONArray();
        for (PanelItem panel : panels) {
            JSONObject panelItem = new JSONObject();
            // A null id is written as "", which parsePanelItem reads back as a new panel.
            panelItem.put("id", panel.getId() != null ? panel.getId() : "");
            panelItem.put("name", panel.getName());
            panelItem.put("width", panel.getWidth());
            panelItem.put("height", panel.getHeight());
            panelItem.put("left", panel.getX());
            panelItem.put("top", panel.getY());
            panelItem.put("backgroundColor", panel.getBackgroundColor());
            panelItem.put("main", panel.isMainPanel());
            JSONObject properties = new JSONObject();
            // Animation type and length are always written under their constant names, with NONE
            // for a null type, matching the keys parsePanelItem reads.
            properties.put(ScreenLayoutPanelProperty.ANIMATION_TYPE.name(),
                    (panel.getAnimationType() != null ? panel.getAnimationType() : TransitionType.NONE).name());
            properties.put(ScreenLayoutPanelProperty.ANIMATION_LENGTH.name(),
                    panel.getAnimationLength());
            // Stored keys are matched to codes ignoring case and written under the constant name,
            // so gradType becomes GRADIENT_TYPE. Keys with no matching code are dropped.
            for (Map.Entry<String, String> entry : panel.getProperties().entrySet()) {
                for (ScreenLayoutPanelProperty property : ScreenLayoutPanelProperty.values()) {
                    if (property.getCode() != null && property.getCode().equalsIgnoreCase(entry.getKey())) {
                        properties.put(property.name(), entry.getValue());
                        break;
                    }
                }
            }
            panelItem.put("properties", properties);
            panelsArray.put(panelItem);
        }
        return panelsArray;
    }

    /**
     * Get maximal index from params
     *
     * @return maximal index
     */
    private int getMaxFromParams() {
        // Starting at 0 means that with no panel keys the caller still checks index 0, which it
        // then skips.
        int max = 0;
        for (String param : params.keySet()) {
            if (param.endsWith(".name")) {
                // Every key ending in .name must look like list[N].name. The substring drops the
                // 5-character "list[" and the 6-character "].name", so list[12].name yields 12.
                max = Math.max(max, Integer.parseInt(param.substring(5, param.length() - 6)));
            }
        }
        return max;
    }

    /**
     * Has a list a MainPanel?
     *
     * @param panelItems list of panel items
     * @return true if main panel is included
     */
    private boolean hasMainPanel(List<PanelItem> panelItems) {
        for (PanelItem item : panelItems) {
            if (item.isMainPanel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a sequence from 0 to max (inclusive)
     *
     * @param max last number of the sequence
     * @return list of numbers from 0 to max
     */
    private List<Integer> makeSequence(int max) {
        List<Integer> list = new ArrayList<>(max + 1);
        for (int i = 0; i <= max; i++) {
            list.add(i);
        }
        return list;
    }

}
