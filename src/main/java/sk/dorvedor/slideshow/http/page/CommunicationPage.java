/*
 * Renders the communication template for device-to-device control. On POST it first runs one of
 * four paths: allow (save settings and start), scan, restart, or a named command sent to the
 * selected devices. It then fills the model with status from CommunicationService, the numbered
 * playlists and the selected device ids. allParms supplies every value of the repeated "deviceMid"
 * parameter. Because processAction removes this device's own id from that list before the model is
 * filled, the model's "deviceMids" then lacks it too.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.util.Base64;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.config.BackupService;
import sk.dorvedor.slideshow.config.ConfigurationException;
import sk.dorvedor.slideshow.database.dao.AbstractDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.http.Authenticator;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.MapConstructor;

public class CommunicationPage extends AbstractTemplatePage {

    public static final String DEFAULT_COMMUNICATION_CODE = "DEFAULT_GROUP_CODE";

    private final Map<String, List<String>> allParms;

    public CommunicationPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, List<String>> allParms) {
        super(method, params);
        this.allParms = allParms;
    }

    @Override
    protected String getTemplateName() {
        return "pages/communication";
    }

    @Override
    protected void process() {
        if (isPost()) {
            processPost();
        }
        model.put("serverCode", CommunicationService.getCode());
        model.put("devices", CommunicationService.getDevices());
        model.put("now", System.currentTimeMillis());
        model.put("trackerEnabled", UserSettings.COMMUNICATION_TRACKER_ENABLED.getBoolean());
        model.put("trackerActive", CommunicationService.isPublicTrackerEnabled());
        model.put("externalIp", CommunicationService.getExternalIp());
        model.put("upnpActive", CommunicationService.isUpnpActive());
        model.put("upnpRouterIp", CommunicationService.getUpnpRouterIp());
        model.put("running", CommunicationService.isRunning());
        // A database failure is only logged, and the page renders without "numberedPlaylists".
        try {
            model.put("numberedPlaylists", PlaylistDao.getInstance().getAllWithNumber());
        } catch (Exception ex) {
            LOG.error("Can't get playlists from DB", ex);
        }

        List<String> deviceMids = allParms.get("deviceMid");
        // Gives the template an empty list when no device was selected.
        if (deviceMids == null) {
            deviceMids = Collections.emptyList();
        }
        model.put("deviceMids", deviceMids);
    }

    private void processPost() {
        // Flags are checked in this order and the first "true" wins; "action" is considered only
        // when none is set.
        if ("true".equals(params.get("allow"))) {
            processAllow();
        } else if ("true".equals(params.get("scan"))) {
            processScan();
        } else if ("true".equals(params.get("restart"))) {
            processRestart();
        } else {
            String action = params.get("action");
            if (action != null) {
                processAction(action);
            }
        }
    }

    private void processScan() {
        // Success shows a message after a two-second pause; failure reports under "_ROOT_".
        // Interrupting the pause restores the interrupt flag.
        boolean success = CommunicationService.sendIntroMessage();
        if (success) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            resultMessage = Localization.getString("command_send_success");
        } else {
            addError("_ROOT_", Localization.getString("command_send_unsuccessful"));
        }
    }

    private void processRestart() {
        CommunicationService.start();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        resultMessage = "Communication with other devices has been restarted";
    }

    private void processAllow() {
        // The tracker flag is true only for the checkbox value "on". A failed save stops the
        // request with a RuntimeException before the service is started.
        UserSettings.COMMUNICATION_SERVER_CODE.setValue(params.get("communication_server_code"));
        UserSettings.COMMUNICATION_TRACKER_ENABLED.setValue("on".equals(params.get("communication_tracker_enabled")));
        try {
            UserSettings.save();
        } catch (IOException ex) {
            throw new RuntimeException("Can't save settings", ex);
        }
        CommunicationService.start();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private void processAction(String action) {
        boolean response;
        switch (action) {
            case "synchronizeConfig":
                // Drops this device's own id from the targets so the command is not sent back to
                // itself.
                if (allParms.get("deviceMid") != null) {
                    allParms.get("deviceMid").remove(CommunicationService.getMyPeer().getMidAsString());
                }
                try {
                    // Exports the configuration except the name and sends it Base64-encoded as
                    // "data". An export failure counts as an unsuccessful send.
                    byte[] data = BackupService.exportToXmlExceptName();
                    response = CommunicationService.sendCommand(allParms.get("deviceMid"), "configuration/import",
                            MapConstructor.create("data", new String(Base64.encodeBase64(data))));
                } catch (ConfigurationException ex) {
                    LOG.error("Can't export configuration", ex);
                    response = false;
                }
                break;
            case "synchronizeFiles":
                if (allParms.get("deviceMid") != null) {
                    allParms.get("deviceMid").remove(CommunicationService.getMyPeer().getMidAsString());
                }
                // Builds a WebDAV URL with the system user's password, this device's IP and the
                // port string. The port is concatenated right after the IP with no separator added
                // here.
                String password = Authenticator.getSystemUserPassword();
                String ip = PlatformDependentFactory.getNetworkInfo().getIpAddress();
                String port = HttpServer.getActualHttpPort();
                response = CommunicationService.sendCommand(allParms.get("deviceMid"), "synchronize",
                        MapConstructor.create("url", "webdav://http://__SYSTEM_USER__:" + password + "@" + ip + port + "/webdav",
                                "target", "/", "clearFolder", "true"));
                break;
            case "playlist/set":
                // Parses the "params" text into a map with AbstractDao.stringToProperties and
                // forwards it with the action name as the command.
                Map<String, String> data = new HashMap<>();
                AbstractDao.stringToProperties(params.get("params"), data);
                response = CommunicationService.sendCommand(allParms.get("deviceMid"), action, data);
                break;
            // These commands are sent with the action name and no arguments.
            case "reload":
            case "resume":
            case "screencheck":
            case "beep":
            case "next":
            case "pause":
                response = CommunicationService.sendCommand(allParms.get("deviceMid"), action, Collections.emptyMap());
                break;
            // An unknown action counts as a failed send.
            default:
                response = false;
                break;
        }

        // The boolean from sendCommand or export decides between the success message and a
        // "_ROOT_" error.
        if (response) {
            resultMessage = Localization.getString("command_send_success");
        } else {
            addError("_ROOT_", Localization.getString("command_send_unsuccessful"));
        }
    }
}
