package com.tallemex.tranairlite.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Formats and parses currency according to locale.
 * Instances are cached so you can use them by calling getInstance().
 */
public class CurrencyInput
{
	private static final RoundingMode roundingMode = RoundingMode.HALF_EVEN;
	/**
	 * One instance per ISO code is shared by every caller, so setGroupingUsed and setSelectOnFocus
	 * affect all inputs using that code.
	 */
	private static final Map<String, CurrencyInput> instances = new HashMap<String, CurrencyInput>();

	private final Currency currency;
	private final DecimalFormatSymbols symbols;
	private final NumberFormat plainFormatter;
	private final NumberFormat currencyFormatter;
	private final TextWatcher textWatcher;
	private final View.OnFocusChangeListener focusListener;
	private boolean selectOnFocus = false;

	private CurrencyInput(final String isoCode)
	{
		currency = Currency.getInstance(isoCode);
		// The default locale is read once here, and a cached instance keeps these symbols after a
		// locale change.
		symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());

		plainFormatter = DecimalFormat.getInstance(Locale.getDefault());
		plainFormatter.setMinimumFractionDigits(currency.getDefaultFractionDigits());
		plainFormatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		plainFormatter.setRoundingMode(roundingMode);
		plainFormatter.setGroupingUsed(false);

		currencyFormatter = NumberFormat.getCurrencyInstance();
		currencyFormatter.setCurrency(currency);
		currencyFormatter.setRoundingMode(roundingMode);

		textWatcher = new TextWatcherAdapter()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				String currentValue = editable.toString();
				if (!currentValue.isEmpty())
				{
					// Collect any numeric characters
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < currentValue.length(); i++)
					{
						char c = currentValue.charAt(i);
						// Only digits are kept, so grouping separators and a minus sign are
						// dropped and the value is never negative.
						if (Character.isDigit(c)) sb.append(c);
					}

					// No digits at all, e.g. only a minus sign, count as zero
					if (sb.length() == 0) sb.append('0');

					// Left pad with zeros to fill the fraction digits
					int fractionDigits = currency.getDefaultFractionDigits();
					while (sb.length() < fractionDigits) sb.insert(0, '0');

					// Insert decimal separator
					if (fractionDigits > 0)
					{
						// With two fraction digits, typed "1" pads to "01" and becomes ".01",
						// while "12345" becomes "123.45". Currencies with no fraction digits get
						// no separator.
						sb.insert(sb.length() - fractionDigits, symbols.getDecimalSeparator());
					}

					// BigDecimal accepts only '.' as the decimal point, whatever the locale uses.
					BigDecimal value = new BigDecimal(sb.toString().replace(symbols.getDecimalSeparator(), '.'));
					String formattedValue = plainFormatter.format(value);

					// Only replace text if value changes
					if (!currentValue.equals(formattedValue))
					{
						editable.replace(0, editable.length(), formattedValue);
					}
				}
				else
				{
					// Add zero if text is empty
					editable.append(plainFormatter.format(0));
				}
			}
		};

		focusListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (hasFocus)
				{
					EditText edit = (EditText)view;
					if (selectOnFocus)
					{
						edit.setSelection(0, edit.getText().length());
					}
					else
					{
						// The cursor goes to the end, where typed digits enter from the right.
						edit.setSelection(edit.getText().length());
					}
				}
			}
		};
	}

	/**
	 * Gets a cached instance of this class.
	 * @param currency ISO code - for example USD
	 */
	public static CurrencyInput getInstance(final String currency)
	{
		if (!instances.containsKey(currency))
		{
			instances.put(currency, new CurrencyInput(currency));
		}
		return instances.get(currency);
	}

	/**
	 * Configures an {@link EditText} so it accepts properly formatted currency values.
	 * As the user types, the digits migrate to the right.
	 * For example, if you're using dollars, typing "1" puts 0.01 in the text box.
	 * Typing "123" puts 1.23, and typing "12345" puts 123.45.
	 * Additionally, the cursor is moved to the text end when the text box gains focus.
	 * @param edit An EditText
	 * @param formatNow Format it right away
	 */
	public void configureInput(final EditText edit, final boolean formatNow)
	{
		edit.addTextChangedListener(textWatcher);
		edit.setOnFocusChangeListener(focusListener);
		if (formatNow)
		{
			// Setting the same text runs the watcher to format it. The focus handler is called by
			// hand because no focus change takes place.
			edit.setText(edit.getText());
			focusListener.onFocusChange(edit, edit.hasFocus());
		}
	}

	/**
	 * Sets whether or not a thousands separator is used.
	 * This is initially set to false.
	 */
	public void setGroupingUsed(boolean value)
	{
		plainFormatter.setGroupingUsed(value);
	}

	/**
	 * Controls whether or not the text in the EditText is selected when it receives focus.
	 */
	public void setSelectOnFocus(boolean selectOnFocus)
	{
		this.selectOnFocus = selectOnFocus;
	}

	public String format(final BigDecimal value, final boolean includeCurrencySymbol)
	{
		return includeCurrencySymbol ? currencyFormatter.format(value) : plainFormatter.format(value);
	}

	/**
	 * Parses a plain format value.
	 */
	public BigDecimal parse(final String value) throws NumberFormatException
	{
		String s = value.replace("" + symbols.getGroupingSeparator(), "").replace(symbols.getDecimalSeparator(), '.');
		// Rounds half even to the currency's digits, so "1.235" in USD gives 1.24. Empty or
		// non-numeric text throws NumberFormatException.
		return new BigDecimal(s).setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
	}

	public String getCurrencySymbol()
	{
		return currency.getSymbol();
	}
}
