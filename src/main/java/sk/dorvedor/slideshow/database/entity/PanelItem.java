package sk.dorvedor.slideshow.database.entity;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import sk.dorvedor.slideshow.enums.TransitionType;

/**
 * Panel of a screen layout (table panel_item). Position and size are percentages of the screen.
 */
@Data
@NoArgsConstructor
public class PanelItem {

    /**
     * Null until the panel is stored.
     */
    private Integer id;
    private int screenLayoutId;
    private String name;
    /**
     * Color as #RRGGBBAA.
     */
    private String backgroundColor;
    private float x;
    private float y;
    private float width;
    private float height;
    private boolean mainPanel;
    private TransitionType animationType;
    /**
     * Transition length in milliseconds.
     */
    private int animationLength;
    private int displayOrder;
    private Map<String, String> properties = new HashMap<>();

    public PanelItem(final int screenLayoutId, final String name, final String backgroundColor, final float x,
            final float y, final float width, final float height, final boolean mainPanel,
            final TransitionType animationType, final int animationLength) {
        this.screenLayoutId = screenLayoutId;
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.mainPanel = mainPanel;
        this.animationType = animationType;
        this.animationLength = animationLength;
    }
}
