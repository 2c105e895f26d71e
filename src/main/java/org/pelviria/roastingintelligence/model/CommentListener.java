package org.pelviria.roastingintelligence.model;

/**
 * Told when a comment of a roast (or between-batch log) is added, changed or removed.
 */
public interface CommentListener {

	void commentAdded(RoastingComment comment);

	void commentUpdated(RoastingComment comment);

	void commentRemoved(RoastingComment comment);
}
