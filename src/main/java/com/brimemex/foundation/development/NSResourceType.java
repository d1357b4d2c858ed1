package com.brimemex.foundation.development;

/**
 * The kinds of resources a project layout can locate.
 */
public enum NSResourceType {
	/**
	 * Renaming a constant changes the text its name() and valueOf() use.
	 */
	Component, Strings, Model, D2WModel, WebServer, Java, JavaClient, JavaClientResources, InfoPlist,
}
