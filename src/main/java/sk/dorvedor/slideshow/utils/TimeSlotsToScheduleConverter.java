/*
 * Turns a week of hourly slot values into day-of-week schedules. The input has 168 entries, 24 per
 * day, with day 0 as Monday. Each day is scanned for runs of equal consecutive values, and each
 * run becomes a schedule for that single day. Schedules with the same start hour, end hour and
 * target are then grouped, and their day flags are merged into one schedule. Both public
 * conversions share createSchedule, createGrouping and mergeDays and differ only in the target id
 * and its key.
 */
package sk.dorvedor.slideshow.utils;

import java.time.LocalTime;
import java.util.function.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import sk.dorvedor.slideshow.database.entity.AbstractSchedule;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;

/**
 * Builder for schedules based on time slots
 *
 */
public class TimeSlotsToScheduleConverter {

	/**
	 * Returns an empty list unless exactly 7 * 24 values are given. A null value means no playlist
	 * for that hour. It closes the running schedule and leaves a gap, because
	 * createPlaylistSchedule returns null for it. For example, Monday hours 0-7 holding 5 and
	 * hours 8-23 holding 9 yield 00:00-07:59 for 5 and 08:00-23:59 for 9.
	 */
	public static List<PlaylistSchedule> convertPlaylists(List<Long> items, Integer panelItemId) {
		List<PlaylistSchedule> schedules = new ArrayList<>();
		if (items.size() != 7 * 24) {
			return schedules;
		}
		// Split into one schedule per hour and add day information
		for (int i = 0; i < 7; i++) {
			// Seeding with the hour-0 value means hour 0 always matches, so the change branch only
			// runs for j >= 1 and LocalTime.of(j - 1, 59) never gets -1.
			PlaylistSchedule schedule = createPlaylistSchedule(i, 0, items.get(i * 24), panelItemId);
			for (int j = 0; j < 24; j++) {
				Long playlistId = items.get(i * 24 + j);
				// Objects.equals is used because both the slot value and the running schedule may
				// be null. For example, 5 at hour 2, null at hour 3 and 5 at hour 4 close the
				// first run at 02:59 and start a new one at 04:00.
				if (!Objects.equals(playlistId, schedule != null ? schedule.getPlaylistId() : null)) {
					// Finish old schedule
					if (schedule != null) {
						schedule.setTimeTo(LocalTime.of(j - 1, 59));
						schedules.add(schedule);
					}
					// Start a new schedule
					schedule = createPlaylistSchedule(i, j, playlistId, panelItemId);
				}
			}
			// Finish schedule for last hour
			if (schedule != null) {
				schedule.setTimeTo(LocalTime.of(23, 59));
				schedules.add(schedule);
			}
		}
		// Build groupping to merge days
		Map<ArrayWrapper, List<PlaylistSchedule>> groups = createGrouping(schedules, TimeSlotsToScheduleConverter::playlistKey);
		return mergeDays(groups);
	}

	/**
	 * Same scan as convertPlaylists, but each value is unboxed to int, so a null entry throws
	 * NullPointerException instead of leaving a gap.
	 */
	public static List<ScreenLayoutSchedule> convertScreenLayouts(List<Integer> items) {
		List<ScreenLayoutSchedule> schedules = new ArrayList<>();
		if (items.size() != 7 * 24) {
			return schedules;
		}
		// Split into one schedule per hour and add day information
		for (int i = 0; i < 7; i++) {
			ScreenLayoutSchedule schedule = createScreenLayoutSchedule(i, 0, items.get(i * 24));
			for (int j = 0; j < 24; j++) {
				int screenLayoutItemId = items.get(i * 24 + j);
				if (screenLayoutItemId != (int) schedule.getScreenLayoutId()) {
					// Finish old schedule
					schedule.setTimeTo(LocalTime.of(j - 1, 59));
					schedules.add(schedule);
					// Start a new schedule
					schedule = createScreenLayoutSchedule(i, j, screenLayoutItemId);
				}
			}
			// Finish schedule for last hour
			schedule.setTimeTo(LocalTime.of(23, 59));
			schedules.add(schedule);
		}
		// Build groupping to merge days
		Map<ArrayWrapper, List<ScreenLayoutSchedule>> groups = createGrouping(schedules, TimeSlotsToScheduleConverter::screenLayoutKey);
		return mergeDays(groups);
	}

	/**
	 * Buckets schedules by the key array from groupBy. The array is wrapped so the HashMap
	 * compares keys by content. Within a group, input order is kept, so the earliest schedule
	 * comes first, but the order of the groups themselves is not defined.
	 */
	private static <S extends AbstractSchedule> Map<ArrayWrapper, List<S>> createGrouping(List<S> schedules,
	                                                                                      Function<S, Object[]> groupBy) {
		Map<ArrayWrapper, List<S>> groups = new HashMap<>();
		for (S schedule : schedules) {
			ArrayWrapper key = new ArrayWrapper(groupBy.apply(schedule));
			List<S> group = groups.get(key);
			if (group == null) {
				group = new ArrayList<>();
				groups.put(key, group);
			}
			group.add(schedule);
		}
		return groups;
	}

	/**
	 * Returns null for a null playlist id, and the callers treat that as no schedule for the hour.
	 * The panel item id is widened to long.
	 */
	private static PlaylistSchedule createPlaylistSchedule(int day, int hour, Long playlistId, Integer panelItemId) {
		if (playlistId == null) {
			return null;
		}
		PlaylistSchedule schedule = new PlaylistSchedule();
		createSchedule(schedule, day, hour);
		schedule.setPlaylistId(playlistId);
		schedule.setPanelItemId(panelItemId == null ? null : (long) panelItemId);
		return schedule;
	}

	/**
	 * Sets the start hour and exactly one weekday flag, where 0 is Monday and 6 is Sunday, plus a
	 * fixed priority of 4. The end time is left for the caller to set.
	 */
	private static void createSchedule(AbstractSchedule schedule, int day, int hour) {
		schedule.setTimeFrom(LocalTime.of(hour, 0));
		schedule.setMonday(day == 0);
		schedule.setTuesday(day == 1);
		schedule.setWednesday(day == 2);
		schedule.setThursday(day == 3);
		schedule.setFriday(day == 4);
		schedule.setSaturday(day == 5);
		schedule.setSunday(day == 6);
		schedule.setPriority(4);
	}

	private static ScreenLayoutSchedule createScreenLayoutSchedule(int day, int hour, int screenLayoutId) {
		ScreenLayoutSchedule schedule = new ScreenLayoutSchedule();
		createSchedule(schedule, day, hour);
		schedule.setScreenLayoutId(screenLayoutId);
		return schedule;
	}

	/**
	 * Key of start hour, end hour and playlist. Monday and Tuesday both at 08:00-16:59 with
	 * playlist 9 give [8, 16, 9] and are merged.
	 */
	private static Object[] playlistKey(PlaylistSchedule schedule) {
		return new Object[]{
				schedule.getTimeFrom().getHour(),
				schedule.getTimeTo().getHour(),
				schedule.getPlaylistId()
		};
	}

	private static Object[] screenLayoutKey(ScreenLayoutSchedule schedule) {
		return new Object[]{
				schedule.getTimeFrom().getHour(),
				schedule.getTimeTo().getHour(),
				schedule.getScreenLayoutId()
		};
	}

	/**
	 * Keeps the first schedule of each group and ORs the day flags of the others into it. The
	 * others are dropped, so one schedule per distinct key is returned.
	 */
	private static <S extends AbstractSchedule> List<S> mergeDays(Map<ArrayWrapper, List<S>> groups) {
		List<S> schedules = new ArrayList<>();
		for (List<S> group : groups.values()) {
			for (int i = 0; i < group.size(); i++) {
				AbstractSchedule main = group.get(0);
				if (i != 0) {
					AbstractSchedule sub = group.get(i);
					if (sub.isMonday()) {
						main.setMonday(true);
					}
					if (sub.isTuesday()) {
						main.setTuesday(true);
					}
					if (sub.isWednesday()) {
						main.setWednesday(true);
					}
					if (sub.isThursday()) {
						main.setThursday(true);
					}
					if (sub.isFriday()) {
						main.setFriday(true);
					}
					if (sub.isSaturday()) {
						main.setSaturday(true);
					}
					if (sub.isSunday()) {
						main.setSunday(true);
					}
				}
			}
			schedules.add(group.get(0));
		}
		return schedules;
	}

	/**
	 * Gives Object[] content-based equals and hashCode through Arrays, since plain arrays compare
	 * by identity and would never match as map keys.
	 */
	private static class ArrayWrapper {
		private final Object[] array;

		public ArrayWrapper(Object[] array) {
			this.array = array;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			ArrayWrapper that = (ArrayWrapper) o;
			return Arrays.equals(array, that.array);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(array);
		}
	}
}
