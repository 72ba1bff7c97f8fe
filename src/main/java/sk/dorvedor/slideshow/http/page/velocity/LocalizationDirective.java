package sk.dorvedor.slideshow.http.page.velocity;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * Velocity directive <code>#l("key")</code>: writes the localized text of the key as it is (texts may hold HTML).
 */
public class LocalizationDirective extends Directive {

    @Override
    public String getName() {
        return "l";
    }

    @Override
    public int getType() {
        // A one-line directive with its key in parentheses and no #end.
        return LINE;
    }

    @Override
    public boolean render(final InternalContextAdapter context, final Writer writer, final Node node) throws IOException {
        // String.valueOf turns a null argument into the key "null"; the text goes into the page as
        // markup.
        writer.write(Localization.getString(String.valueOf(node.jjtGetChild(0).value(context))));
        return true;
    }
}
