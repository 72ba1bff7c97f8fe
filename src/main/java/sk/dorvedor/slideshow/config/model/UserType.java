package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * User of the web interface; the password is the stored hash.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "UserType")
public class UserType {

    @Attribute(name = "id")
    private long id;

    @Attribute(name = "name")
    private String name;

    @Attribute(name = "username")
    private String username;

    /**
     * Holds the stored hash as it is, never a plain password.
     */
    @Attribute(name = "password")
    private String password;

    /**
     * The attribute value must be one of the UserRoleType constant names: ADMIN, EDITOR or USER.
     */
    @Attribute(name = "role")
    private UserRoleType role;
}
