package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's consistency check of a lot: how many checks it has to pass and the alerts raised.
 */
public class LotConsistencyCheck {

	private int checkCount;

	private List<String> alerts = new ArrayList<>();

	public int getCheckCount() {
		return checkCount;
	}

	public void setCheckCount(int checkCount) {
		this.checkCount = checkCount;
	}

	public List<String> getAlerts() {
		return alerts;
	}

	public void setAlerts(List<String> alerts) {
		this.alerts = alerts;
	}
}
