package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ProfileSearch;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Start-panel form: the profile and, per blend component, a lot and its green weight. The start
 * weight is the sum of the component weights.
 */
public class PreparationPanel extends VBox {

	@FXML
	private ProfileSearch profileSearch;

	@FXML
	private VBox lotsBox;

	private final List<LotRow> rows = new ArrayList<>();

	private Collection<Lot> lots = new ArrayList<>();

	private Unit weightUnit = Unit.KILOGRAM;

	public PreparationPanel() {
		JavaFxUtil.loadComponent(this);
		addRow(null, null);
	}

	/**
	 * One blend component: a lot choice, its weight and a remove button.
	 */
	private class LotRow extends HBox {
		private final ComboBox<Lot> lotSelect = new ComboBox<>();

		private final TextField weightField = new TextField();

		LotRow(Lot lot, Number weight) {
			super(6);
			lotSelect.getItems().setAll(lots);
			lotSelect.setValue(lot);
			lotSelect.setPromptText(Messages.m_("Select a lot"));
			lotSelect.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(lotSelect, Priority.ALWAYS);
			weightField.setPrefColumnCount(5);
			weightField.setText(weight != null ? FinishPanel.formatNumber(weight) : null);
			Button removeButton = new Button("\u2212");
			removeButton.setOnAction(e -> {
				rows.remove(this);
				lotsBox.getChildren().remove(this);
			});
			// the first component cannot be removed
			removeButton.setDisable(rows.isEmpty());
			getChildren().addAll(lotSelect, weightField, new Label(Messages.m_(weightUnit)), removeButton);
		}

		Number getWeight() {
			return FinishPanel.parseNumber(weightField.getText() != null ? weightField.getText() : "");
		}
	}

	private void addRow(Lot lot, Number weight) {
		LotRow row = new LotRow(lot, weight);
		rows.add(row);
		lotsBox.getChildren().add(row);
	}

	private void clearRows() {
		rows.clear();
		lotsBox.getChildren().clear();
	}

	@FXML
	protected void addLot() {
		addRow(null, null);
	}

	public ProfileSearch getProfileSearch() {
		return profileSearch;
	}

	public ComboBox<Profile> getProfileSelect() {
		return profileSearch;
	}

	/**
	 * Reloads the lot choices from the model and selects the given lot ids again, one component
	 * per id; the weights entered stay.
	 */
	public void resetLots(AppModel model, Long[] lotIds) {
		lots = model.getData().getLots().values();
		weightUnit = model.getPreferences().getWeightUnit();
		List<Number> weights = new ArrayList<>();
		rows.forEach(r -> weights.add(r.getWeight()));
		clearRows();
		for (int i = 0; i < Math.max(1, lotIds.length); i++) {
			Lot lot = i < lotIds.length && lotIds[i] != null ? model.getData().getLots().get(lotIds[i]) : null;
			addRow(lot, i < weights.size() ? weights.get(i) : null);
		}
	}

	/**
	 * Applies the profile and the lots with their weights of a scheduled roast.
	 */
	public void setSelectedScheduled(Scheduled scheduled, AppModel model) {
		getProfileSelect().getSelectionModel().select(model.getData().getProfiles().get(scheduled.getProfileId()));
		clearRows();
		for (LotTransaction transaction : scheduled.getLots()) {
			Measure weight = transaction.getWeight() != null ? transaction.getWeight().toUnit(weightUnit) : null;
			addRow(model.getData().getLots().get(transaction.getLot()), weight != null ? weight.getAmount() : null);
		}
		if (rows.isEmpty()) {
			addRow(null, null);
		}
	}

	/**
	 * The lot and weight of each component in component order; empty when a component has no lot.
	 */
	public Map<Lot, Measure> getLotComponents() {
		Map<Lot, Measure> components = new LinkedHashMap<>();
		for (LotRow row : rows) {
			if (row.lotSelect.getValue() == null) {
				return new LinkedHashMap<>();
			}
			Number weight = row.getWeight();
			components.put(row.lotSelect.getValue(), new Measure(weight != null ? weight.doubleValue() : 0.0, weightUnit));
		}
		return components;
	}

	/**
	 * The lot of each component, null where none is selected.
	 */
	public Lot[] getSelectedLots() {
		return rows.stream().map(r -> r.lotSelect.getValue()).toArray(Lot[]::new);
	}

	/**
	 * The total green weight entered, in the preferred weight unit.
	 */
	public Number getStartWeight() {
		return rows.stream().map(LotRow::getWeight).filter(w -> w != null).mapToDouble(Number::doubleValue).sum();
	}

}
