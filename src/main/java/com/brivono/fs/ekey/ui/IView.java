/*
 * Lifecycle shared by screens: begin and finish initialization with an argument, then refresh,
 * show and hide.
 */
package com.brivono.fs.ekey.ui;

public interface IView
{
	void beginInitView(Object arg);
	void initView(Object arg);
	void refreshView();
	void showView();
	void hideView();
}
