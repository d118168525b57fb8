/*
 * Game activity that loads the native hockey2014 library when the class loads.
 */
package com.elritia.patrickkanefree;

import com.elritia.phoenix.PhoenixActivity;

public class Hockey2014 extends PhoenixActivity
{
	static
	{
		System.loadLibrary("hockey2014");
	}
}
