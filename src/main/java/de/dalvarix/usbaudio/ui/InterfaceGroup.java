/*
 * Groups event queues under one interface number and reports their computed durations, skipping
 * the negative ones.
 */
package de.dalvarix.usbaudio.ui;

import app.sequence.EventQueue;

import java.util.ArrayList;

public class InterfaceGroup {

	private final int interfaceNumber;
	private final ArrayList<EventQueue> altSettings;

	public InterfaceGroup(int interfaceNumber) {
		this.interfaceNumber = interfaceNumber;
		this.altSettings = new ArrayList<EventQueue>();
	}

	/**
	 * Returns the non-negative durations in the order the queues were added, or an empty array if
	 * no queue was added or every result is below zero.
	 */
	public long[] getValues() {
		long[] ret = null;
		ArrayList<Long> values = new ArrayList<Long>();
		for (EventQueue eq : altSettings) {
			long num = eq.computeDuration();
			if (num > -1) {
				values.add(Long.valueOf(num));
			}
		}
		ret = new long[values.size()];
		for (int i = 0; i < values.size(); i++) {
			ret[i] = values.get(i);
		}
		return ret;
	}

	public void add(EventQueue eventQueue) {
		altSettings.add(eventQueue);
	}

	public int getInterfaceNumber() {
		return interfaceNumber;
	}

}
