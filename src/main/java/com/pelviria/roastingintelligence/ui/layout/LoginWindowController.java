/*
 * A controller for a login form whose dependencies (application model, connection, success action)
 * are set through setters before a login starts. Either the login button or handleAutoLogin reads
 * the form on the FX thread, disables the button and calls the connection on a background thread.
 * The result comes back to the FX thread, which either shows an error and resizes the window or
 * stores the credentials and runs the success action.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.net.URL;
import java.util.ResourceBundle;

import jakarta.ws.rs.NotAuthorizedException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;

/**
 * Controller of layout/LoginWindow.fxml: logs in through the connection off the FX thread, then
 * stores the credentials in the application model and runs the success action on the FX thread.
 */
public class LoginWindowController implements Initializable {
	private static final Log _log = LogFactory.getLog(LoginWindowController.class);

	@FXML
	private TextField userNameField;

	@FXML
	private PasswordField passwordField;

	@FXML
	private CheckBox rememberMeBox;

	@FXML
	private Label errorLabel;

	@FXML
	private Hyperlink passwordForgottenLink;

	@FXML
	private Button loginButton;

	/**
	 * True from the start of a login until its result is back on the FX thread; it disables the
	 * login button, so a second press cannot start a parallel login.
	 */
	private final BooleanProperty loggingIn = new SimpleBooleanProperty();

	private AppModel appModel;

	private CsarConnection connection;

	private Runnable successAction;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		errorLabel.managedProperty().bind(errorLabel.visibleProperty());
		// The error label is shown, and takes room, only while it holds text; clearing the text
		// before a login hides it.
		errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
		loginButton.disableProperty().bind(loggingIn);
	}

	public void setUserName(String userName) {
		userNameField.setText(userName);
	}

	public void setPassword(String password) {
		passwordField.setText(password);
	}

	public void setRememberMe(boolean rememberMe) {
		rememberMeBox.setSelected(rememberMe);
	}

	public void setAppModel(AppModel appModel) {
		this.appModel = appModel;
	}

	public void setConnection(CsarConnection connection) {
		this.connection = connection;
	}

	public void setSuccessAction(Runnable successAction) {
		this.successAction = successAction;
	}

	public void setPasswordForgottenAction(EventHandler<ActionEvent> action) {
		passwordForgottenLink.setOnAction(action);
	}

	/**
	 * Logs in with the credentials already filled in.
	 */
	public void handleAutoLogin() {
		login();
	}

	@FXML
	protected void handleLogin(ActionEvent event) {
		login();
	}

	/**
	 * Needs connection, appModel and successAction to be set before it runs.
	 */
	private void login() {
		// The controls are read here on the FX thread, and the worker thread only uses these
		// copies.
		String userName = userNameField.getText();
		String password = passwordField.getText();
		boolean rememberMe = rememberMeBox.isSelected();
		errorLabel.setText(null);
		loggingIn.set(true);
		// connection.login may block, so it runs off the FX thread to keep the window responsive.
		Thread thread = new Thread(() -> {
			String error = null;
			try {
				connection.login(userName, password);
			} catch (NotAuthorizedException ex) {
				error = m_("Wrong username and/or password!");
			} catch (RuntimeException ex) {
				_log.error("Login failed", ex);
				error = m_("Login failed: {0}", ex.getMessage());
			}
			// error is assigned in more than one place, so it cannot be captured by the lambda;
			// this copy is.
			String message = error;
			Platform.runLater(() -> {
				loggingIn.set(false);
				if (message != null) {
					errorLabel.setText(message);
					// the login window is not resizable: fit it to the message, which pushes the button down
					if (errorLabel.getScene() != null) {
						errorLabel.getScene().getWindow().sizeToScene();
					}
					return;
				}
				// The credentials are stored only after a successful login, and only then does the
				// success action run.
				appModel.setUserName(userName);
				appModel.setPassword(password);
				appModel.setRememberPassword(rememberMe);
				successAction.run();
			});
		}, "Login");
		// A daemon thread does not keep the JVM running if the application exits during a login.
		thread.setDaemon(true);
		thread.start();
	}

}
