package com.pritetra.ragtimevideobookmarker.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 Provides a reusable Comparator implementation that orders items that refer to media files based on a specified, 
 ordering of media file paths. Items that refer to media files are sorted according to a list of media files 
 paths. Elements of this list are Strings. Subclasses must override {@link #getMediaFilePath(Object)} to supply 
 details of the actual implementation.
 */
public abstract class AbstractSortMediaFilesByFilePathsComparator<E> implements Comparator<E>
{
	/// Contains items mapping media file paths to list indexes
	private final Map<String, Integer> _mediaFilePathIndexMap;

	
	protected AbstractSortMediaFilesByFilePathsComparator(final String[] mediaFilePaths)
	{
		_mediaFilePathIndexMap = initMediaFilePathIndexMap(mediaFilePaths);
	}
	
	
	/**
	 * Null or empty paths are skipped. A duplicated path keeps the index of its last occurrence.
	 */
	private Map<String, Integer> initMediaFilePathIndexMap(final String[] mediaFilePaths)
	{
		int listSize = mediaFilePaths != null ? mediaFilePaths.length : 0;
		// A null array gives an empty map, so every item compares as unlisted.
		Map<String, Integer> mediaFilePathIndexMap = new HashMap<String, Integer>(listSize);
		
		if (listSize > 0)
		{
			for (int i=0; i < listSize; i++)
			{
				String mediaFilePath = mediaFilePaths[i];
				
				if (mediaFilePath != null && mediaFilePath.length() > 0)
				{
					mediaFilePathIndexMap.put(mediaFilePath, i);
				}
			}
		}
		
		return mediaFilePathIndexMap;
	}

	
	/**
	 Returns a positive integer if item1 is later in the specified order than item2, negative integer if 
	 item1 is earlier in the specified order than item2, and 0 if they have the same index. Items whose 
	 media file path is not in the order come after those that are.
	 */
	@Override
	public final int compare(final E item1, final E item2)
	{
		int item1Index = indexOfMediaFile(item1);
		int item2Index = indexOfMediaFile(item2);
		
		int result = 0;
		
		// Equal indexes, including two unlisted items at -1, compare as 0.
		if (item1Index != item2Index)
		{
			// Listed items sort before unlisted ones and among themselves by index; index 2
			// against -1 gives -1.
			if (item1Index >= 0 && (item2Index < 0 || item1Index < item2Index))
			{
				result = -1;
			}
			else if (item1Index >= 0)
			{
				// Reached only when both are listed and item1's index is larger.
				result = 1;
			}
			else if (item2Index >= 0)
			{
				// Reached when item1 is unlisted and item2 is listed.
				result = 1;
			}
		}
		
		return result;
	}
	
	
	/**
	 Indicates the index of this object instance based on the supplied map of media file filenames.

	 @return an integer that is the index position in the supplied media filename map of the specified object
	 instance, or -1 if the object instance is not found in the supplied map.
	 */
	private int indexOfMediaFile(E item)
	{
		int result = -1;
		
		String mediaFilePath = getMediaFilePath(item);
		
		// Null or empty paths count as unlisted.
		if (mediaFilePath != null && mediaFilePath.length() > 0)
		{
			Integer loc = _mediaFilePathIndexMap.get(mediaFilePath);
			
			if (loc != null)
			{
				result = loc;
			}
		}
		
		return result;
	}

	
	/**
	 * May return null or empty to mark an item as unlisted.
	 */
	protected abstract String getMediaFilePath(E item);
}
