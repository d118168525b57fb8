/*
 * Application class for the game; all behaviour comes from PhoenixApplication.
 */
package com.elritia.patrickkanefree;

import com.elritia.phoenix.PhoenixApplication;

public class Hockey2014App extends PhoenixApplication
{
}
