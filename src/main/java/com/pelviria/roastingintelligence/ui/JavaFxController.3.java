package com.pelviria.roastingintelligence.ui;

import static java.lang.String.format;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

public class JavaFxController implements ApplicationController,
        MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener {

    /**
     * Chosen once, when the class loads, from the running OS. It is shared by the main UI, the
     * preview and the printed labels.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final RoastingIntelligenceApp application;
    private final PreferencesStore preferences;

    private final AppModel appModel;
    private final RoastingManager roastingManager;

    /**
     * Volatile, so a newly assigned model is visible to any thread that reads it afterwards.
     */
    private volatile RoastingModel roastingModel;

    private Node chartPanel;
    private CurveChart roastingChart;
    private ChartCanvas roastingChartCanvas;
    private Stage printWindow;
    private ButtonBarWindow roastInfoWindow;
    private BorderPane mainPanel;

    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    private PopOverHandler<CommentPopupContent> commentPopOver;

    private PrintWindowController printWindowController;

    private ButtonBarWindow keyboardShortcutsWindow;

    /**
     * Builds a comment for measure m at the roast's current duration, using that channel's curve
     * value at that moment. Returns empty when the measure has no channel or the channel has no
     * curve model.
     */
    private Optional<RoastingComment> commentForMeasure(String m) {
        final Channel c = roastingModel.getChannel(m);
        if (c != null) {
            final CurveModel model = roastingModel.getCurveModel(c);
            if (model != null) {
                final long t = roastingModel.getDuration();
                return Optional.of(new RoastingComment(t, m, CommentPopupContent.NUMBER_FORMAT.format(model.getValue(t))));
            }
        }
        return Optional.empty();
    }

    private void setupKeyboardShortcuts(Scene scene) {
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> _lambda$setupKeyboardShortcuts$26(e));
    }

    /**
     * With no annotation yet (NaN), the pop-over points at the centre of the canvas. Otherwise it
     * points at the x position of the latest annotated time, at mid height.
     */
    private void showCommentPopOver() {
        final double largestAnnotatedTime = roastingChart.getLargestAnnotatedTime();
        if (Double.isNaN(largestAnnotatedTime)) {
            commentPopOver.show(chartPanel, PopOver.ArrowLocation.LEFT_CENTER,
                    roastingChartCanvas.localToScreen(new Point2D(roastingChartCanvas.getWidth() / 2, roastingChartCanvas.getHeight() / 2)));
        } else {
            // This is the data area from the most recent render. It is used to turn the chart time
            // value into a canvas pixel position.
            final Rectangle2D dataArea = roastingChartCanvas.getRenderingInfo().getPlotInfo().getDataArea();
            final XYPlot plot = roastingChart.getJFreeChart().getXYPlot();
            final RectangleEdge xAxisEdge = plot.getDomainAxisEdge();
            final double value2D = plot.getDomainAxis().valueToJava2D(largestAnnotatedTime, dataArea, xAxisEdge);
            commentPopOver.show(chartPanel, PopOver.ArrowLocation.LEFT_CENTER,
                    roastingChartCanvas.localToScreen(new Point2D(value2D, roastingChartCanvas.getHeight() / 2)));
        }
    }

    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init( appModel.getData(), roast);
        // The window is brought to front and retitled every time, even if it is already showing.
        roastInfoWindow.setTitle( roast.getLot().getIdTag() );
        roastInfoWindow.toFront();
        if (!roastInfoWindow.isShowing()) {
            final Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);
                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            // Same rule as the print preview: on Windows the size limits are set after show via
            // runLater, elsewhere before show.
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                Platform.runLater(sizeSetter);
            }
        }
    }

    /**
     * The window is built on first use and reused afterwards. It must be called on the FX thread.
     */
    public void showKeyboardShortcuts() {
        assert Platform.isFxApplicationThread();
        if (keyboardShortcutsWindow == null) {
            // A LinkedHashMap keeps the headings in the order they are put below.
            final Map<String, Collection<KeyboardShortcut>> groups = new LinkedHashMap<>();
            final Collection<KeyboardShortcut> general = Arrays.asList(
                    KeyboardShortcut.ESC, KeyboardShortcut.F1, KeyboardShortcut.CTRL_E, KeyboardShortcut.CTRL_P,
                    KeyboardShortcut.CTRL_S, KeyboardShortcut.CTRL_COMMA, KeyboardShortcut.SHIFT_CTRL_COMMA
            );
            groups.put(m_("General"), general);
            final Collection<KeyboardShortcut> roasting = Arrays.asList(
                    KeyboardShortcut.CTRL_ENTER, KeyboardShortcut.SHIFT_ENTER,
                    KeyboardShortcut.SHIFT_CTRL_ENTER, KeyboardShortcut.CTRL_ESC, KeyboardShortcut.SHIFT_CTRL_A
            );
            groups.put(m_("Roasting"), roasting);
            final Collection<KeyboardShortcut> sliders = Arrays.asList(
                    KeyboardShortcut.ADD, KeyboardShortcut.SUBTRACT,
                    KeyboardShortcut.ARROW_UP, KeyboardShortcut.ARROW_DOWN,
                    KeyboardShortcut.CTRL_ARROW_LEFT, KeyboardShortcut.CTRL_ARROW_RIGHT,
                    KeyboardShortcut.CTRL_WHEEL_SLIDER
            );
            groups.put(m_("Slider controls"), sliders);
            final Collection<KeyboardShortcut> charts = Arrays.asList(
                    KeyboardShortcut.CTRL_R, KeyboardShortcut.CTRL_WHEEL_CHART
            );
            groups.put(m_("Charts"), charts);
            final Collection<KeyboardShortcut> comments = Arrays.asList(
                    KeyboardShortcut.CTRL_1, KeyboardShortcut.CTRL_2, KeyboardShortcut.CTRL_3, KeyboardShortcut.CTRL_4, KeyboardShortcut.CTRL_5
            );
            groups.put(m_("Comments"), comments);
            final VBox shortcutList = new VBox();
            shortcutList.getStyleClass().add("keyboard-shortcut-list");
            for (Map.Entry<String, Collection<KeyboardShortcut>> e : groups.entrySet()) {
                final Node headingLabel = new Label(e.getKey());
                headingLabel.getStyleClass().add("keyboard-shortcut-heading");
                shortcutList.getChildren().add(headingLabel);
                for (KeyboardShortcut shortcut : e.getValue()) {
                    final KeyCodeCombinationLabel label = new KeyCodeCombinationLabel();
                    label.setText(m_(shortcut.name()));
                    if (shortcut.isCustom()) {
                        label.setCustomKeyCode(shortcut.getCustomKeyCode(), shortcut.getKeyCodeCombination());
                    } else {
                        label.setKeyCodeCombination(shortcut.getKeyCodeCombination());
                    }
                    shortcutList.getChildren().add(label);
                }
            }
            final ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
            shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");
            keyboardShortcutsWindow = new ButtonBarWindow()
                    .withButton(m_("Close"), true, true, e -> _lambda$showKeyboardShortcuts$28(e));
            keyboardShortcutsWindow.initOwner(application.getStage());
            keyboardShortcutsWindow.setMinWidth(520);
            keyboardShortcutsWindow.setMaxHeight(800);
            keyboardShortcutsWindow.setTitle(m_("Keyboard shortcuts"));
            keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
        }
        // The window is shown only when register returns true.
        if (WindowManager.get().register(keyboardShortcutsWindow, "KEYBOARD_SHORTCUTS_WINDOW_ID")) {
            JavaFxUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0, 1.0, 32);
        }
    }

    public void showKeyboardShortcuts(ActionEvent actionEvent) {
        showKeyboardShortcuts();
    }
    public void showInterfaceTour(ActionEvent actionEvent) {
        Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
    }
    public void showWhatsNew(ActionEvent actionEvent) {
        final WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
                () -> preferences.getPreferences().getInt("whatsNewIdentifier", -1),
                dialogIdentifier -> preferences.getPreferences().putInt("whatsNewIdentifier", dialogIdentifier)
        )
                .withTitle("Roasting Intelligence 5.0: What’s new?")
                .centered(true)
                .build()
                .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
        if (WindowManager.get().register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
            whatsNewDialog.showAt(application.getStage().getScene());
        }
    }

    private void previewRoast(final Map<String, RoastLabel.RoastLabelData> data, final Integer baseFontSize) {
        final boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        // Landscape pages swap width and height so the label is laid out in its printed
        // orientation.
        final double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
        final double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();
        final RoastLabel roastLabel = new RoastLabel(data,
                new QrCodeRenderer(100, 100, 0.2 + 0.01 * (baseFontSize - 6))
        );
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);
        final Runnable sizeSetter = () -> {
            roastLabel.setMinWidth(pageWidth);
            roastLabel.setMinHeight(pageHeight);
            roastLabel.setMaxWidth(pageWidth);
            roastLabel.setMaxHeight(pageHeight);
        };
        // On Windows the fixed size is applied only after the window is shown, on a later FX
        // pulse. Elsewhere it is applied before showing.
        if (!SystemUtils.IS_OS_WINDOWS) {
            sizeSetter.run();
        }
        // Narrow labels are magnified so the preview stays readable. A width of 150 gives 3x and a
        // width of 300 or more gives 1x. The window size below is multiplied by the same factor.
        double scaleFactor = 1;
        if (pageWidth < 100) {
            scaleFactor = 4;
        } else if (pageWidth < 200) {
            scaleFactor = 3;
        } else if (pageWidth < 300) {
            scaleFactor = 2;
        }
        roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));
        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            // The pivot is the centre of the unscaled page, so the label turns in place.
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }
        final Stage window = new Stage();
        window.initOwner(application.getStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(m_("Print preview"));
        window.setMinWidth(pageWidth * scaleFactor);
        window.setWidth(pageWidth * scaleFactor);
        window.setMinHeight(pageHeight * scaleFactor);
        window.setHeight(pageHeight * scaleFactor);
        window.setScene(new Scene(new AnchorPane(roastLabel)));
        window.getScene().getStylesheets().add(STYLE_SHEET);
        // For example, a base font size of 10 gives a preview font of 2.9pt.
        window.getScene().getRoot().setStyle(format("-fx-font-size: %spt", baseFontSize * 0.29));
        window.show();
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(sizeSetter);
        }
    }

    /**
     * Pages are printed on the roasting manager's executor, not on the FX thread, in the order the
     * regions are given. endJob is called once, after all regions have been attempted. A page
     * whose printPage returns false is skipped and not logged.
     */
    private void printRegions(final PrinterJob printerJob, final Region ... regions) {
        roastingManager.getExecutor().submit(() -> {
            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    final PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    final PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
                            region.getClass().getSimpleName(),
                            region.getWidth(),
                            region.getHeight(),
                            pageLayout.getPaper(),
                            pageLayout.getPrintableWidth(),
                            pageLayout.getPrintableHeight(),
                            resolution.getFeedResolution(),
                            resolution.getCrossFeedResolution()
                    ));
                }
            }
            if (printerJob.endJob()) {
                log.info("Printing done");
            }
        });
    }

    /**
     * Runs later on the FX thread. roasts must contain at least one roast, because roasts[0] names
     * the job.
     */
    private void printRoasts(AppModel model, final Roast ... roasts) {
        Platform.runLater(() -> {
            final PrinterJob printerJob = PrinterJob.createPrinterJob();
            String jobName = m_("Roast") + " " + roasts[0].getLot().getIdTag();
            if (roasts.length > 1) {
                // For example, three roasts give a job name like "Roast <tag> + 2".
                jobName += " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            // One page per roast is offered, so the page range 1..n maps directly onto the roasts
            // array.
            printerJob.getJobSettings().setPageRanges(new PageRange(1, roasts.length));

            final Paper paper = PrintHelper.createPaper("CustomLabel",
                    printWindowController.getWidth(),
                    printWindowController.getHeight(),
                    JavaFxUtil.toPrintUnit(printWindowController.getUnit())
            );
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper,
                    printWindowController.getOrientation(), 0, 0, 0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);
            if (printerJob.showPrintDialog(application.getStage())) {
                final List<RoastLabel> labels = new ArrayList<>();
                // The layout is read again after the dialog, so any paper or orientation the user
                // picked there sizes the labels.
                pageLayout = printerJob.getJobSettings().getPageLayout();
                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    // Page numbers are 1-based and inclusive, so page p prints roasts[p - 1]. For
                    // example, a chosen range of 2 to 3 prints roasts[1] and roasts[2].
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); ++i) {
                        final Roast roast = roasts[i];
                        final RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
                                new QrCodeRenderer(
                                        model.getPreferences().getPrintFontSize() * 30,
                                        model.getPreferences().getPrintFontSize() * 30,
                                        0.25
                                )
                        );
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
                        final Scene scene = new Scene(new AnchorPane(roastLabel),
                                pageLayout.getPrintableWidth(),
                                pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(STYLE_SHEET);
                        scene.getRoot().setStyle(format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
                        // the label is shown once in its own stage before it is printed
                        final Stage stage = new Stage();
                        stage.setScene(scene);
                        stage.show();
                        stage.hide();
                        labels.add(roastLabel);
                    }
                }
                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(final Roast... roasts) {
        printRoastsCustom(this.appModel, roasts);
    }

    /**
     * Must be called on the FX thread. showAndWait at the end blocks until the print window is
     * closed.
     */
    private void printRoastsCustom(final AppModel model, final Roast... roasts) {
        assert Platform.isFxApplicationThread();
        printWindowController.init(Printer.getAllPrinters());
        PrinterJob defaultPrinterJob = null;
        final String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        // The stored value must be the name of a PageOrientation constant, otherwise valueOf
        // throws.
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));
        final String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
        // Printer choice falls back in order: the stored printer name, the system default, a
        // default job, then the first installed printer. If none of these gives a job, an error is
        // shown and the print window is never opened.
        Printer defaultPrinter = Printer.getAllPrinters().stream()
                .filter(p -> p.getName().equals(printerName))
                .findFirst().orElse(null);
        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }
        if (defaultPrinter != null) {
            defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }
        if (defaultPrinterJob == null) {
            defaultPrinterJob = PrinterJob.createPrinterJob();
            if (defaultPrinterJob == null) {
                defaultPrinterJob = Printer.getAllPrinters().stream()
                        .findFirst()
                        .map(PrinterJob::createPrinterJob)
                        .orElse(null);
                if (defaultPrinterJob == null) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                            m_("Error"), m_("No printer found!"));
                    return;
                }
            }
        }
        // A stored width and height are used only when both are positive. The -1 default means no
        // size was saved. If neither a stored size nor a printer is available, the controller
        // keeps its current size.
        final double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1D);
        final double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1D);
        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else {
            if (defaultPrinter != null) {
                final Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
                final Measure w = new Measure(paper.getWidth() / 72d, Unit.IN);
                final Measure h = new Measure(paper.getHeight() / 72d, Unit.IN);
                // Paper sizes are in points (1/72 inch), converted to the controller's unit and
                // rounded half-to-even to a whole number. For example, 612 pt is 8.5 in, which
                // rounds to 8 when the unit is inches.
                printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
                printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
            }
        }
        printWindowController.setOnSwitchToSystemDialogue(e -> _lambda$printRoastsCustom$35(model, roasts, e));
        printWindowController.setOnPreview(e -> _lambda$printRoastsCustom$36(model, roasts, e));
        printWindowController.setOnPrint(e -> _lambda$printRoastsCustom$37(roasts, model, e));
        printWindow.showAndWait();
    }
}
