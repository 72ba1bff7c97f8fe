/*
 * Routes each API request to a command object chosen by the "cmd" query parameter and returns that
 * command's HTTP response unchanged. A fresh command instance is built per request, so commands
 * keep no state between calls. The full parameter map goes to the chosen command, while request
 * headers reach only the "file" command and the uploaded-files map reaches only the "upload"
 * command. A missing, empty or unknown command name ends the request with a 404 plain-text reply
 * before any command runs.
 */
package sk.dorvedor.slideshow.http.api;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.http.api.impl.DuplicateCommand;
import sk.dorvedor.slideshow.http.api.impl.FileCommand;
import sk.dorvedor.slideshow.http.api.impl.GetCommand;
import sk.dorvedor.slideshow.http.api.impl.LsCommand;
import sk.dorvedor.slideshow.http.api.impl.MkdirCommand;
import sk.dorvedor.slideshow.http.api.impl.MkfileCommand;
import sk.dorvedor.slideshow.http.api.impl.OpenCommand;
import sk.dorvedor.slideshow.http.api.impl.ParentsCommand;
import sk.dorvedor.slideshow.http.api.impl.PasteCommand;
import sk.dorvedor.slideshow.http.api.impl.PlayCommand;
import sk.dorvedor.slideshow.http.api.impl.PropertiesCommand;
import sk.dorvedor.slideshow.http.api.impl.PutCommand;
import sk.dorvedor.slideshow.http.api.impl.RenameCommand;
import sk.dorvedor.slideshow.http.api.impl.RmCommand;
import sk.dorvedor.slideshow.http.api.impl.ScheduleCommand;
import sk.dorvedor.slideshow.http.api.impl.SearchCommand;
import sk.dorvedor.slideshow.http.api.impl.SizeCommand;
import sk.dorvedor.slideshow.http.api.impl.TreeCommand;
import sk.dorvedor.slideshow.http.api.impl.UploadCommand;

public class ApiResponder {

    /**
     * The files map is whatever the caller collected from the request body; it is used only when
     * the command is "upload".
     */
    public NanoHTTPD.Response process(NanoHTTPD.IHTTPSession session, Map<String, String> files) {
        Map<String, List<String>> params = session.getParameters();
        // NanoHTTPD maps each parameter name to all of its values, so a repeated "cmd" yields a
        // list.
        List<String> commandList = params.get("cmd");
        if (commandList == null || commandList.isEmpty()) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "No command found");
        }
        // Only the first "cmd" value counts; for "?cmd=ls&cmd=rm" the request runs "ls".
        String command = commandList.get(0);
        // An empty value such as "?cmd=" gets the same 404 as a missing parameter.
        if (command == null || command.isEmpty()) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "No command found");
        }
        Command commandInstance;
        switch (command) {
            case "ls":
                commandInstance = new LsCommand();
                break;
            case "file":
                // Request headers are passed in only here, so this is the one command that can
                // look at them.
                commandInstance = new FileCommand(session.getHeaders());
                break;
            case "tree":
                commandInstance = new TreeCommand();
                break;
            case "open":
                commandInstance = new OpenCommand();
                break;
            case "properties":
                commandInstance = new PropertiesCommand();
                break;
            case "put":
                commandInstance = new PutCommand();
                break;
            case "mkfile":
                commandInstance = new MkfileCommand();
                break;
            case "mkdir":
                commandInstance = new MkdirCommand();
                break;
            case "rm":
                commandInstance = new RmCommand();
                break;
            case "get":
                commandInstance = new GetCommand();
                break;
            case "upload":
                // The uploaded-files map is handed over only here; every other command sees just
                // the query parameters.
                commandInstance = new UploadCommand(files);
                break;
            case "paste":
                commandInstance = new PasteCommand();
                break;
            case "duplicate":
                commandInstance = new DuplicateCommand();
                break;
            case "parents":
                commandInstance = new ParentsCommand();
                break;
            case "rename":
                commandInstance = new RenameCommand();
                break;
            case "size":
                commandInstance = new SizeCommand();
                break;
            case "play":
                commandInstance = new PlayCommand();
                break;
            case "schedule":
                commandInstance = new ScheduleCommand();
                break;
            case "search":
                commandInstance = new SearchCommand();
                break;
            default:
                // The unrecognized name is echoed in the body, e.g. "cmd=foo" gives "Command 'foo'
                // not recognized" with status 404.
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Command '" + command + "' not recognized");
        }
        return commandInstance.process(params);
    }
}
