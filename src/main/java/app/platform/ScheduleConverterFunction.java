/*
 * Lets one Function type serve two grouping lookups. Kind 0 casts its argument to PlaylistSchedule
 * and returns playlistGroupKey(); any other kind casts it to ScreenLayoutSchedule and returns
 * screenLayoutGroupKey().
 */
package app.platform;

import java.util.function.Function;

import sk.dorvedor.slideshow.utils.TimeSlotsToScheduleConverter;

/**
 * <p><code>Function</code> implementation delegating <code>apply()</code> functionality to
 * different {@link TimeSlotsToScheduleConverter} methods.</p>
 */
public final class ScheduleConverterFunction implements Function<Object, Object> {

	public final int kind;

	public ScheduleConverterFunction(int kind) {
		this.kind = kind;
	}

	@Override
	public Object apply(Object schedule) {
		// Passing the wrong schedule entity for the kind throws ClassCastException here, before
		// the converter is reached.
		return switch (kind) {
			case 0 -> TimeSlotsToScheduleConverter.playlistGroupKey(
					(sk.dorvedor.slideshow.database.entity.PlaylistSchedule)schedule
			);
			default -> TimeSlotsToScheduleConverter.screenLayoutGroupKey(
					(sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule)schedule
			);
		};
	}
}
