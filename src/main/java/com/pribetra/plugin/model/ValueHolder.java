/*
 * Wraps one mutable string, null until setValue stores one.
 */
package com.pribetra.plugin.model;

public final class ValueHolder {

	private String value;
	
	private String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

}
