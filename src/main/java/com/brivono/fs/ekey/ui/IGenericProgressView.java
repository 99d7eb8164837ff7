/*
 * Progress screen contract: set the bar maximum, then update the value, header and body text.
 */
package com.brivono.fs.ekey.ui;

public interface IGenericProgressView extends IView
{	
	public abstract void initProgressBar(int max);
	public abstract void updateProgressBar(int val);
	public abstract void updateHeader(String val);
	public abstract void updateBody(String val);
}
