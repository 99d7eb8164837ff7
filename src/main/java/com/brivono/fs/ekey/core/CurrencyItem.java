package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.StringTools;

/**
 * One price choice of a listing search or market area: the amount in dollars, shown as a
 * currency label.
 */
public class CurrencyItem
{
	public int data;

	public CurrencyItem(int data)
	{
		this.data = data;
	}

	public String toString()
	{
		return StringTools.formatCurrency(String.valueOf(data));
	}
}
