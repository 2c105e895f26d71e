package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned roast: the profile to roast and the lots and weights to take.
 */
public class Scheduled {

	private Long id;

	private Long profileId;

	private List<LotTransaction> lots = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public List<LotTransaction> getLots() {
		return lots;
	}

	public void setLots(List<LotTransaction> lots) {
		this.lots = lots;
	}
}
