package com.belratix.dolphin.drive;

/**
 * A drawable part of a DriveStar.
 */
public class Primitive {
	public DriveStar owner;

	public Primitive() {
	}

	public Primitive(DriveStar owner) {
		this.owner = owner;
	}

	public void dealloc() {
		owner = null;
	}
}
