/*
 * Plain data holder for a hardware driver definition, filled by Gson from the JSON definition file
 * and read by the hardware driver service. The nested types split it into driver identity, serial
 * line settings and a list of commands. Each command carries either one fixed request or request
 * mappings chosen by parameter value, plus response mappings that turn a device reply into a
 * status value. Encoding decides, for every command, how requests become bytes and how reply bytes
 * become strings for matching.
 */
package sk.dorvedor.slideshow.driver;

import java.util.List;

/**
 * DTO for the hardware driver definition file
 *
 */
public class HardwareDriverDefinition {

    public enum Protocol {
        RS232
    }

    /**
     * TEXT sends requests as UTF-8 bytes and matches replies case-sensitively; HEX decodes
     * requests from hex strings and matches hex-encoded replies ignoring case.
     */
    public enum Encoding {
        TEXT, HEX
    }

    public static class DriverInfo {

        private String manufacturer;
        private String series;
        private String models;
        private int version;
        private String notes;

        public String getManufacturer() {
            return manufacturer;
        }

        public String getModels() {
            return models;
        }

        public String getNotes() {
            return notes;
        }

        public String getSeries() {
            return series;
        }

        public int getVersion() {
            return version;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setModels(String models) {
            this.models = models;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public void setSeries(String series) {
            this.series = series;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        @Override
        public String toString() {
            // Yields manufacturer/series/models/vVERSION, so a version of 3 ends in /v3; this text
            // is the Driver part of the service state.
            return manufacturer + "/" + series + "/" + models + "/v" + version;
        }

    }

    /**
     * Serial port settings handed to the serial service when the driver service is constructed;
     * parity is passed on as 1 when true and 0 when false.
     */
    public static class Communication {

        private int baudrate;
        private String path;
        private Protocol protocol;
        private int dataBits;
        private boolean parity;
        private int stopBits;

        public int getBaudrate() {
            return baudrate;
        }

        public int getDataBits() {
            return dataBits;
        }

        public String getPath() {
            return path;
        }

        public Protocol getProtocol() {
            return protocol;
        }

        public int getStopBits() {
            return stopBits;
        }

        public boolean isParity() {
            return parity;
        }

        public void setBaudrate(int baudrate) {
            this.baudrate = baudrate;
        }

        public void setDataBits(int dataBits) {
            this.dataBits = dataBits;
        }

        public void setParity(boolean parity) {
            this.parity = parity;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setProtocol(Protocol protocol) {
            this.protocol = protocol;
        }

        public void setStopBits(int stopBits) {
            this.stopBits = stopBits;
        }
    }

    /**
     * Supplies the request when a command has no fixed request: the first entry whose value equals
     * the caller's parameter wins.
     */
    public static class RequestMapping {

        private String request;
        private String value;

        public String getRequest() {
            return request;
        }

        public String getValue() {
            return value;
        }

        public void setRequest(String request) {
            this.request = request;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Maps a complete reply, as text or as a hex string depending on the encoding, to the status
     * value stored for the command; the first matching entry wins.
     */
    public static class ResponseMapping {

        private String response;
        private String value;

        public String getResponse() {
            return response;
        }

        public String getValue() {
            return value;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Commands are looked up by exact name; a name ending in _SET triggers a refresh of the polled
     * command whose name ends in _GET instead.
     */
    public static class Command {

        private String name;
        /**
         * Only commands with this flag are queried in each polling cycle or refreshed after a _SET
         * command.
         */
        private boolean poll;
        /**
         * When non-null it is sent and requestMapping is ignored; polling always sends this field.
         */
        private String request;
        /**
         * Write-and-read attempts per poll; with zero or less no attempt is made and the stored
         * status becomes null.
         */
        private int maxRetries;
        /**
         * Milliseconds to sleep after this _SET command before re-polling its _GET partner;
         * skipped when zero or less.
         */
        private int waitInterval;
        /**
         * Passed to Object.wait as milliseconds while waiting for the first reply bytes; zero
         * waits until data arrives.
         */
        private int timeout;
        private List<RequestMapping> requestMapping;
        private List<ResponseMapping> responseMapping;

        public int getMaxRetries() {
            return maxRetries;
        }

        public String getName() {
            return name;
        }

        public String getRequest() {
            return request;
        }

        public List<RequestMapping> getRequestMapping() {
            return requestMapping;
        }

        public List<ResponseMapping> getResponseMapping() {
            return responseMapping;
        }

        public int getTimeout() {
            return timeout;
        }

        public int getWaitInterval() {
            return waitInterval;
        }

        public boolean isPoll() {
            return poll;
        }

        public void setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPoll(boolean poll) {
            this.poll = poll;
        }

        public void setRequest(String request) {
            this.request = request;
        }

        public void setRequestMapping(List<RequestMapping> requestMapping) {
            this.requestMapping = requestMapping;
        }

        public void setResponseMapping(List<ResponseMapping> responseMapping) {
            this.responseMapping = responseMapping;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setWaitInterval(int waitInterval) {
            this.waitInterval = waitInterval;
        }
    }

    private DriverInfo driverInfo;
    private Communication communication;
    /**
     * Milliseconds the polling thread sleeps after each cycle, on top of a fixed 5000 ms sleep
     * before each cycle.
     */
    private int pollingInterval;
    private Encoding encoding;
    /**
     * The service iterates this list without a null check, so a loaded definition needs it.
     */
    private List<Command> commands;

    public List<Command> getCommands() {
        return commands;
    }

    public Communication getCommunication() {
        return communication;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public void setCommunication(Communication communication) {
        this.communication = communication;
    }

    public void setDriverInfo(DriverInfo driverInfo) {
        this.driverInfo = driverInfo;
    }

    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }

    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }
}
