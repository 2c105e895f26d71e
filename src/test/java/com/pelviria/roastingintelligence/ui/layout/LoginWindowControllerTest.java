/*
 * Starts the JavaFX toolkit and a CsarServer on a free loopback port once for the class, then
 * drives the login page loaded from FXML. login() sets up the controller on the FX thread and
 * returns a latch, and the controller's success action counts that latch down. One test waits up
 * to five seconds for the latch and checks that the AppModel received the user name, password and
 * remember flag. The other polls the error label, then checks that the latch never fired and the
 * model's user name stayed null.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxTestSupport;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.stub.server.CsarServer;

/** The login window logs in against the server stand-in and shows its refusal of a wrong password. */
class LoginWindowControllerTest {

	private static CsarServer server;

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.startToolkit();
		// Port 0 lets the OS choose a free port, and getPort is read later to build each
		// connection URI, so start must run before any test.
		server = new CsarServer(new InetSocketAddress("127.0.0.1", 0), new File("stubs/server-data"));
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * page is a one-element array so the lambda run on the FX thread can hand the loaded
	 * FXMLLoader back to the caller. handleAutoLogin triggers the login, and the result arrives
	 * asynchronously, so callers wait on the returned latch rather than on onFx.
	 */
	private static CountDownLatch login(String password, AppModel appModel, FXMLLoader[] page) throws Exception {
		CountDownLatch success = new CountDownLatch(1);
		onFx(() -> {
			page[0] = LayoutViewsTest.loadPage("layout/LoginWindow.fxml");
			LoginWindowController controller = page[0].getController();
			controller.setAppModel(appModel);
			controller.setConnection(new CsarConnectionImpl(new Version("5.0"), URI.create("http://127.0.0.1:" + server.getPort())));
			controller.setSuccessAction(success::countDown);
			controller.setUserName("roaster@example.com");
			controller.setPassword(password);
			controller.setRememberMe(true);
			controller.handleAutoLogin();
			return null;
		});
		return success;
	}

	@Test
	void logsInAndStoresTheCredentials() throws Exception {
		AppModel appModel = new AppModel(new Version("5.0"));
		assertTrue(login("roast", appModel, new FXMLLoader[1]).await(5, TimeUnit.SECONDS));
		assertEquals("roaster@example.com", appModel.getUserName());
		assertEquals("roast", appModel.getPassword());
		assertTrue(appModel.getRememberPassword());
	}

	@Test
	void wrongPasswordShowsTheRefusal() throws Exception {
		AppModel appModel = new AppModel(new Version("5.0"));
		FXMLLoader[] page = new FXMLLoader[1];
		CountDownLatch success = login("wrong", appModel, page);
		Label error = (Label) onFx(() -> ((javafx.scene.Parent) page[0].getRoot()).lookup("#errorLabel"));
		// Polls at most 50 times at 100 ms, about 5 s, because the refusal text appears only after
		// the server's answer; a null text means no answer yet.
		for (int i = 0; i < 50 && onFx(error::getText) == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("Wrong username and/or password!", onFx(error::getText));
		// A count still at 1 means the success action never ran for the refused login.
		assertEquals(1, success.getCount());
		assertEquals(null, appModel.getUserName());
	}
}
