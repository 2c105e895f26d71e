package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A coffee lot: a green lot in stock, or the roasted lot of a roast with the source lots it was
 * made from.
 */
public class Lot {

	private Long id;

	private String idTag;

	private String name;

	private Measure weight;

	private List<LotTransaction> sources = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIdTag() {
		return idTag;
	}

	public void setIdTag(String idTag) {
		this.idTag = idTag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The stock of the lot.
	 */
	public Measure getWeight() {
		return weight;
	}

	public void setWeight(Measure weight) {
		this.weight = weight;
	}

	public List<LotTransaction> getSources() {
		return sources;
	}

	public void setSources(List<LotTransaction> sources) {
		this.sources = sources;
	}

	@Override
	public String toString() {
		// a lot without a name (the preferences' test label) shows its tag alone
		return String.format("[%s]", idTag) + (name != null ? " " + name : "");
	}
}
