/*
 * Immutable bundle of a ProtoKeyState with the tag, Android Bundle extras and TSEListener that
 * belong to it, so a queued state and the place its result goes move together. The constructor
 * stores all four references as given, with no copying and no null checks.
 */
package ee.talrolor.smartid.tse.dto;

import android.os.Bundle;

import ee.talrolor.smartid.tse.inter.TSEListener;

public class KeyStateQueue {
	private final ProtoKeyState state;

	private final String tag;
	private final Bundle extras;

	private final TSEListener listener;

	public KeyStateQueue(
			final ProtoKeyState state,
			final String tag,
			final Bundle extras,
			final TSEListener listener) {
		this.state = state;
		this.tag = tag;
		this.extras = extras;
		this.listener = listener;
	}

	public Bundle getExtras() {
		return this.extras;
	}

	public TSEListener getListener() {
		return this.listener;
	}

	public ProtoKeyState getState() {
		return this.state;
	}

	public String getTag() {
		return this.tag;
	}

	@Override
	public String
	toString() {
		return "KeyStateQueue{" +
				"state=" + this.state +
				", tag='" + this.tag + '\'' +
				", listener=" + this.listener +
				", extras=" + this.extras +
				'}';
	}
}
