/*
 * Renders a read-only page with the software's version, build number and a build date taken from
 * the last-modified time of the installed package file, all framed by localized labels. It extends
 * AbstractFormPage as a GET page with no parameters or files. getPage runs the empty process,
 * wraps getPageHeader in an h2 and then appends what writePage builds. Nothing here sets an error
 * or a result message, so no bubble appears above the content.
 */
package sk.dorvedor.slideshow.http.page;

import android.content.pm.PackageManager;

import fi.iki.elonen.NanoHTTPD;

import io.michaelrocks.paranoid.Deobfuscator$slideshowandroid$Release;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Page generating "About Software Page".
 */
public class AboutSoftwarePage extends AbstractFormPage {

    private static final String LICENCE
            = Deobfuscator$slideshowandroid$Release.getString(-37838656288616L); //$NON-NLS-1$

    /**
     * Held per instance rather than as a static, because SimpleDateFormat keeps internal state and
     * is not safe to share across threads.
     */
    private final DateFormat dateFormat = new SimpleDateFormat(Deobfuscator$slideshowandroid$Release.getString(-20328074622824L)); //$NON-NLS-1$

    public AboutSoftwarePage() {
        super(NanoHTTPD.Method.GET, null, null);
    }

    @Override
    protected void process() {
    }

    @Override
    protected void writePage(StringBuilder sb) {
        // Fallback text that stays in place if the package lookup or the date formatting below
        // throws.
        String buildDate = Deobfuscator$slideshowandroid$Release.getString(-20203520571240L); //$NON-NLS-1$
        try {
            PackageManager manager = ContextHolder.CONTEXT.getPackageManager();
            // With flags 0, getApplicationInfo returns basic info whose sourceDir is the path of
            // the installed package file. An unknown package name throws NameNotFoundException,
            // which the broad catch below handles.
            File apkFile = new File(manager.getApplicationInfo(Deobfuscator$slideshowandroid$Release.getString(-20173455800168L), //$NON-NLS-1$
                    0).sourceDir);
            // File.lastModified returns 0 rather than throwing when the file is missing, so that
            // case formats the epoch date instead of keeping the fallback.
            buildDate = dateFormat.format(new Date(apkFile.lastModified()));
        } catch (Exception ex) {
            // The failure is only logged and the page still renders with the fallback date.
            LOG.error(Deobfuscator$slideshowandroid$Release.getString(-20117621225320L), ex); //$NON-NLS-1$
        }
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-19967297369960L)); //$NON-NLS-1$
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-20637312268136L)); //$NON-NLS-1$
        sb.append(Localization.getString(Deobfuscator$slideshowandroid$Release.getString(-20620132398952L))); //$NON-NLS-1$
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-20615837431656L)); //$NON-NLS-1$
        sb.append(Localization.getString(Deobfuscator$slideshowandroid$Release.getString(-21238607689576L))); //$NON-NLS-1$
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-21204247951208L)); //$NON-NLS-1$
        sb.append(BuildInfo.VERSION);
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-21199952983912L)); //$NON-NLS-1$
        sb.append(BuildInfo.BUILD);
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-21109758670696L)); //$NON-NLS-1$
        sb.append(Localization.getString(Deobfuscator$slideshowandroid$Release.getString(-21075398932328L))); //$NON-NLS-1$
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-21045334161256L)); //$NON-NLS-1$
        sb.append(buildDate);
        // The extra localized line is appended only when the two looked-up strings are equal.
        if (Deobfuscator$slideshowandroid$Release.getString(-21006679455592L).equals(Deobfuscator$slideshowandroid$Release.getString(-20946549913448L))) { //$NON-NLS-1$ //$NON-NLS-2$
            sb.append(Deobfuscator$slideshowandroid$Release.getString(-20920780109672L)); //$NON-NLS-1$
            sb.append(Localization.getString(Deobfuscator$slideshowandroid$Release.getString(-21990226966376L))); //$NON-NLS-1$
        }
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-21891442718568L)); //$NON-NLS-1$
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-21702464157544L)); //$NON-NLS-1$
        sb.append(Deobfuscator$slideshowandroid$Release.getString(-37877310994280L)); //$NON-NLS-1$
    }

    @Override
    protected String getPageHeader() {
        // Returns only the localized text, because the base class adds the surrounding h2.
        return Localization.getString(Deobfuscator$slideshowandroid$Release.getString(-20242175276904L)); //$NON-NLS-1$
    }
}
