/*
 * Bean with the id and name of a roast profile; toString() shows the name, which is null until
 * set.
 */
package org.pelviria.roastingintelligence.model;

/**
 * A roast profile.
 */
public class Profile {

	private Long id;

	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
