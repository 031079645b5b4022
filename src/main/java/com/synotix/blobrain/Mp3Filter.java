/*
 * Accepts file names ending in ".mp3", matched case-sensitively, whatever the directory.
 */
package com.synotix.blobrain;

import java.io.File;
import java.io.FilenameFilter;

public class Mp3Filter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		final boolean ends = name.endsWith(".mp3");
		return ends;
	}
}
