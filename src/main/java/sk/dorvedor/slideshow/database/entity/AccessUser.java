package sk.dorvedor.slideshow.database.entity;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import sk.dorvedor.slideshow.enums.UserRole;

/**
 * User of the web interface and the FTP server (table user). The password is stored SHA-encrypted.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "password")
public class AccessUser {

    private Long id;
    private String name;
    private String username;
    private String password;
    /**
     * Defaults to '/'. mapRsToUser overwrites it with the column value, even a null one.
     */
    private String homeDir = "/";
    private UserRole role;

    public AccessUser(final String name, final String username, final String password, final UserRole role) {
        this.name = name;
        this.username = username;
        this.password = password;
        this.role = role;
    }

    public boolean isAdmin() {
        return role == UserRole.ADMIN;
    }

    /**
     * @return true for an administrator or an editor, i.e. anyone with more rights than a plain user
     */
    public boolean isNotUser() {
        // A null role counts as a plain user here. isAdmin is also false for it.
        return role != null && role != UserRole.USER;
    }
}
