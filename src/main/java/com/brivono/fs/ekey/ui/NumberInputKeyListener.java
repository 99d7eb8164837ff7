package com.brivono.fs.ekey.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener for code fields: accepts the digits 0-9 only.
 */
public class NumberInputKeyListener extends NumberKeyListener
{
	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	protected char[] getAcceptedChars()
	{
		return DIGITS;
	}

	public int getInputType()
	{
		return InputType.TYPE_CLASS_NUMBER;
	}
}
