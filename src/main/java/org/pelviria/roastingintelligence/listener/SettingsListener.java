package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.AppModel;

/**
 * Informed when the preferences of the application model have changed.
 */
public interface SettingsListener {

	public void settingsChanged(AppModel appModel);

}
