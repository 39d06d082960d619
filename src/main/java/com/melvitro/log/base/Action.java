/*
 * Serializable holder of an action name; toString returns the bare name, so an action prints as
 * just that text.
 */
package com.melvitro.log.base;

import java.io.Serializable;

/**
 * The operation a log message belongs to; its name prefixes every line of the message.
 */
public class Action implements Serializable {

	private String name;

	public Action(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
