package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * When a screen layout is shown: a daily time range on the chosen week days, optionally
 * within a date range.
 */
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "ScreenLayoutScheduleType")
public class ScreenLayoutScheduleType extends ScheduleType {
}
