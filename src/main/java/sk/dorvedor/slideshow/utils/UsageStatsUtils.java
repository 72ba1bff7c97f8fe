/*
 * Gathers app usage events from the last two days through UsageStatsManager. It runs the general
 * query and, on Android 9 and later, also the query for the app's own events. Each event becomes a
 * UsageEvent holding a zoned timestamp string, a readable type label and a class name. A set
 * removes duplicates reported by both queries, and the result is sorted by timestamp text.
 */
package sk.dorvedor.slideshow.utils;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.time.Instant;
import java.time.ZoneId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import sk.dorvedor.slideshow.ContextHolder;

public class UsageStatsUtils {

	public static List<UsageEvent> getUsageEvents() {
		UsageStatsManager usageStatsManager = (UsageStatsManager) ContextHolder.CONTEXT.getSystemService(Context.USAGE_STATS_SERVICE);
		long endTime = System.currentTimeMillis();
		// 1000 * 60 * 60 * 24 * 2 = 172,800,000, which still fits in int arithmetic.
		long startTime = endTime - (1000 * 60 * 60 * 24 * 2); // Last two days
		Set<UsageEvent> usageEvents = new HashSet<>();
		convertAndAddEvents(usageEvents, usageStatsManager.queryEvents(startTime, endTime));
		// UsageStatsManager.queryEventsForSelf is not available before Android 9
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			convertAndAddEvents(usageEvents, usageStatsManager.queryEventsForSelf(startTime, endTime));
		}
		List<UsageEvent> events = new ArrayList<>(usageEvents);
		// Sorting compares the timestamp strings character by character, not as time values.
		Collections.sort(events);
		return events;
	}

	private static void convertAndAddEvents(Set<UsageEvent> usageEvents, UsageEvents events) {
		while (events.hasNextEvent()) {
			// A fresh Event is needed per iteration because getNextEvent fills the object passed
			// to it.
			UsageEvents.Event event = new UsageEvents.Event();
			events.getNextEvent(event);
			usageEvents.add(new UsageEvent(
					Instant.ofEpochMilli(event.getTimeStamp()).atZone(ZoneId.systemDefault()).toString(),
					resolveEventType(event.getEventType()),
					event.getClassName()
			));
		}
	}

	/**
	 * Known event constants get a label, and any other type is shown as its numeric code.
	 */
	private static String resolveEventType(int eventType) {
		return switch (eventType) {
			case UsageEvents.Event.ACTIVITY_RESUMED -> "Activity resumed";
			case UsageEvents.Event.ACTIVITY_PAUSED -> "Activity paused";
			case UsageEvents.Event.ACTIVITY_STOPPED -> "Activity stopped";
			case UsageEvents.Event.CONFIGURATION_CHANGE -> "Configuration change";
			case UsageEvents.Event.USER_INTERACTION -> "User interaction";
			case UsageEvents.Event.FOREGROUND_SERVICE_START -> "Foreground service started";
			case UsageEvents.Event.FOREGROUND_SERVICE_STOP -> "Foreground service stopped";
			default -> Integer.toString(eventType);
		};
	}

	/**
	 * Equality uses timestamp, type and class name, while hashCode uses only the timestamp. This
	 * stays consistent because equal events always share a timestamp. compareTo also uses only the
	 * timestamp, so events at the same instant sort as ties.
	 */
	@SuppressWarnings("EqualsAndHashcode")
	public static class UsageEvent implements Comparable<UsageEvent> {
		private final String timestamp;
		private final String eventType;
		private final String className;

		public UsageEvent(String timestamp, String eventType, String className) {
			this.timestamp = timestamp;
			this.eventType = eventType;
			this.className = className;
		}

		@Override
		public int compareTo(UsageEvent other) {
			return timestamp.compareTo(other.timestamp);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			UsageEvent that = (UsageEvent) o;
			// The class name may be null, so it alone goes through Objects.equals. The timestamp
			// and type always come from toString and resolveEventType, which return non-null
			// strings.
			return !(!timestamp.equals(that.timestamp)
					|| !eventType.equals(that.eventType)
					|| !Objects.equals(className, that.className));
		}

		public String getClassName() {
			return className;
		}

		public String getEventType() {
			return eventType;
		}

		public String getTimestamp() {
			return timestamp;
		}

		@Override
		public int hashCode() {
			return Objects.hash(timestamp);
		}

		/**
		 * Tab-separated line for display: timestamp, event type, class name.
		 */
		@Override
		public String toString() {
			return timestamp + ':'
					+ "\t\teventType='" + eventType + '\''
					+ "\t\tclassName='" + className + '\'';
		}
	}

}
