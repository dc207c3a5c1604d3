/*
 * Checks CurrencyInput, which converts between text and BigDecimal amounts for one currency.
 * Parsing accepts grouping separators and rounds to cents, formatting can add the currency symbol,
 * and configureInput attaches the entry behavior to an EditText.
 */
package com.tallemex.tranairlite.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrencyInputTest {
	private final CurrencyInput input = CurrencyInput.getInstance("USD");

	@Test
	public void parsesGroupedTextAndRoundsHalfEvenToCents() {
		assertEquals(new BigDecimal("1234.50"), input.parse("1,234.5"));
		// Half-even rounding sends a tie to the even cent: 1.235 goes up to 1.24, while 1.225 goes
		// down to 1.22.
		assertEquals(new BigDecimal("1.24"), input.parse("1.235"));
		assertEquals(new BigDecimal("1.22"), input.parse("1.225"));
	}

	@Test(expected = NumberFormatException.class)
	public void rejectsTextThatIsNoNumber() {
		input.parse("");
	}

	@Test
	public void formatsPlainOrWithTheCurrencySymbol() {
		input.setGroupingUsed(false);
		assertEquals("1234.50", input.format(new BigDecimal("1234.5"), false));
		// With the symbol, the result is grouped even though grouping was switched off just
		// before.
		assertEquals("$1,234.50", input.format(new BigDecimal("1234.5"), true));
		input.setGroupingUsed(true);
		assertEquals("1,234.50", input.format(new BigDecimal("1234.5"), false));
	}

	@Test
	public void symbolIsThatOfTheInstancesCurrency() {
		assertEquals("\u20ac", CurrencyInput.getInstance("EUR").getCurrencySymbol());
	}

	@Test
	public void entryWithoutDigitsBecomesZeroInACurrencyWithoutCents() {
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		// JPY has no minor unit, so a lone minus sign with no digits becomes "0" rather than
		// "0.00".
		CurrencyInput.getInstance("JPY").configureInput(edit, false);
		edit.setText("-");
		assertEquals("0", edit.getText().toString());
	}
}
