/*
 * Checks Messages under a Spanish and an English default locale. It covers plain text with and
 * without MessageFormat arguments, text with a context, singular and plural forms chosen by count,
 * and enum bundles keyed by constant names. Each test changes the JVM-wide default locale and puts
 * back the one captured at construction after every test.
 */
package org.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.pelviria.util.model.Unit;

class MessagesTest {

	/**
	 * JUnit creates a new instance for each test method by default, so the locale is captured
	 * before each test changes it.
	 */
	private final Locale _locale = Locale.getDefault();

	@AfterEach
	void restoreLocale() {
		// The default locale is shared by the whole JVM and must be restored so other tests see
		// their original locale.
		Locale.setDefault(_locale);
	}

	@Test
	void spanishTranslatesContextsAndPlurals() {
		Locale.setDefault(new Locale("es", "ES"));
		assertEquals("Tostado", Messages.m_("Roasted"));
		// The argument 7 is put into the translated pattern.
		assertEquals("7 seleccionado(s)", Messages.m_("{0} selected", 7));
		assertEquals("Entrar", Messages.c_("Keyboard", "Enter"));
		// A count of 1 selects the singular form and 2 or 3 the plural form, with the count filled
		// into {0}.
		assertEquals("Fuente conectada", Messages.p_("Source connected", "Sources connected", 1));
		assertEquals("Origenes conectados", Messages.p_("Source connected", "Sources connected", 2));
		assertEquals("Cada 3 tuestes", Messages.p_("Every roast", "Every {0} roasts", 3));
		// The bundle from forEnum is looked up by the enum constant's name.
		assertEquals("Centígrados", Messages.forEnum(Unit.class).getString("CELSIUS"));
		// measure keys and factory names are aliases of their display texts
		assertEquals("Primer crack", Messages.m_("firstCrack"));
		assertEquals("Giesen PLC", Messages.m_("GiesenPlcSourceFactory"));
		assertEquals("Registrar temp. del grano", Messages.m_("Register bean temp."));
		// untranslated text stays English
		assertEquals("No such text", Messages.m_("No such text"));
	}

	@Test
	void englishAnswersWithTheKeyEvenAfterSpanish() {
		// Spanish is loaded first so the English lookups show that no Spanish text is left over
		// from the earlier lookup.
		Locale.setDefault(new Locale("es"));
		Messages.m_("Roasted");
		Locale.setDefault(Locale.ENGLISH);
		assertEquals("Roasted", Messages.m_("Roasted"));
		// apostrophes survive without arguments, MessageFormat applies with them
		assertEquals("What's New?", Messages.m_("What's New?"));
		assertEquals("2 selected", Messages.m_("{0} selected", 2));
		assertEquals("Enter", Messages.c_("Keyboard", "Enter"));
		assertEquals("An unsynchronized file is still waiting for upload!",
				Messages.p_("An unsynchronized file is still waiting for upload!",
						"{0} unsynchronized files are still waiting for upload!", 1));
		// In English a count of 0 takes the plural form, with 0 filled into {0}.
		assertEquals("0 unsynchronized files are still waiting for upload!",
				Messages.p_("An unsynchronized file is still waiting for upload!",
						"{0} unsynchronized files are still waiting for upload!", 0));
		// Looks up enum keys through a MultiResourceBundle that combines the general bundle with
		// the Unit bundle.
		ResourceBundle units = new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class));
		assertEquals("Fahrenheit", units.getString("FAHRENHEIT"));
		// Passing a Unit constant instead of text gives the unit's symbol.
		assertEquals("°C", Messages.m_(Unit.CELSIUS));
		assertEquals("Bean temp.", Messages.m_("beanTemperature"));
	}
}
