package sk.dorvedor.slideshow.database.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Schedule of a playlist on a panel; a null panel item id means the background audio playlist.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PlaylistSchedule extends AbstractSchedule {

    private Long playlistId;
    private Long panelItemId;

    /**
     * Whole-day schedule on every day of the week.
     */
    public PlaylistSchedule(final Long playlistId, final Long panelItemId, final int priority) {
        super(priority);
        this.playlistId = playlistId;
        this.panelItemId = panelItemId;
    }
}
