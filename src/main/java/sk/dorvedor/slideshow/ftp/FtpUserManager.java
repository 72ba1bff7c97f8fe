package sk.dorvedor.slideshow.ftp;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;

/**
 * FTP users are the users of the web interface, with the same passwords; each may write into its
 * home folder within the content folder. Users are managed in the web interface only.
 */
public class FtpUserManager implements UserManager {

    private static final Logger LOG = LoggerFactory.getLogger(FtpUserManager.class);

    /**
     * Wraps database failures as FtpException and returns null for an unknown user name.
     */
    private static AccessUser getAccessUser(final String username) throws FtpException {
        try {
            return AccessUserDao.getInstance().getByUsername(username);
        } catch (SQLException ex) {
            throw new FtpException("Can't read user '" + username + "'", ex);
        }
    }

    private static User toFtpUser(final AccessUser accessUser) {
        final BaseUser user = new BaseUser();
        user.setName(accessUser.getUsername());
        // Plain concatenation: no separator is added between the content path and the home folder.
        user.setHomeDirectory(FileConstants.CONTENT_PATH + accessUser.getHomeDir());
        // Every user of the web interface may log in by FTP.
        user.setEnabled(true);
        // Write permission without a path covers the whole home folder. In Apache FtpServer, 0
        // means no limit for concurrent logins and for transfer rates.
        user.setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
        return user;
    }

    @Override
    public User getUserByName(final String username) throws FtpException {
        final AccessUser accessUser = getAccessUser(username);
        // Null tells the FTP server that there is no such user.
        return accessUser != null ? toFtpUser(accessUser) : null;
    }

    @Override
    public String[] getAllUserNames() throws FtpException {
        try {
            final List<AccessUser> users = AccessUserDao.getInstance().getAll();
            final String[] names = new String[users.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = users.get(i).getUsername();
            }
            return names;
        } catch (SQLException ex) {
            throw new FtpException("Can't read users", ex);
        }
    }

    @Override
    public void delete(final String username) throws FtpException {
        // Always refuses, so FTP clients can't change users.
        throw new FtpException("Users are managed in the web interface");
    }

    @Override
    public void save(final User user) throws FtpException {
        throw new FtpException("Users are managed in the web interface");
    }

    @Override
    public boolean doesExist(final String username) throws FtpException {
        return getAccessUser(username) != null;
    }

    @Override
    public User authenticate(final Authentication authentication) throws AuthenticationFailedException {
        // Other authentications, such as anonymous, fail without a log entry.
        if (authentication instanceof UsernamePasswordAuthentication) {
            final UsernamePasswordAuthentication upa = (UsernamePasswordAuthentication) authentication;
            try {
                final AccessUser accessUser = getAccessUser(upa.getUsername());
                // An unknown user and a wrong password end in the same failure.
                if (accessUser != null && ShaPasswordEncryptor.INSTANCE.matches(upa.getPassword(), accessUser.getPassword())) {
                    return toFtpUser(accessUser);
                }
            } catch (FtpException ex) {
                // A database failure also fails the login, without the wrong-password log entry.
                throw new AuthenticationFailedException("Authentication failed", ex);
            }
            LOG.info("Wrong FTP user name or password for user '{}'", upa.getUsername());
        }
        throw new AuthenticationFailedException("Authentication failed");
    }

    @Override
    public String getAdminName() throws FtpException {
        try {
            // Returns the first admin in the order of getAll, or null if there is none.
            for (final AccessUser user : AccessUserDao.getInstance().getAll()) {
                if (user.isAdmin()) {
                    return user.getUsername();
                }
            }
            return null;
        } catch (SQLException ex) {
            throw new FtpException("Can't read users", ex);
        }
    }

    @Override
    public boolean isAdmin(final String username) throws FtpException {
        final AccessUser accessUser = getAccessUser(username);
        // Unknown users are not admins.
        return accessUser != null && accessUser.isAdmin();
    }
}
