/*
 * Loads the main layout through FXMLLoader as the application does, builds the other panels
 * directly, and drives them on the FX thread. The checks cover: controller wiring between sidebars
 * and their lists; the sliding panel showing one sidebar at a time; the finish panel's
 * text-to-value parsing; the preparation panel's empty state; status labels converting the hub's
 * latest reading to the preferred unit; the tasks list committing a done copy of a ticked task.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxTestSupport;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

/** The layouts load the way JavaFxController.loadPage and JavaFxUtil.loadComponent load them. */
class LayoutViewsTest {

	@BeforeAll
	static void start() {
		FxTestSupport.startToolkit();
	}

	/** Same set-up as JavaFxController.loadPage. */
	static FXMLLoader loadPage(String templateFile) throws Exception {
		// The template is resolved under the ui package. The bundle merges the messages with the
		// Unit enum's names, wrapped so that a missing key yields the key itself. The builder
		// factory is set before load, which builds both the nodes and the controller.
		FXMLLoader loader = new FXMLLoader(LayoutViewsTest.class.getResource("/com/pelviria/roastingintelligence/ui/" + templateFile),
				new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
		loader.setBuilderFactory(new DelegatingBuilderFactory());
		loader.load();
		// Returns the loader so that callers can reach both its controller and its root.
		return loader;
	}

	@Test
	void mainPanelLoadsWithItsSidebarsAndShowsOneSidebarAtATime() throws Exception {
		onFx(() -> {
			FXMLLoader loader = loadPage("layout/MainPanel.fxml");
			MainPanelController controller = loader.getController();
			assertTrue(loader.getRoot() instanceof BorderPane);
			// The controller's getters must return the very objects inside the sidebars, not
			// copies.
			assertSame(controller.getProductionPanel().getListView(), controller.getProductionList());
			assertSame(controller.getTasksPanel().getListView().getItems(), controller.getTasksList());
			assertSame(controller.getPreparationPanel().getProfileSearch(), controller.getPreparationPanel().getProfileSelect());

			ProductionSidebar production = controller.getProductionPanel();
			// a synced roast's cell edits in place ("Edit roast", double-click) only in an editable list
			assertTrue(controller.getProductionList().isEditable());
			// The user info, the last-synced text and "0 selected" are each expected as the text
			// of some label inside the sidebar.
			production.setUserInfo("Anna");
			production.lastSyncedProperty().set("Last synced: now");
			for (String shown : new String[] { "Anna", "Last synced: now", "0 selected" }) {
				assertTrue(JavaFxUtil.newRecursiveChildrenStream(production, Label.class).anyMatch(l -> shown.equals(l.getText())), shown);
			}

			SlidingPanel sliding = controller.getSlidingPanel();
			// Toggling a panel opens the sliding area with that panel. Toggling another swaps it
			// in and hides the first, and toggling the shown one again closes the area.
			sliding.toggleSlidingPanel(controller.getProductionPanel());
			assertTrue(sliding.isVisible() && controller.getProductionPanel().isVisible());
			sliding.toggleSlidingPanel(controller.getCommentsSlidingPanel());
			assertTrue(sliding.isVisible() && controller.getCommentsSlidingPanel().isVisible());
			assertFalse(controller.getProductionPanel().isVisible());
			sliding.toggleSlidingPanel(controller.getCommentsSlidingPanel());
			assertFalse(sliding.isVisible());

			Button close = new Button();
			// The returned box is expected inside the message panel, with the given button inside
			// the box.
			MessageBox box = controller.showMessagePanel("Warning", "info-message--warning", close);
			assertTrue(controller.getMessagePanel().getChildren().contains(box));
			assertTrue(box.getChildren().contains(close));
			return null;
		});
	}

	@Test
	void finishPanelTurnsItsFieldsIntoValuesAndEmptyIntoNull() throws Exception {
		onFx(() -> {
			FinishPanel panel = new FinishPanel();
			// With a start of 0, 612345 ms is 10 min 12.345 s and reads "10:12". getEndTime still
			// returns the exact value until the text changes.
			panel.setStartTime(0L);
			panel.setEndTime(612345L);
			TextField endField = (TextField) panel.lookup("#endTimeField");
			assertEquals("10:12", endField.getText());
			assertEquals(612345L, panel.getEndTime());
			// Typed text is parsed back: 9:05 is 9 × 60 + 5 = 545 s, or 545000 ms.
			endField.setText("9:05");
			assertEquals(545000L, panel.getEndTime());
			// Empty time text, and unparsable weight text, are expected to give null rather than a
			// number or an exception.
			endField.setText("");
			assertNull(panel.getEndTime());
			panel.setEndWeight(10.5);
			((TextField) panel.lookup("#endWeightField")).setText("abc");
			assertNull(panel.getEndWeight());
			return null;
		});
	}

	@Test
	void preparationPanelGivesNoComponentsWhileOneLacksALot() throws Exception {
		onFx(() -> {
			PreparationPanel panel = new PreparationPanel();
			// The new panel's single lot row has no lot, so no components are returned, and the
			// start weight is 0.
			assertTrue(panel.getLotComponents().isEmpty());
			assertEquals(1, panel.getSelectedLots().length);
			assertEquals(0.0, panel.getStartWeight().doubleValue());
			return null;
		});
	}

	@Test
	void statusPanelsShowTheHubsLastReadingInThePreferredUnit() throws Exception {
		onFx(() -> {
			FXMLLoader loader = loadPage("layout/MainPanel.fxml");
			MainPanelController controller = loader.getController();
			AppModel appModel = new AppModel(new Version("5.0"));
			// The model has one channel reading Celsius and prefers Fahrenheit. The controller
			// receives the model through settingsChanged before the hub update.
			Channel channel = new Channel("beanTemperature", 0, DemoSourceFactory.class);
			appModel.getPreferences().getChannels().add(channel);
			appModel.getPreferences().setPreferredUnit(Unit.FAHRENHEIT);
			appModel.getChannelUnits().put("beanTemperature", Unit.CELSIUS);
			controller.settingsChanged(appModel);
			MeasurementHub hub = new MeasurementHub(null, appModel, Set.of(), null);
			// The hub's curve holds two readings. The label is expected to show the later one, 100
			// °C at 2000 ms, as 100 × 9 / 5 + 32 = 212 °F.
			hub.getCurveModel(channel).put(1000L, 90.0);
			hub.getCurveModel(channel).put(2000L, 100.0);
			controller.updateStatusPanels(hub);
			List<ChannelStatusLabel> labels = JavaFxUtil.newRecursiveChildrenStream((Parent) loader.getRoot(), ChannelStatusLabel.class)
					.collect(Collectors.toList());
			assertEquals(1, labels.size());
			assertEquals(Unit.FAHRENHEIT, labels.get(0).getValue().getUnit());
			assertEquals(212.0, labels.get(0).getValue().getAmount(), 0.01);
			return null;
		});
	}

	@Test
	void tickingATaskCommitsADoneCopy() throws Exception {
		onFx(() -> {
			TasksSidebar sidebar = new TasksSidebar();
			WorkerTask task = new WorkerTask();
			task.setId(7L);
			task.setText("Empty the chaff collector");
			sidebar.getListView().getItems().add(task);
			List<WorkerTask> committed = new ArrayList<>();
			sidebar.getListView().setOnEditCommit(e -> committed.add(e.getNewValue()));
			// Placing the sidebar in a scene and running CSS and layout makes the list view create
			// its cells, so the task's check box exists to be found.
			new Scene(sidebar, 300, 300);
			sidebar.applyCss();
			sidebar.layout();
			CheckBox checkBox = JavaFxUtil.newRecursiveChildrenStream(sidebar.getListView(), CheckBox.class)
					.filter(c -> task.getText().equals(c.getText())).findFirst().get();
			// Firing the check box must commit an edit whose new value is a copy with id 7 marked
			// done, while the task in the list stays not done.
			checkBox.fire();
			assertEquals(1, committed.size());
			assertEquals(7L, committed.get(0).getId());
			assertTrue(committed.get(0).isDone());
			assertFalse(task.isDone());
			return null;
		});
	}
}
