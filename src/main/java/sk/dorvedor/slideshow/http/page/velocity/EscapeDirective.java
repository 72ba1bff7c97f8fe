package sk.dorvedor.slideshow.http.page.velocity;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

import sk.dorvedor.slideshow.http.page.AbstractFormPage;

/**
 * Velocity directive <code>#e($value)</code>: writes the value as HTML-escaped text (nothing for null).
 */
public class EscapeDirective extends Directive {

    @Override
    public String getName() {
        return "e";
    }

    @Override
    public int getType() {
        // LINE: the argument is given in parentheses and there is no body or #end.
        return LINE;
    }

    @Override
    public boolean render(final InternalContextAdapter context, final Writer writer, final Node node) throws IOException {
        Object value = node.jjtGetChild(0).value(context);
        // Null is passed on as null rather than becoming the text "null".
        writer.write(AbstractFormPage.escapeHTML(value == null ? null : value.toString()));
        return true;
    }
}
