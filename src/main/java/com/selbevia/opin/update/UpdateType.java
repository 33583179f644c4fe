/*
 * Lists three update types as plain constants with no fields or behaviour.
 */
package com.selbevia.opin.update;

public enum UpdateType 
{
	VERTX,
	SOLO,
	OPIN;
}
