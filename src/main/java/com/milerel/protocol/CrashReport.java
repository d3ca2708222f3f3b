package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Crash report of a device with up to 10 event entries
 */
public class CrashReport extends Message2 {

	int channel = 0;
	int severity = 0;
	int zone = 0;

	public enum CrashPhase {
		PRE_CRASH, AFTER_CRASH
	}

	CrashPhase phase = CrashPhase.PRE_CRASH;
	/**
	 * At most 10 entries, each parsed from 18 bytes.
	 */
	final List<GpsPosition> events = new ArrayList<>();

	CrashReport() {
		super(34);
	}

}
