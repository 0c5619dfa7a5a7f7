/*
 * Holds a folder id counter that starts at zero on construction.
 */
package com.fenlenia.core;

public class BlokiFolder {
	
	int nCurrentId;
	
	
	
	public BlokiFolder() {
		nCurrentId=0;
	}

}
