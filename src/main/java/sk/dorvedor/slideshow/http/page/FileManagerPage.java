/*
 * Form page with no parameters and no processing, whose body loads the elFinder file manager
 * through require.min.js into the "elfinder" div.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.localization.Localization;

public class FileManagerPage extends AbstractFormPage {

    public FileManagerPage() {
        super(NanoHTTPD.Method.GET, null);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("file_manager");
    }

    @Override
    protected void process() {
    }

    @Override
    protected void writePage(StringBuilder sb) {
        // BUILD_DATE is appended as the "t" query value, so each build gets a new script URL and
        // browsers do not reuse a cached main.js.
        sb.append("<script data-main='/web/elfinder/main.js?t=").append(BuildInfo.BUILD_DATE).append("' src='/web/require.min.js?t=1'></script>")
                .append("<div id='elfinder'>Loading...</div>");
    }

}
