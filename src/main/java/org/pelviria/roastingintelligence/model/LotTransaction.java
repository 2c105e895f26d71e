/*
 * Bean with the id of a source lot and the weight taken from it; the empty constructor and the
 * setters let it be filled in after creation.
 */
package org.pelviria.roastingintelligence.model;

/**
 * A weight taken from a source lot (by id).
 */
public class LotTransaction {

	private Long lot;

	private Measure weight;

	public LotTransaction() {
	}

	public LotTransaction(Long lot, Measure weight) {
		this.lot = lot;
		this.weight = weight;
	}

	public Long getLot() {
		return lot;
	}

	public void setLot(Long lot) {
		this.lot = lot;
	}

	public Measure getWeight() {
		return weight;
	}

	public void setWeight(Measure weight) {
		this.weight = weight;
	}
}
