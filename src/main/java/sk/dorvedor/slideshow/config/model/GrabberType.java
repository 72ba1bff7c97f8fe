package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * A file downloaded periodically from an URL.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "GrabberType")
public class GrabberType {

    @Attribute(name = "id")
    private long id;

    /**
     * url and fileName are optional, so either may be null.
     */
    @Attribute(name = "url", required = false)
    private String url;

    @Attribute(name = "fileName", required = false)
    private String fileName;

    /**
     * Required: a download element without clearFolder fails to parse.
     */
    @Attribute(name = "clearFolder")
    private boolean clearFolder;
}
