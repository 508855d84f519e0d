/*
 * A list of contributors with lookups that each scan in insertion order and return the first
 * Contributor passing one classification test, or null when none does. The "unroled" lookups also
 * require the role to be null or empty, so a matching element with any role is passed over.
 */
package com.torlemex.musicbox.UpnpMedia;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class PersonList extends ArrayList<Contributor> {
    private final static String LOG_TAG = "DLPeople";

	public PersonList() {
	}

	public void logAll() {
		for (Contributor p : this)
            p.logDetails();
	}

	public Contributor findUnroledActor() {
		// An actor with role "" counts as unroled, the same as one with no role attribute.
		for (Contributor p : this)
			if (p.isActor() && (p.getRole() == null || p.getRole().isEmpty()))
				return p;
		return null;
	}

	public Contributor findAlbumArtist() {
		for (Contributor p : this)
			if (p.isAlbumArtist())
				return p;
		return null;
	}

	public Contributor findActor() {
		for (Contributor p : this)
			if (p.isActor())
				return p;
		return null;
	}

	public Contributor findArtist() {
		for (Contributor p : this)
			if (p.isArtist())
				return p;
		return null;
	}

	/**
	 * DidlObject.getMainArtist tries this lookup before the Performer role and plain artist
	 * lookups.
	 */
	public Contributor findUnroledArtist() {
		for (Contributor p : this)
			if (p.isArtist() && (p.getRole() == null || p.getRole().isEmpty()))
				return p;
		return null;
	}

	public Contributor findComposer() {
		for (Contributor p : this)
			if (p.isComposer())
				return p;
		return null;
	}

	public Contributor findConductor() {
		for (Contributor p : this)
			if (p.isConductor())
				return p;
		return null;
	}

	public Contributor findCreator() {
		for (Contributor p : this)
			if (p.isCreator())
				return p;
		return null;
	}

	public Contributor findDirector() {
		for (Contributor p : this)
			if (p.isDirector())
				return p;
		return null;
	}

	public Contributor findPerformer() {
		for (Contributor p : this)
			if (p.isPerformer())
				return p;
		return null;
	}

	public Contributor findProducer() {
		for (Contributor p : this)
			if (p.isProducer())
				return p;
		return null;
	}
}
