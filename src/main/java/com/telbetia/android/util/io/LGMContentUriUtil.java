/*
 * Holds the MediaStore content URI for files on the external volume.
 */
package com.telbetia.android.util.io;

import android.net.Uri;
import android.provider.MediaStore;

public abstract class LGMContentUriUtil
{
	public static final Uri FILES_URI = MediaStore.Files.getContentUri ("external");
}
