package org.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.Data;

import java.util.Collection;

import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Informed about data received from the server and about uploads to it.
 */
public interface CsarDataListener {

	public void tasksReceived(Collection<WorkerTask> tasks);

	public void dataReceived(Data data);

	/**
	 * @param count the number of uploaded roasts, negative when the upload failed.
	 */
	public void roastsUploaded(int count);

}
