/*
 * Builds the HTML control panel: it reports the active screen layout, the main and audio
 * playlists, the last shown item, the playback state and the volume, and emits clickable spans
 * that call ajax URLs to clear overrides, toggle fullscreen, pause, skip, change the volume or
 * switch playlist. writePage reads live state from the main and audio item threads, the layout
 * resolver, VolumeManager and the playlist DAO on every call. Names of layouts, playlists and
 * audio files pass through htmlText before they go into markup.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.VolumeManager;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;

public class IndexPage extends AbstractFormPage {

    public IndexPage() {
        super(NanoHTTPD.Method.GET, Collections.emptyMap());
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("welcome_message");
    }

    /**
     * Left empty because the page changes nothing itself; every action is sent from the browser to
     * an ajax URL.
     */
    @Override
    protected void process() {
    }

    @Override
    protected void writePage(StringBuilder sb) {
        ItemThread mainItemThread = PlatformDependentFactory.getMainItemThread();
        // The main item thread can be null, so every later use of mainItemThread or
        // mainPlaylistResolver checks for null first and falls back to an empty string.
        CurrentPlaylistResolver mainPlaylistResolver = mainItemThread != null ? mainItemThread.getCurrentPlaylistResolver() : null;
        CurrentPlaylistResolver audioPlaylistResolver = PlatformDependentFactory.getAudioItemThread().getCurrentPlaylistResolver();
        ScreenLayoutWrapper currentLayout = CurrentScreenLayoutResolver.getCurrentLayout();

        sb.append("<div class='buttonsPanel'><span><i>")
                .append(Localization.getString("active_screen_layout")).append(":</i><br>")
                .append(currentLayout != null ? htmlText(currentLayout.getName()) : "").append("</span>")
                .append("<span><i>").append(Localization.getString("active_playlist_main_panel")).append(":</i><br>")
                .append(mainPlaylistResolver != null ? htmlText(mainPlaylistResolver.getCurrentPlaylist().getName()) : "")
                .append("</span><br>");
        // A restore link appears only while an override is active; the same pattern follows for
        // the main playlist and, with panelId=audio, for the audio playlist.
        if (CurrentScreenLayoutResolver.isSetScreenLayout()) {
            sb.append("<span onclick='ajax(\"/ajax/layout/clear\")' class='link'>")
                    .append(Localization.getString("set_original_screen_layout"))
                    .append("<br>&#8617;</span>");
        }
        if (mainPlaylistResolver != null && mainPlaylistResolver.isSetPlaylist()) {
            sb.append("<span onclick='ajax(\"/ajax/playlist/clear\")' class='link'>")
                    .append(Localization.getString("set_original_playlist"))
                    .append("<br>&#8617;</span>");
        }
        sb.append("<span onclick='ajax(\"/ajax/fullscreen/toggle\")' class='link'>")
                .append(Localization.getString("switch_fullscreen")).append("</span><br>")
                .append("<span><i>").append(Localization.getString("last_item")).append(":</i><br>")
                .append(ItemCounter.getLastItemFormatted()).append("</span>")
                .append("<span class='link' onclick='togglePlayPause(this, false);'>")
                .append(mainItemThread != null ? Localization.getString(mainItemThread.isPaused() ? "paused" : "playing") : "")
                .append("<br>&#9199;</span>")
                .append("<span class='link' onclick='ajax(\"/ajax/next\")'>")
                .append(Localization.getString("show_next_item")).append("<br>&#10140;</span><br><br><br>")
                .append("<span><i>").append(Localization.getString("active_playlist_audio")).append(":</i><br>")
                .append(htmlText(audioPlaylistResolver.getCurrentPlaylist().getName())).append("</span>");
        String audioFileName = PlatformDependentFactory.getAudioItemThread().getLastFileName();
        sb.append("<br>");
        // With no last audio file, neither the now-playing name nor the audio pause toggle is
        // written, but the next-item link is still shown.
        if (audioFileName != null) {
            sb.append("<span><i>").append(Localization.getString("playing")).append(":</i><br>")
                    .append(htmlText(audioFileName.replace(FileConstants.CONTENT_PATH, ""))).append("</span>");
        }
        if (audioFileName != null) {
            sb.append("<span class='link' onclick='togglePlayPause(this, true);'>")
                    .append(Localization.getString(PlatformDependentFactory.getAudioItemThread().isPaused() ? "paused" : "playing"))
                    .append("<br>&#9199;</span>");
        }
        sb.append("<span class='link' onclick='ajax(\"/ajax/audio/next\")'>")
                .append(Localization.getString("play_next_item")).append("<br>&#10140;</span>");
        if (audioPlaylistResolver.isSetPlaylist()) {
            sb.append("<span onclick='ajax(\"/ajax/playlist/clear?panelId=audio\")' class='link'>")
                    .append(Localization.getString("set_original_playlist"))
                    .append("<br>&#8617;</span>");
        }

        int maxVolume = VolumeManager.getMaxVolume();
        int currentVolume = VolumeManager.getCurrentVolume();
        // Multiplying before dividing keeps integer precision: current 7 and max 15 give 700 / 15
        // = 46. The slider script uses Math.round instead, giving 47 for the same values, so the
        // label can move by one after the first change. A max of zero would throw
        // ArithmeticException.
        sb.append("<span>").append(Localization.getString("volume")).append(": <span id='volume'>")
                .append(currentVolume * 100 / maxVolume).append("</span>%<br>")
                .append("<input type='range' style='vertical-align:top;margin:0;padding:0' min='0' max='")
                .append(maxVolume).append("' value='").append(currentVolume)
                .append("' onchange='ajax(\"/ajax/volume/set?vol=\" + this.value);")
                .append("document.getElementById(\"volume\").innerHTML=Math.round(this.value*100/this.max);'/>")
                .append("</span>");

        // A SQLException is logged and leaves playlists null, so the switch list is skipped
        // instead of failing the whole page.
        List<Playlist> playlists = null;
        try {
            playlists = PlaylistDao.getInstance().getAllWithNumber();
        } catch (SQLException e) {
            LOG.error("Can't get playlists from DB", e);
        }
        if (playlists != null && !playlists.isEmpty()) {
            sb.append("<br><br><br>");
            for (Playlist playlist : playlists) {
                // The link sends the playlist id to the server, while the visible text shows the
                // playlist number and its escaped name.
                sb.append("<span class='link' onclick='ajax(\"/ajax/playlist/set?playlist=")
                        .append(playlist.getId()).append("\")'>")
                        .append(Localization.getString("playlist_switch_to"))
                        .append(":<br>").append(playlist.getNumber()).append(". <b>")
                        .append(htmlText(playlist.getName())).append("</b></span>");
            }
        }
        sb.append("</div>");
    }

    /**
     * Escapes the five HTML-significant characters so names can go into element text or quoted
     * attributes. For example, a'b<c becomes a&#39;b&lt;c.
     */
    private static String htmlText(String text) {
        // A null name comes back as null, and StringBuilder.append of a null String writes the
        // text "null" into the page.
        if (text == null) {
            return null;
        }
        // The capacity starts at the input length and grows when an escape such as &amp; lengthens
        // the output.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
