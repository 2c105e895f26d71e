package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.DerivedCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Records the curves of the active channels and the comments from a start date on: the common part
 * of a roast and of the time between two roasts. The root curve of a channel is keyed by epoch ms,
 * the curve models it hands out by ms since the start date.
 */
public abstract class RecordingModel {

	private final Preferences preferences;

	private final Data data;

	private final List<Channel> channels;

	private final Map<String, StandardCurveModel> roots = new LinkedHashMap<>();

	private final Map<String, CurveModel> curves = new LinkedHashMap<>();

	private final List<RoastingComment> comments = new CopyOnWriteArrayList<>();

	private final Set<CommentListener> commentListeners = new CopyOnWriteArraySet<>();

	private volatile Date startDate;

	protected RecordingModel(AppModel appModel, Date startDate) {
		this.preferences = appModel.getPreferences();
		this.data = appModel.getData();
		this.startDate = startDate;
		this.channels = new ArrayList<>(appModel.getActiveChannels());
		for (Channel channel : channels) {
			StandardCurveModel root = new StandardCurveModel(channel.getName(), appModel.getChannelUnits().get(channel.getName()));
			roots.put(channel.getName(), root);
			curves.put(channel.getName(), new RelativeCurveModel(root));
		}
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public Data getData() {
		return data;
	}

	public Collection<Channel> getChannels() {
		return channels;
	}

	/**
	 * The channel of that measure name, null if none.
	 */
	public Channel getChannel(String name) {
		return channels.stream().filter(c -> name.equals(c.getName())).findFirst().orElse(null);
	}

	public Date getStartDate() {
		return startDate;
	}

	protected void setStartDate(Date startDate) {
		this.startDate = startDate;
		for (CurveModel curve : curves.values()) {
			((RelativeCurveModel) curve).curveChanged(curve.getRootModel());
		}
	}

	/**
	 * The end of the recording, null while it runs.
	 */
	protected Date getEndDate() {
		return null;
	}

	/**
	 * Ms since the start date, up to the end date once there is one.
	 */
	public Long getDuration() {
		Date endDate = getEndDate();
		return (endDate != null ? endDate.getTime() : NanoTime.currentTimeMillis()) - startDate.getTime();
	}

	/**
	 * The curves by measure name, keyed by ms since the start date.
	 */
	public Map<String, CurveModel> getCurves() {
		return Collections.unmodifiableMap(curves);
	}

	/**
	 * The curve of the channel, null when it has none.
	 */
	public CurveModel getCurveModel(Channel channel) {
		return curves.get(channel.getName());
	}

	/**
	 * Stores a reading of the channel at the time.
	 */
	public void put(Channel channel, Date time, double value) {
		StandardCurveModel root = roots.get(channel.getName());
		if (root != null) {
			root.put(time, value);
		}
	}

	/**
	 * The bean temperature at the time (ms since the start date), null if none.
	 */
	public Measure getTempAtTime(long time) {
		CurveModel curve = curves.get(Measures.BEAN_TEMPERATURE);
		Double value = curve != null ? curve.getValue(time) : null;
		return value != null ? new Measure(value, curve.getUnit()) : null;
	}

	public Collection<RoastingComment> getComments() {
		return comments;
	}

	/**
	 * The comment at exactly that time, null if none.
	 */
	public RoastingComment getComment(long time) {
		return comments.stream().filter(c -> c.getTime() == time).findFirst().orElse(null);
	}

	public void addComment(RoastingComment comment) {
		comments.add(comment);
		commentListeners.forEach(l -> l.commentAdded(comment));
	}

	public void removeComment(RoastingComment comment) {
		comments.remove(comment);
		commentListeners.forEach(l -> l.commentRemoved(comment));
	}

	public void addCommentListener(CommentListener listener) {
		commentListeners.add(listener);
	}

	public void removeCommentListener(CommentListener listener) {
		commentListeners.remove(listener);
	}

	/**
	 * Drops the recorded values and comments.
	 */
	protected void clear() {
		for (StandardCurveModel root : roots.values()) {
			root.getValues().clear();
			root.fireCurveChanged();
		}
		for (RoastingComment comment : comments) {
			removeComment(comment);
		}
	}

	/**
	 * A root curve seen with keys in ms since the start date of this model.
	 */
	private class RelativeCurveModel extends DerivedCurveModel {

		RelativeCurveModel(CurveModel root) {
			super(root, root.getName(), root.getUnit());
		}

		@Override
		protected NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues) {
			long start = startDate.getTime();
			NavigableMap<Long, Double> values = new TreeMap<>();
			sourceValues.forEach((time, value) -> values.put(time - start, value));
			return values;
		}
	}
}
