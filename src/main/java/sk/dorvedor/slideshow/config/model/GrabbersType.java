package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Periodic downloads; when it has no download element the list is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "GrabbersType")
public class GrabbersType {

    /**
     * Inline: download elements sit directly under downloads, with no wrapper element.
     */
    @ElementList(name = "download", entry = "download", inline = true, required = false)
    private List<GrabberType> download;
}
