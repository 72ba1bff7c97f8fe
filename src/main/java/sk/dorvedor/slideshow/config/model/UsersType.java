package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Users of the web interface; when it has no user element the list is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "UsersType")
public class UsersType {

    /**
     * Optional inline list of user elements. The field stays null, not empty, when none are
     * present.
     */
    @ElementList(name = "user", entry = "user", inline = true, required = false)
    private List<UserType> user;
}
