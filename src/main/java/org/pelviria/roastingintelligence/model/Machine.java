package org.pelviria.roastingintelligence.model;

/**
 * A roasting machine with its channel configuration.
 */
public class Machine {

	private Long id;

	private String name;

	private Channel[] channels;

	private Double capacity;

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

	public Channel[] getChannels() {
		return channels;
	}

	public void setChannels(Channel[] channels) {
		this.channels = channels;
	}

	/**
	 * The largest start weight in the preferred weight unit; null for no limit.
	 */
	public Double getCapacity() {
		return capacity;
	}

	public void setCapacity(Double capacity) {
		this.capacity = capacity;
	}

	@Override
	public String toString() {
		return name;
	}
}
